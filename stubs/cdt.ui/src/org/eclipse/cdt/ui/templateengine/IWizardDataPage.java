/* Stand-in for CDT: a wizard page that gives data for the template's value store. */
package org.eclipse.cdt.ui.templateengine;

import java.util.Map;

import org.eclipse.jface.wizard.IWizardPage;

public interface IWizardDataPage extends IWizardPage {
	Map<String, String> getPageData();

	void setNextPage(IWizardPage next);
}
