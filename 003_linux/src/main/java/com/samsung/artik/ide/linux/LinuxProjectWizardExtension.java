/*
 * Hands the CDT wizard a new ARTIKProjectWizardPage each time pages are requested and returns that
 * same array when the wizard asks for the pages it made.
 */
package com.samsung.artik.ide.linux;

import com.samsung.artik.ide.ui.project.ARTIKProjectWizardPage;

import org.eclipse.cdt.ui.templateengine.IPagesAfterTemplateSelectionProvider;
import org.eclipse.cdt.ui.templateengine.IWizardDataPage;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

/**
 * Adds the ARTIK project page after the Linux template is chosen.
 */
public class LinuxProjectWizardExtension implements IPagesAfterTemplateSelectionProvider {

    /**
     * Empty until createAdditionalPages runs, so an earlier getCreatedPages returns no pages.
     */
    private IWizardDataPage[] pages = new IWizardDataPage[0];

    @Override
    public IWizardDataPage[] createAdditionalPages(IWorkbenchWizard wizard, IWorkbench wb,
            IStructuredSelection selection) {
        // Each call replaces the array, so getCreatedPages returns only the latest page.
        pages = new IWizardDataPage[] { new ARTIKProjectWizardPage() };
        return pages;
    }

    @Override
    public IWizardDataPage[] getCreatedPages(IWorkbenchWizard wizard) {
        return pages;
    }
}
