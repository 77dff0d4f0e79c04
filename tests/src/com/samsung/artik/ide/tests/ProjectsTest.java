/*
 * JUnit tests that create ARTIK Linux and TizenRT C projects through Layout and check the
 * managed-build options, build variables, command lines, wizard pages and property page that
 * result. Every test runs between setUp, which calls Layout.installSamples, and tearDown, which
 * deletes the projects and then clears Layout. Small private helpers read a project's
 * configurations, option values and contributed build variables, and generate a sample command
 * line for a tool. The UI tests open real dialogs without blocking. They find controls by walking
 * the SWT widget tree depth-first, and fire selection events by hand to drive the pages.
 */
package com.samsung.artik.ide.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.samsung.artik.ide.core.sdk.SDKManager;
import com.samsung.artik.ide.tizenrt.utility.PersistentPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.envvar.IContributedEnvironment;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.ui.wizards.CProjectWizard;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * New ARTIK projects, new TizenRT projects, tool command lines and the toolchain field
 * editor.
 */
public class ProjectsTest {
	/**
	 * Superclass id of the toolchain option that holds the chosen SDK; it is looked up with
	 * getOptionBySuperClassId because each configuration's copy of the option has its own derived
	 * id.
	 */
	private static final String SDK_OPTION = "com.samsung.artik.ide.build.toolchain.settings.sdkID";
	/**
	 * Superclass id of the toolchain option that holds the chosen toolchain; the tests compare it
	 * with Layout.ARM_LINUX or Layout.ARM_EABI and set it directly.
	 */
	private static final String TOOLCHAIN_OPTION = "com.samsung.artik.ide.build.toolchain.settings.toolchainID";

	@Before
	public void setUp() throws Exception {
		Layout.installSamples();
	}

	@After
	public void tearDown() throws Exception {
		// Projects are deleted before Layout is cleared, so the next test starts with no projects
		// from this one.
		Layout.deleteProjects();
		Layout.clear();
	}

	private static IConfiguration[] configs(IProject project) {
		return ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations();
	}

	/**
	 * Uses the exact option id, not the superclass id, so the id must match the tool's own option;
	 * an unknown id makes getOptionById return null and this line throw NullPointerException.
	 */
	private static Object value(ITool tool, String optionId) {
		return tool.getOptionById(optionId).getValue();
	}

	/**
	 * Reads the variable from the CDT contributed build environment for the given configuration.
	 * The value can still hold ${...} references, which the first test resolves separately.
	 */
	private static String variable(String name, ICConfigurationDescription cfg) {
		IContributedEnvironment env = CCorePlugin.getDefault().getBuildEnvironmentManager().getContributedEnvironment();
		return env.getVariable(name, cfg).getValue();
	}

	@Test
	public void linuxProjectGetsSdkToolchainExampleAndSettings() throws Exception {
		// The last argument is null here because a Linux project takes no pre-build configuration;
		// the TizenRT calls pass a configuration name such as "network".
		IProject project = Layout.createProject("lin", Layout.LINUX_TEMPLATE, Layout.LINUX_SDK, Layout.ARM_LINUX, null);
		assertTrue(project.getFile("hello.c").exists());
		assertFalse(project.getFile("example.json").exists());
		// Creating the project is expected to open the example's source file in the active editor.
		assertEquals("hello.c", PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor()
				.getEditorInput().getName());
		assertEquals(2, configs(project).length);
		for (IConfiguration config : configs(project)) {
			IToolChain toolchain = config.getToolChain();
			assertEquals(Layout.LINUX_SDK, toolchain.getOptionBySuperClassId(SDK_OPTION).getValue());
			assertEquals(Layout.ARM_LINUX, toolchain.getOptionBySuperClassId(TOOLCHAIN_OPTION).getValue());
			ITool compiler = toolchain.getToolsBySuperClassId("cdt.managedbuild.tool.gnu.c.compiler")[0];
			// Include paths are kept quoted and unexpanded, with ${ARTIK_SDK_BASE} in them, so
			// they follow whatever that variable resolves to.
			assertEquals(Arrays.asList("\"${ARTIK_SDK_BASE}/include\"", "\"${ARTIK_SDK_BASE}/sysroot/usr/include\""),
					Arrays.asList((String[]) compiler.getOptionBySuperClassId("gnu.c.compiler.option.include.paths").getValue()));
			ITool linker = toolchain.getToolsBySuperClassId("cdt.managedbuild.tool.gnu.c.linker")[0];
			assertEquals(Arrays.asList("gpio"), Arrays.asList((String[]) linker.getOptionBySuperClassId("gnu.c.link.option.libs").getValue()));
		}
		ICConfigurationDescription debug = CoreModel.getDefault().getProjectDescription(project).getActiveConfiguration();
		// The variable's value goes through performStringSubstitution before it is compared with
		// the path registered for LINUX_SDK, so nested variable references are resolved first.
		assertEquals(SDKManager.INSTANCE().getSDKByID(Layout.LINUX_SDK).getPath().toPortableString(), VariablesPlugin.getDefault()
				.getStringVariableManager().performStringSubstitution(variable("ARTIK_SDK_BASE", debug)));
		assertTrue(variable("ARTIK_TOOLCHAIN_BASE", debug).endsWith("toolchains/arm-linux-gnueabihf"));
	}

	@Test
	public void tizenrtProjectGetsItsPreBuildConfiguration() throws Exception {
		IProject project = Layout.createProject("rt", Layout.TIZENRT_TEMPLATE, Layout.TIZENRT_SDK, Layout.ARM_EABI, "network");
		assertTrue(project.getFile("hello_main.c").exists());
		assertEquals("network", PersistentPreferences.getPreConfig(project));
		for (IConfiguration config : configs(project)) {
			// Only the optimization level depends on whether the configuration is Debug; every
			// other checked setting must be the same in every configuration.
			boolean debug = config.getName().equals("Debug");
			ITool compiler = config.getToolChain().getToolsBySuperClassId("com.samsung.artik.managedbuild.cross.tool.c.compiler")[0];
			assertEquals(debug ? "None (-O0)" : "Optimize more (-O2)", value(compiler, "com.samsung.artik.cc.option.optimization.level"));
			assertEquals("4096", value(compiler, "com.samsung.artik.cc.option.c.compiler.stacksize"));
			assertEquals("100", value(compiler, "com.samsung.artik.cc.option.c.compiler.priority"));
			// Only the first include path is checked: the network configuration's include
			// directory must come before any others.
			assertEquals("\"${ARTIK_SDK_BASE}/libsdk/network/include\"",
					((String[]) value(compiler, "com.samsung.artik.cc.option.c.compiler.include.paths"))[0]);
			ITool linker = config.getToolChain().getToolsBySuperClassId("com.samsung.artik.managedbuild.cross.tool.c.linker")[0];
			assertEquals(Arrays.asList("arch", "kernel", "net"), Arrays.asList((String[]) value(linker, "com.samsung.artik.cc.option.c.linker.libs")));
			assertEquals("--entry=__start -Wl,--gc-sections", value(linker, "com.samsung.artik.cc.option.c.linker.other"));
			assertEquals("rm -f tinyara_head.bin", config.getPrebuildStep());
			// The post-build step must end by copying the output named after the project into
			// tinyara_head.bin, which the pre-build step deletes first; on failure the message
			// shows the actual step.
			assertTrue(config.getPostbuildStep(), config.getPostbuildStep().endsWith("-O binary ${ProjName} tinyara_head.bin"));
		}
		ICConfigurationDescription active = CoreModel.getDefault().getProjectDescription(project).getActiveConfiguration();
		// The pre-build configuration is also exported to the build environment of the active
		// configuration.
		assertEquals("network", variable("ARTIK_PRE_CONFIGURATION", active));
	}

	@Test
	public void unknownPreBuildConfigurationFailsTheProject() throws Exception {
		// Auto-building is switched on so the test can check that a failed creation leaves it on;
		// the finally block switches it off again for the tests that follow.
		IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
		description.setAutoBuilding(true);
		ResourcesPlugin.getWorkspace().setDescription(description);
		try {
			Layout.createProject("bad", Layout.TIZENRT_TEMPLATE, Layout.TIZENRT_SDK, Layout.ARM_EABI, "nosuch");
			fail("an unknown pre-build configuration must fail");
		} catch (CoreException e) {
			// The CoreException message must name the unknown configuration, here "nosuch".
			assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
			assertTrue("auto-building is set back", ResourcesPlugin.getWorkspace().isAutoBuilding());
		} finally {
			description.setAutoBuilding(false);
			ResourcesPlugin.getWorkspace().setDescription(description);
		}
	}

	@Test
	public void commandLinesGetTheToolchainPrefix() throws Exception {
		IProject project = Layout.createProject("cmd", Layout.TIZENRT_TEMPLATE, Layout.TIZENRT_SDK, Layout.ARM_EABI, "minimal");
		IConfiguration config = configs(project)[0];
		ITool compiler = config.getToolChain().getToolsBySuperClassId("com.samsung.artik.managedbuild.cross.tool.c.compiler")[0];
		// With ARM_EABI chosen, the tool command gcc gets the toolchain prefix, which gives
		// arm-none-eabi-gcc.
		assertEquals("arm-none-eabi-gcc -c -o a.o a.c", commandLine(compiler));
		IOption toolchain = config.getToolChain().getOptionBySuperClassId(TOOLCHAIN_OPTION);
		// Setting the toolchain option to the empty string removes the prefix, and the bare tool
		// command is left.
		ManagedBuildManager.setOption(config, config.getToolChain(), toolchain, "");
		assertEquals("without a toolchain the command stays as it is", "gcc -c -o a.o a.c", commandLine(compiler));
	}

	@Test
	public void tizenrtExampleBuildsTheHeadImageWithTheToolchainsCompiler() throws Exception {
		IProject project = Layout.createProject("build", Layout.TIZENRT_TEMPLATE, Layout.TIZENRT_SDK, Layout.ARM_EABI, "network");
		// After a synchronous full build, the Debug folder must hold the head image made by the
		// post-build step.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		assertTrue(project.getFile("Debug/tinyara_head.bin").exists());
		// The console is polled through Layout.spin with the limit 10 rather than read once. The
		// leading newline requires the prefixed compiler to start a console line.
		assertTrue(Layout.spin(() -> String.valueOf(Layout.console("CDT Build Console [build]")).contains("\narm-none-eabi-gcc -c "), 10));
	}

	private static String commandLine(ITool tool) {
		// The arguments are flags {"-c"}, output flag "-o", an empty output prefix, output a.o,
		// input a.c and a null pattern, which gives "gcc -c -o a.o a.c" with the tool command
		// first.
		return tool.getCommandLineGenerator().generateCommandLineInfo(tool, tool.getToolCommand(), new String[] { "-c" }, "-o", "",
				"a.o", new String[] { "a.c" }, null).getCommandLine();
	}

	/**
	 * Pre-order walk: a control is added before its children, and children in getChildren order,
	 * so picks by index such as combos.get(0) depend on the order the widgets were created. The
	 * same list is filled and returned.
	 */
	private static <T extends Control> List<T> find(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				find(child, type, found);
			}
		}
		return found;
	}

	private static <T extends Control> T first(Control control, Class<T> type) {
		// Throws IndexOutOfBoundsException when the tree holds no control of that type.
		return find(control, type, new ArrayList<T>()).get(0);
	}

	/** Opens the New C Project wizard on the ARTIK page of the TizenRT template. */
	private static WizardDialog openTizenRTWizard(CProjectWizard wizard) {
		wizard.init(PlatformUI.getWorkbench(), null);
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// Opening without blocking lets the test go on and drive the dialog while it is shown.
		dialog.setBlockOnOpen(false);
		dialog.open();
		// The first Text in the shell is taken as the project name field, so the project created
		// later is called "wiz".
		first(dialog.getShell(), Text.class).setText("wiz");
		org.eclipse.swt.widgets.List templates = first(dialog.getShell(), org.eclipse.swt.widgets.List.class);
		templates.setSelection(Arrays.asList(templates.getItems()).indexOf("TizenRT Project"));
		// setSelection sends no selection event in SWT, so the event is fired by hand for the
		// wizard to react to the template choice.
		templates.notifyListeners(SWT.Selection, new Event());
		// Moves on from the template page to the ARTIK page that follows the TizenRT template.
		dialog.showPage(dialog.getCurrentPage().getNextPage());
		return dialog;
	}

	@Test
	public void tizenrtPageWantsAPreBuildConfigurationForASdkTemplate() throws Exception {
		WizardDialog dialog = openTizenRTWizard(new CProjectWizard());
		try {
			Tree tree = first((Composite) dialog.getCurrentPage().getControl(), Tree.class);
			// Picks the first child of the second top-level tree item. Per the test name, this
			// choice needs a pre-build configuration before the next page can be left.
			tree.setSelection(tree.getItem(1).getItem(0));
			tree.notifyListeners(SWT.Selection, new Event());
			dialog.showPage(dialog.getCurrentPage().getNextPage());
			assertTrue(dialog.getCurrentPage().getErrorMessage().contains("pre-build configuration"));
			assertFalse(dialog.getCurrentPage().canFlipToNextPage());
		} finally {
			dialog.close();
		}
	}

	@Test
	public void wizardOffersTheSdkExamplesAndChecksTheTizenRTPage() throws Exception {
		CProjectWizard wizard = new CProjectWizard();
		WizardDialog dialog = openTizenRTWizard(wizard);
		try {

			IWizardPage artik = dialog.getCurrentPage();
			Composite control = (Composite) artik.getControl();
			List<Combo> combos = find(control, Combo.class, new ArrayList<Combo>());
			// Combos come in walk order: the SDK combo first, then the toolchain combo.
			assertEquals("TizenRT SDK 1.1", combos.get(0).getText());
			assertEquals("GNU ARM Embedded Toolchain 4.9.3", combos.get(1).getText());
			assertFalse("no project chosen yet", artik.isPageComplete());
			Tree tree = first(control, Tree.class);
			// Choosing the first child of the first top-level item is what makes the page
			// complete.
			tree.setSelection(tree.getItem(0).getItem(0));
			tree.notifyListeners(SWT.Selection, new Event());
			assertTrue(artik.isPageComplete());
			dialog.showPage(artik.getNextPage());

			IWizardPage tizenrt = dialog.getCurrentPage();
			List<Text> texts = find(tizenrt.getControl(), Text.class, new ArrayList<Text>());
			// The two Text fields are taken by position: the first is the priority and the second
			// is the stack size.
			Text priority = texts.get(0), stack = texts.get(1);
			assertEquals("100", priority.getText());
			assertEquals("the example's stack size", "4096", stack.getText());
			assertEquals(Arrays.asList("minimal", "network"), Arrays.asList(first(tizenrt.getControl(), Combo.class).getItems()));
			priority.setText("256");
			// The field refuses 256 and keeps the earlier value 100. An empty priority is accepted
			// as text but flagged by the page as an error.
			assertEquals("a priority over 255 is refused", "100", priority.getText());
			priority.setText("");
			assertTrue(tizenrt.getErrorMessage().contains("priority"));
			assertFalse(tizenrt.canFlipToNextPage());
			priority.setText("10");
			stack.setText("1024");
			// A stack size of 1024 gives an error, and 8192 clears every error, so getErrorMessage
			// returns null.
			assertTrue(tizenrt.getErrorMessage().contains("stack size"));
			stack.setText("8192");
			assertEquals(null, tizenrt.getErrorMessage());
			dialog.showPage(tizenrt.getNextPage());
			// Finishing creates the project "wiz" with the values entered above.
			assertTrue(wizard.performFinish());
		} finally {
			dialog.close();
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("wiz");
		ITool compiler = configs(project)[0].getToolChain().getToolsBySuperClassId("com.samsung.artik.managedbuild.cross.tool.c.compiler")[0];
		// The values typed into the TizenRT page end up in the compiler options of the first
		// configuration.
		assertEquals("8192", value(compiler, "com.samsung.artik.cc.option.c.compiler.stacksize"));
		assertEquals("10", value(compiler, "com.samsung.artik.cc.option.c.compiler.priority"));
	}

	@Test
	public void toolchainFieldEditorListsTheSdkToolchainsAndSavesTheChoice() throws Exception {
		IProject project = Layout.createProject("tc", Layout.TIZENRT_TEMPLATE, Layout.TIZENRT_SDK, Layout.ARM_EABI, "minimal");
		IConfiguration config = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		// Opens the project's Build Settings property page; like the wizard, it must not block.
		PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				project, "org.eclipse.cdt.managedbuilder.ui.properties.Page_BuildSettings", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Combo combo = first(dialog.getShell(), Combo.class);
		// The first Combo on the page lists only the toolchains of the project's SDK, and here
		// there is just one.
		assertEquals(Arrays.asList("GNU ARM Embedded Toolchain 4.9.3"), Arrays.asList(combo.getItems()));
		IOption option = config.getToolChain().getOptionBySuperClassId(TOOLCHAIN_OPTION);
		// The stored option is changed to "other" behind the page, so the test passes only if
		// Apply writes the combo's choice back.
		ManagedBuildManager.setOption(config, config.getToolChain(), option, "other");
		combo.select(0);
		combo.notifyListeners(SWT.Selection, new Event());
		for (Button button : find(dialog.getShell(), Button.class, new ArrayList<Button>())) {
			// Button labels can hold & mnemonic markers, so these are removed before the label is
			// compared.
			if (button.getText().replace("&", "").equals("Apply and Close")) {
				button.notifyListeners(SWT.Selection, new Event());
				break;
			}
		}
		// Closing and reopening the project makes the value below come from the saved settings
		// rather than the in-memory configuration.
		project.close(null);
		project.open(null);
		config = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		assertEquals(Layout.ARM_EABI, config.getToolChain().getOptionBySuperClassId(TOOLCHAIN_OPTION).getValue());
	}
}
