/* Stand-in for CDT: the New > C Project wizard; Finish creates the project from the chosen template. */
package org.eclipse.cdt.ui.wizards;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSWizardHandler;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class CProjectWizard extends Wizard implements INewWizard {
	private CDTMainWizardPage mainPage;

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("New C Project");
	}

	@Override
	public void addPages() {
		mainPage = new CDTMainWizardPage("mainPage");
		addPage(mainPage);
	}

	@Override
	public boolean canFinish() {
		return mainPage.isPageComplete() && ((MBSWizardHandler) mainPage.h_selected).canFinish();
	}

	@Override
	public boolean performFinish() {
		MBSWizardHandler handler = (MBSWizardHandler) mainPage.h_selected;
		IProject project = mainPage.getProjectHandle();
		URI location = mainPage.useDefaults() ? null : mainPage.getLocationURI();
		try {
			getContainer().run(false, false, monitor -> {
				try {
					handler.createProject(project, location, monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				}
			});
			return true;
		} catch (InvocationTargetException e) {
			MessageDialog.openError(getShell(), "Project creation failed", String.valueOf(e.getCause().getMessage()));
		} catch (InterruptedException e) {
		}
		return false;
	}
}
