/*
 * Wizard page that collects a task priority, a stack size and a pre-build configuration for a new
 * project. createControl builds the widgets and then initViewData, which attaches input filters
 * and seeds defaults from the SDK example chosen on the previous page, which is always cast to
 * ARTIKProjectWizardPage. Each time the page is shown, setVisible reloads the configuration list
 * from that page's choices. Every edit or combo selection runs check, which updates the error
 * message and, through updatePageComplete, page completion and buttons. getPageData returns the
 * three values under the CROSS_* keys.
 */
package com.samsung.artik.ide.tizenrt.wizard;

import com.samsung.artik.ide.core.sdk.ISDK;
import com.samsung.artik.ide.core.sdk.ISDKExample;
import com.samsung.artik.ide.core.sdk.SDKManager;
import com.samsung.artik.ide.tizenrt.Messages;
import com.samsung.artik.ide.tizenrt.build.PreBuildConfiguration;
import com.samsung.artik.ide.tizenrt.utility.DefaultPreferences;
import com.samsung.artik.ide.ui.project.ARTIKProjectWizardPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.ui.templateengine.AbstractWizardDataPage;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Cross project configuration wizard page
 * 
 */

public class TizenRTProjectWizardPage extends AbstractWizardDataPage {

	private Composite composite;
	private Text priorityLevelTxt;
	private Text stackSizeTxt;
	private ComboViewer preBuildConfigurationCombo;
	private Text selectedConfigDesc;
	/**
	 * Stays empty until a combo entry is selected; check rejects the page while it is empty.
	 */
	private String configID = "";
	private String stackSizeStr = "";
	private String priorityStr = "";
	/**
	 * Last result of check; updatePageComplete acts only when this value changes.
	 */
	private boolean canToNextPage;
	/**
	 * True until the page is first hidden; while true, updatePageComplete does not call
	 * setPageComplete, so the page stays incomplete from the constructor.
	 */
	private boolean isFirst = true;
	private String currentProjectLabel = "";

	/**
	 * Keys of the map returned by getPageData.
	 */
	public static final String CROSS_PRIORITY_LEVEL = "crossPriorityLevel"; //$NON-NLS-1$
	public static final String CROSS_STACK_SIZE = "crossStackSize"; //$NON-NLS-1$
	public static final String CROSS_PRE_CONFIG_ID = "crossPreConfigID";//$NON-NLS-1$

	public TizenRTProjectWizardPage() {
		super("TizenRTProjectWizardPage", Messages.WizardPage_properties_title, null); //$NON-NLS-1$
		setDescription(Messages.WizardPage_properties_description);
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		GridData layoutData = new GridData();
		composite.setLayoutData(layoutData);
		setControl(composite);

		Label priorityLbl = new Label(composite, SWT.NONE);
		priorityLbl.setText(Messages.WizardPage_properties_priority_level);
		priorityLevelTxt = new Text(composite, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = 120;
		priorityLevelTxt.setLayoutData(layoutData);

		Label stackSizeLbl = new Label(composite, SWT.NONE);
		stackSizeLbl.setText(Messages.WizardPage_properties_stack_size);
		stackSizeTxt = new Text(composite, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = 120;
		stackSizeTxt.setLayoutData(layoutData);

		Label preBuildLbl = new Label(composite, SWT.NONE);
		preBuildLbl.setText(Messages.WizardPage_properties_pre_build_configuration);
		preBuildConfigurationCombo = new ComboViewer(composite, SWT.BORDER | SWT.READ_ONLY);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(preBuildConfigurationCombo.getControl());
		preBuildConfigurationCombo.setContentProvider(new ArrayContentProvider());
		preBuildConfigurationCombo.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				PreBuildConfiguration config = (PreBuildConfiguration) element;
				return config.label;
			}
		});
		preBuildConfigurationCombo.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				PreBuildConfiguration config = (PreBuildConfiguration) preBuildConfigurationCombo
						.getStructuredSelection().getFirstElement();
				configID = config.id;
				check();
				selectedConfigDesc.setText(config.description != null ? config.description : "");
			}
		});
		selectedConfigDesc = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
		GridDataFactory.fillDefaults().grab(true, true).span(2, 1).hint(SWT.DEFAULT, 100).applyTo(selectedConfigDesc);

		initViewData();
	}

	@Override
	public void setVisible(boolean visible) {

		if (visible) {
			String newSdkID = ((ARTIKProjectWizardPage) getPreviousPage()).getPageData()
					.get("artikSDKID"); //$NON-NLS-1$
			ISDK sdk = SDKManager.INSTANCE().getSDKByID(newSdkID);
			Collection<ISDKExample> examples = sdk.getExamples();
			String projectLabel = ((ARTIKProjectWizardPage) getPreviousPage()).getPageData()
					.get("artikProjectLabel"); //$NON-NLS-1$
			ISDKExample projectExample = null;
			for (ISDKExample example : examples) {
				if (example.getLabel() == projectLabel) {
					projectExample = example;
					break;
				}
			}
			if (projectExample != null) {
				// When the example lists pre-build IDs, the combo shows only SDK configurations
				// with a matching id, in the example's order; otherwise it shows every SDK
				// configuration. Selecting the first entry fires the selection listener, which
				// sets configID.
				Collection<String> preBuildConfs = projectExample.getPreBuildConfiguration();
				if (preBuildConfs != null) {
					Collection<PreBuildConfiguration> configs = PreBuildConfiguration.getConfigsForSDK(sdk);
					List<PreBuildConfiguration> configsFiltered = new ArrayList<PreBuildConfiguration>();
					for (String preBuildConf : preBuildConfs) {
						for (PreBuildConfiguration config : configs) {
							if (config.id.equals(preBuildConf)) {
								configsFiltered.add(config);
							}
						}
					}
					preBuildConfigurationCombo.setInput(configsFiltered);
					preBuildConfigurationCombo.setSelection(new StructuredSelection(configsFiltered.iterator().next()));
				} else {
					Collection<PreBuildConfiguration> configs = PreBuildConfiguration.getConfigsForSDK(sdk);
					preBuildConfigurationCombo.setInput(configs);
					preBuildConfigurationCombo.setSelection(new StructuredSelection(configs.iterator().next()));
				}
				// Defaults are reset only when the project label differs from the last one seen,
				// so edits survive going back and forth with the same project; the stack size
				// falls back to 16384 when the example gives none.
				if (!currentProjectLabel.equals(projectLabel)) {
					currentProjectLabel = projectLabel;
					priorityLevelTxt.setText(DefaultPreferences.PRIORITY_LEVEL_VALUE);
					if (projectExample.getStackSize() != null) {
						stackSizeTxt.setText(projectExample.getStackSize());
					} else {
						stackSizeTxt.setText("16384"); //$NON-NLS-1$
					}
				}
			}
		} else {
			// The first hide clears isFirst, so later validity changes reach setPageComplete.
			if (isFirst) {
				isFirst = false;
			}
		}

		super.setVisible(visible);
	}

	private void initViewData() {
		priorityLevelTxt.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				priorityStr = priorityLevelTxt.getText();
				check();
			}
		});
		priorityLevelTxt.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent e) {
				// Builds the text as it would be after the edit by splicing e.text between e.start
				// and e.end. String.matches needs a full match, so this accepts 1 to 255 with no
				// leading zero: with "25" typed, adding "5" gives "255" (kept) and adding "6"
				// gives "256" (blocked). Edits with empty e.text, such as deletions, always pass,
				// so the field can become empty.
				String rangeMatch = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])"; //$NON-NLS-1$
				String oldStr = ((Text) e.getSource()).getText();
				String inputStr = e.text;
				String newStr = oldStr.substring(0, e.start) + inputStr + oldStr.substring(e.end);
				if (!newStr.matches(rangeMatch) && !inputStr.equals("")) { //$NON-NLS-1$
					e.doit = false;
				} else {
					e.doit = true;
				}
			}
		});
		stackSizeTxt.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				stackSizeStr = stackSizeTxt.getText();
				check();
			}
		});
		stackSizeTxt.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent e) {
				// Accepts one to five digits with no leading zero (1 to 99999); the 2048 to 40960
				// range is left to check.
				String rangeMatch = "^([1-9]\\d{0,4})"; //$NON-NLS-1$
				String oldStr = ((Text) e.getSource()).getText();
				String inputStr = e.text;
				String newStr = oldStr.substring(0, e.start) + inputStr + oldStr.substring(e.end);
				if (!newStr.matches(rangeMatch) && !inputStr.equals("")) { //$NON-NLS-1$
					e.doit = false;
				} else {
					e.doit = true;
				}
			}
		});
		// Setting the text fires the modify listener, which stores priorityStr and runs check.
		priorityLevelTxt.setText(DefaultPreferences.PRIORITY_LEVEL_VALUE);

		String sdkID = ((ARTIKProjectWizardPage) getPreviousPage()).getPageData()
				.get("artikSDKID"); //$NON-NLS-1$
		ISDK sdk = SDKManager.INSTANCE().getSDKByID(sdkID);
		Collection<ISDKExample> examples = sdk.getExamples();
		String projectLabel = ((ARTIKProjectWizardPage) getPreviousPage()).getPageData()
				.get("artikProjectLabel"); //$NON-NLS-1$
		// Recorded here so the first setVisible for the same project keeps the values seeded
		// below.
		currentProjectLabel = projectLabel;
		ISDKExample projectExample = null;
		for (ISDKExample example : examples) {
			if (example.getLabel() == projectLabel) {
				projectExample = example;
				break;
			}
		}
		if (projectExample != null && projectExample.getStackSize() != null) {
			stackSizeTxt.setText(projectExample.getStackSize());
		} else {
			stackSizeTxt.setText("16384"); //$NON-NLS-1$
		}
	}

	/**
	 * Checks priority, then stack size, then configuration, and stops at the first failure with
	 * that field's error message.
	 */
	private void check() {
		if (priorityStr.length() < 1) {
			setErrorMessage(Messages.WizardPage_properties_priority_error);
			updatePageComplete(false);
			return;
		}
		int levelIn = Integer.valueOf(priorityStr);
		if ((levelIn < 1 || levelIn > 255)) {
			setErrorMessage(Messages.WizardPage_properties_priority_error);
			updatePageComplete(false);
			return;
		}
		// Fewer than four digits is at most 999, below the minimum, so this is rejected before
		// parsing. "1024" passes this test but fails the range test below.
		if (stackSizeStr.length() < 4) {
			setErrorMessage(Messages.WizardPage_properties_stacksize_error);
			updatePageComplete(false);
			return;
		}
		int stackSizeIn = Integer.valueOf(stackSizeStr);
		if ((stackSizeIn < 2048 || stackSizeIn > 40960)) {
			setErrorMessage(Messages.WizardPage_properties_stacksize_error);
			updatePageComplete(false);
			return;
		}
		if (configID.isEmpty()) {
			setErrorMessage(Messages.WizardPage_properties_pre_config_error);
			updatePageComplete(false);
			return;
		}
		setErrorMessage(null);
		updatePageComplete(true);
	}

	/**
	 * Only a change in validity updates completion and asks the container to refresh the Next and
	 * Finish buttons.
	 */
	private void updatePageComplete(boolean check) {
		if (canToNextPage != check) {
			canToNextPage = check;
			if (!isFirst) {
				setPageComplete(canToNextPage);
			}
			getContainer().updateButtons();
		}
	}

	@Override
	public boolean canFlipToNextPage() {
		return canToNextPage;
	}

	@Override
	public IWizardPage getNextPage() {
		// Marks the page complete whenever the wizard moves past it.
		setPageComplete(true);
		return super.getNextPage();
	}

	public Map<String, String> getPageData() {
		// A new map on each call, holding the raw field text, which can be empty.
		Map<String, String> data = new HashMap<String, String>();
		data.put(CROSS_PRIORITY_LEVEL, priorityStr);
		data.put(CROSS_STACK_SIZE, stackSizeStr);
		data.put(CROSS_PRE_CONFIG_ID, configID);
		return data;
	}

}
