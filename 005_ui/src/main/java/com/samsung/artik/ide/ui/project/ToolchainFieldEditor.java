/*
 * Shows a read-only combo in the CDT tool settings for choosing a toolchain that belongs to the
 * SDK named in the same preference store. The build UI calls init, which records the option and
 * builds the controls through createControl. doLoad then fills the combo from the stored SDK ID
 * and preselects the stored toolchain. Each selection is written straight into the build
 * configuration by handleChange, and doStore writes the selected ID back to the store. The config
 * field is set only in doLoad, so handleChange depends on a load having run first.
 */
package com.samsung.artik.ide.ui.project;

import com.samsung.artik.ide.core.sdk.ISDK;
import com.samsung.artik.ide.core.sdk.SDKManager;
import com.samsung.artik.ide.core.toolchain.IToolchain;
import com.samsung.artik.ide.core.toolchain.ToolchainManager;

import java.util.Collection;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.properties.ICustomBuildOptionEditor;
import org.eclipse.cdt.managedbuilder.ui.properties.ToolSettingsPrefStore;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Custom build option editor for toolchain selection
 */
public class ToolchainFieldEditor extends FieldEditor implements ICustomBuildOptionEditor {
	/**
	 * The edited build option; its ID is the key used to find the holder and the live option in
	 * the tool settings store.
	 */
	private IOption option;
	/**
	 * The configuration selected in the store when doLoad ran; handleChange writes new values into
	 * it.
	 */
	private IConfiguration config;
	private ComboViewer toolchainSelector;
	private GridData gridData;

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		Composite fieldComposite = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(fieldComposite);

		// Kept in a field so adjustForNumColumns can later widen the span to every column.
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 1;
		fieldComposite.setLayoutData(gridData);

		toolchainSelector = new ComboViewer(fieldComposite, SWT.BORDER | SWT.READ_ONLY);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(toolchainSelector.getControl());
		toolchainSelector.setContentProvider(new ArrayContentProvider());
		toolchainSelector.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				IToolchain toolchain = (IToolchain) element;
				// For example, a toolchain with label L and version V is shown as "L V".
				return toolchain.getLabel() + " " + toolchain.getVersion();
			}
		});

		toolchainSelector.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// The selection can be empty, for example after the input is replaced; this guard
				// avoids casting a null element.
				if (!toolchainSelector.getStructuredSelection().isEmpty()) {
					handleChange(((IToolchain) toolchainSelector.getStructuredSelection().getFirstElement()).getID());
				}
			}
		});
	}

	/**
	 * Notifies listeners with the stored old value and the new ID, then sets the option in the
	 * configuration. It does nothing unless the store is a ToolSettingsPrefStore.
	 */
	private void handleChange(String newValue) {
		IPreferenceStore store = getPreferenceStore();
		if (store == null || !(store instanceof ToolSettingsPrefStore)) {
			return;
		}

		fireValueChanged(VALUE, store.getString(getPreferenceName()), newValue);

		// Index 0 of the returned pair is the option holder and index 1 is the option itself.
		Object[] holderAndOption = ((ToolSettingsPrefStore) store).getOption(option.getId());
		ManagedBuildManager.setOption(config, (IHoldsOptions) holderAndOption[0], (IOption) holderAndOption[1], newValue);
	}

	@Override
	protected void doLoad() {
		IPreferenceStore store = getPreferenceStore();
		if (store == null || !(store instanceof ToolSettingsPrefStore)) {
			return;
		}

		ToolSettingsPrefStore prefStore = (ToolSettingsPrefStore) store;
		config = prefStore.getSelectedConfig();

		// The SDK ID is read from a sibling setting in the same store. If no SDK matches it, the
		// combo keeps its previous input.
		String sdkID = store.getString("com.samsung.artik.ide.build.toolchain.settings.sdkID");

		ISDK sdk = SDKManager.INSTANCE().getSDKByID(sdkID);
		if (sdk != null) {
			Collection<IToolchain> toolchains = ToolchainManager.INSTANCE().getToolchainsForSDK(sdk);
			toolchainSelector.setInput(toolchains);
		}

		String storedToolchainID = store.getString(getPreferenceName());
		IToolchain storedToolchain = ToolchainManager.INSTANCE().getToolchainByID(storedToolchainID);
		if (storedToolchain != null) {
			// Setting the selection fires the listener above, so a load also runs handleChange and
			// writes the stored ID into the configuration.
			toolchainSelector.setSelection(new StructuredSelection(storedToolchain));
		}
	}

	@Override
	protected void doLoadDefault() {
	}

	@Override
	protected void doStore() {
		// Nothing to store when no toolchain is selected
		if (toolchainSelector.getStructuredSelection().isEmpty()) {
			return;
		}
		getPreferenceStore().setValue(getPreferenceName(),
				((IToolchain) toolchainSelector.getStructuredSelection().getFirstElement()).getID());
	}

	@Override
	public int getNumberOfControls() {
		return 1;
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {
		gridData.horizontalSpan = numColumns;
	}

	@Override
	public void setEnabled(boolean enabled, Composite parent) {
		toolchainSelector.getCombo().setEnabled(enabled);
	}

	@Override
	public boolean init(IOption option, String extraArgument, String preferenceName, Composite parent) {
		this.option = option;

		// Registers the preference name and uses the option name as the label. createControl then
		// calls doFillIntoGrid, so this must run before any load.
		init(preferenceName, option.getName());

		createControl(parent);
		return true;
	}

	@Override
	public Control[] getToolTipSources() {
		return null;
	}
}
