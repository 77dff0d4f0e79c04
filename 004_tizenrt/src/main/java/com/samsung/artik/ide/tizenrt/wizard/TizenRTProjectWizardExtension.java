/*
 * Supplies the CDT project wizard with two pages shown after template selection, an ARTIK project
 * page followed by a TizenRT page, and keeps them so the wizard can ask for them again.
 */
package com.samsung.artik.ide.tizenrt.wizard;

import com.samsung.artik.ide.ui.project.ARTIKProjectWizardPage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.ui.templateengine.IPagesAfterTemplateSelectionProvider;
import org.eclipse.cdt.ui.templateengine.IWizardDataPage;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

public class TizenRTProjectWizardExtension implements IPagesAfterTemplateSelectionProvider {

	protected List<IWizardDataPage> pages = new ArrayList<IWizardDataPage>();

	@Override
	public IWizardDataPage[] createAdditionalPages(IWorkbenchWizard wizard, IWorkbench wb,
	        IStructuredSelection selection) {
		// Clearing first stops repeated calls from stacking duplicate pages; each call builds
		// fresh instances.
		pages.clear();
		// add Project Configuration page
		pages.add(new ARTIKProjectWizardPage());
		pages.add(new TizenRTProjectWizardPage());
		return pages.toArray(new IWizardDataPage[pages.size()]);
	}

	@Override
	public IWizardDataPage[] getCreatedPages(IWorkbenchWizard wizard) {
		return pages.toArray(new IWizardDataPage[pages.size()]);
	}
}
