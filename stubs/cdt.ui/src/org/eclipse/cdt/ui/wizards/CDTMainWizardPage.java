/* Stand-in for CDT: the new C project wizard's main page: project name, location and template. */
package org.eclipse.cdt.ui.wizards;

import org.eclipse.cdt.core.templateengine.TemplateCore;
import org.eclipse.cdt.core.templateengine.TemplateEngine;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSWizardHandler;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class CDTMainWizardPage extends WizardNewProjectCreationPage {
	/** The handler of the chosen template (an MBSWizardHandler), or null. */
	public CWizardHandler h_selected;

	public CDTMainWizardPage(String pageName) {
		super(pageName);
		setTitle("C Project");
		setDescription("Create a C project of the selected type");
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		Composite composite = (Composite) getControl();
		new Label(composite, SWT.NONE).setText("Project type:");
		// A flat list of template labels, where CDT's page shows a tree of project types beside a
		// list of tool-chains.
		List list = new List(composite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		list.setLayoutData(new GridData(GridData.FILL_BOTH));
		TemplateCore[] templates = TemplateEngine.getDefault().getTemplates();
		for (TemplateCore template : templates) {
			list.add(template.getLabel());
		}
		list.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			h_selected = new MBSWizardHandler(templates[list.getSelectionIndex()].getTemplateId(), getWizard());
			setPageComplete(validatePage());
		}));
	}

	@Override
	protected boolean validatePage() {
		return super.validatePage() && h_selected != null;
	}

	@Override
	public IWizardPage getNextPage() {
		return h_selected == null ? null : ((MBSWizardHandler) h_selected).getSpecificPage();
	}
}
