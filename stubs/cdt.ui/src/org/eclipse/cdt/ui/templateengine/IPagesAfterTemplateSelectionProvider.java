/* Stand-in for CDT: gives the wizard pages shown after a template is chosen (a template's pagesAfterTemplateSelectionProvider). */
package org.eclipse.cdt.ui.templateengine;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

public interface IPagesAfterTemplateSelectionProvider {
	IWizardDataPage[] createAdditionalPages(IWorkbenchWizard wizard, IWorkbench workbench, IStructuredSelection selection);

	IWizardDataPage[] getCreatedPages(IWorkbenchWizard wizard);
}
