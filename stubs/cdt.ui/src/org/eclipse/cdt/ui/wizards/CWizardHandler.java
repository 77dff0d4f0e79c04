/* Stand-in for CDT: base of the handlers of the project types chosen on the main wizard page. */
package org.eclipse.cdt.ui.wizards;

public class CWizardHandler {
}
