/*
 * Stand-in for CDT: the handler of a managed-build template chosen in the new project wizard. It shows the
 * pages of the template's page provider, then the configurations page, and creates the project with the
 * configurations of the template's (first) tool-chain before it runs the template's processes.
 */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.net.URI;
import java.util.Map;

import org.eclipse.cdt.core.templateengine.TemplateCore;
import org.eclipse.cdt.core.templateengine.TemplateEngine;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.ui.templateengine.IPagesAfterTemplateSelectionProvider;
import org.eclipse.cdt.ui.templateengine.IWizardDataPage;
import org.eclipse.cdt.ui.wizards.CWizardHandler;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("restriction")
public class MBSWizardHandler extends CWizardHandler {
	private final EntryInfo entryInfo;
	private final IWizard wizard;
	private TemplateCore template;
	private IWizardDataPage[] pages;
	private WizardPage configPage;

	private static class EntryInfo {
		private final String templateId;

		EntryInfo(String templateId) {
			this.templateId = templateId;
		}
	}

	/** wizard may be null when the project is created without the wizard. */
	public MBSWizardHandler(String templateId, IWizard wizard) {
		entryInfo = new EntryInfo(templateId);
		this.wizard = wizard;
	}

	public TemplateCore getTemplate() {
		if (template == null) {
			template = TemplateEngine.getDefault().getTemplateById(entryInfo.templateId);
		}
		return template;
	}

	private String getToolChainId() {
		return getTemplate().getToolChainIds().iterator().next();
	}

	/** The first page after the main page; creates the provider's pages the first time. */
	public IWizardPage getSpecificPage() {
		if (pages == null) {
			configPage = new WizardPage("configurations", "Configurations", null) {
				@Override
				public void createControl(Composite parent) {
					List list = new List(parent, SWT.BORDER);
					for (IConfigurationElement configuration : ManagedProject.getConfigurationElements(getToolChainId())) {
						list.add(configuration.getAttribute("name"));
					}
					setControl(list);
				}
			};
			configPage.setDescription("The project gets these build configurations");
			configPage.setWizard(wizard);
			pages = new IWizardDataPage[0];
			try {
				Object provider = getTemplate().getExtraPagesProvider();
				if (provider != null) {
					pages = ((IPagesAfterTemplateSelectionProvider) provider).createAdditionalPages((IWorkbenchWizard) wizard,
							PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
				}
			} catch (CoreException e) {
				Platform.getLog(MBSWizardHandler.class).log(e.getStatus());
			}
			for (int i = 0; i < pages.length; i++) {
				pages[i].setWizard(wizard);
				pages[i].setNextPage(i + 1 < pages.length ? pages[i + 1] : configPage);
			}
		}
		return pages.length > 0 ? pages[0] : configPage;
	}

	/** True once the template's pages were created and all are complete. */
	public boolean canFinish() {
		if (pages == null) {
			return false;
		}
		for (IWizardDataPage page : pages) {
			if (!page.isPageComplete()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * What Finish does: puts the pages' data and projectName into the template's value store, creates and opens
	 * the project (at location, or the default one if null) with the C and managed-build natures, the managed
	 * build's builder and the configurations of the template's tool-chain, and runs the template's processes; a
	 * failed process throws.
	 */
	public void createProject(IProject project, URI location, IProgressMonitor monitor) throws CoreException {
		TemplateCore core = getTemplate();
		Map<String, String> valueStore = core.getValueStore();
		if (pages != null) {
			for (IWizardDataPage page : pages) {
				valueStore.putAll(page.getPageData());
			}
		}
		valueStore.put("projectName", project.getName());
		ResourcesPlugin.getWorkspace().run(m -> {
			IProjectDescription description = project.getWorkspace().newProjectDescription(project.getName());
			description.setLocationURI(location);
			description.setNatureIds(new String[] { "org.eclipse.cdt.core.cnature", "org.eclipse.cdt.managedbuilder.core.managedBuildNature" });
			ICommand builder = description.newCommand();
			builder.setBuilderName("org.eclipse.cdt.managedbuilder.core.genmakebuilder");
			description.setBuildSpec(new ICommand[] { builder });
			project.create(description, m);
			project.open(m);
			ManagedProject.create(project, getToolChainId());
			for (IStatus status : core.executeTemplateProcesses(m, false)) {
				if (status.getSeverity() == IStatus.ERROR) {
					throw new CoreException(status);
				}
			}
		}, monitor);
	}
}
