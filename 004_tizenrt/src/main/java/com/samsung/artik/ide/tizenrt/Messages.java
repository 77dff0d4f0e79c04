/*
 * Fills the public static String fields from the properties bundle when the class is first loaded.
 * Each field takes the value of the key with its exact name, so renaming a field needs the same
 * rename in the properties file.
 */
package com.samsung.artik.ide.tizenrt;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the TizenRT dialogs, wizard page and flash console, read from messages.properties.
 */
public class Messages extends NLS {
	/**
	 * Base name of the bundle, resolved as messages.properties and its locale variants in this
	 * package.
	 */
	private static final String BUNDLE_NAME = "com.samsung.artik.ide.tizenrt.messages"; //$NON-NLS-1$

	public static String DebugMSG_bin_not_exist;
	public static String DebugMSG_get_exception;
	public static String DebugMSG_invalid;
	public static String DebugMSG_not_flash;
	public static String DebugMSG_title_launcher;
	public static String RunMSG_title_launcher;
	public static String Flash_console_name;
	public static String Flash_done;
	public static String Flash_failed;
	public static String Flash_operation;
	public static String Flash_progress_taskname;
	public static String FlashMSG_board_detached;
	public static String FlashMSG_board_no_found;
	public static String FlashMSG_no_focus;
	public static String FlashMSG_tips_message;
	public static String WizardPage_properties_description;
	public static String WizardPage_properties_pre_build_configuration;
	public static String WizardPage_properties_pre_config_error;
	public static String WizardPage_properties_priority_error;
	public static String WizardPage_properties_priority_level;
	public static String WizardPage_properties_stack_size;
	public static String WizardPage_properties_stacksize_error;
	public static String WizardPage_properties_title;

	static {
		// Runs once at class initialisation; NLS matches keys to the declared fields by
		// reflection.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * No instances; only the static fields are used.
	 */
	private Messages() {
	}
}
