/*
 * Stand-in for CDT: the project's C/C++ build settings page. For each configuration it shows the tool-chain's
 * options, each with the custom field editor registered for it at buildDefinitionsUI (option attribute
 * fieldEditor) or else a text field, on a ToolSettingsPrefStore; OK saves the build info.
 */
package org.eclipse.cdt.managedbuilder.ui.properties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.dialogs.PropertyPage;

public class BuildSettingsPage extends PropertyPage {
	private final List<FieldEditor> editors = new ArrayList<>();

	private IProject getProject() {
		return getElement().getAdapter(IProject.class);
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(getProject());
		// Every configuration gets its own group on one page, where CDT's settings page shows one
		// configuration at a time, chosen from a combo.
		for (IConfiguration config : info.getManagedProject().getConfigurations()) {
			Group group = new Group(composite, SWT.NONE);
			group.setText(config.getName());
			group.setLayout(new GridLayout());
			group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			ToolSettingsPrefStore store = new ToolSettingsPrefStore(config);
			// Only the tool-chain's own options get editors here; the tools' options, which CDT
			// shows per tool in its Tool Settings tab, are left out.
			for (IOption option : config.getToolChain().getOptions()) {
				Composite row = new Composite(group, SWT.NONE);
				row.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				FieldEditor editor = createEditor(option, row);
				editor.setPreferenceStore(store);
				editor.load();
				editors.add(editor);
			}
		}
		return composite;
	}

	private FieldEditor createEditor(IOption option, Composite parent) {
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.cdt.managedbuilder.ui.buildDefinitionsUI")) {
			if (e.getAttribute("id").equals(option.getFieldEditorId())) {
				try {
					FieldEditor editor = (FieldEditor) e.createExecutableExtension("class");
					((ICustomBuildOptionEditor) editor).init(option, option.getFieldEditorExtraArgument(), option.getId(), parent);
					return editor;
				} catch (CoreException ex) {
					Platform.getLog(BuildSettingsPage.class).log(ex.getStatus());
				}
			}
		}
		return new StringFieldEditor(option.getId(), option.getName(), parent);
	}

	@Override
	public boolean performOk() {
		for (FieldEditor editor : editors) {
			editor.store();
		}
		return ManagedBuildManager.saveBuildInfo(getProject(), true);
	}
}
