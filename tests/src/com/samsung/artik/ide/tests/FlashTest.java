package com.samsung.artik.ide.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.samsung.artik.ide.core.utils.IDEUtils;
import com.samsung.artik.ide.tizenrt.Messages;
import com.samsung.artik.ide.tizenrt.debug.PropertiesUtil;
import com.samsung.artik.ide.tizenrt.flash.FlashHandler;
import com.samsung.artik.ide.tizenrt.utility.EclipseUtils;
import com.samsung.artik.ide.tizenrt.utility.PersistentPreferences;
import com.samsung.artik.ide.tizenrt.utility.USBDetectService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Flash All, TizenRT Run, TizenRT Debug and board detection, on the board stand-in and the
 * machine's openocd with the sample SDK's board.cfg.
 */
public class FlashTest {
	private static final String NAME = "hello";
	private static final String PROGRAM = "org.eclipse.cdt.launch.PROGRAM_NAME";
	private static final String GDB_OPTIONS = "ilg.gnuarmeclipse.debug.gdbjtag.openocd.gdbClientOtherOptions";
	private static final String STOP_AT = "org.eclipse.cdt.debug.gdbjtag.core.stopAt";
	/**
	 * The first dialog of every Flash All, in the hook's "title: message" form; the tests expect
	 * it before any other Flash dialog.
	 */
	private static final String TIPS = "Flash: " + Messages.FlashMSG_tips_message;
	private final ILaunchManager launches = DebugPlugin.getDefault().getLaunchManager();
	/**
	 * Filled by the dialog hook in the order the dialogs open; flashed() clears it, so a test sees
	 * only its own action's dialogs.
	 */
	private final List<String> dialogs = new ArrayList<String>();
	/** The button a question gets: 0 Yes, 1 No. */
	private int answer;
	private IProject project;
	private File head, elf;

	@Before
	public void setUp() throws Exception {
		Layout.installSamples();
		Layout.installTools();
		project = Layout.createProject(NAME, Layout.TIZENRT_TEMPLATE, Layout.TIZENRT_SDK, Layout.ARM_EABI, "network");
		File debug = project.getLocation().append("Debug").toFile();
		// Debug is made here so the images can be written without a build.
		debug.mkdirs();
		// The file name is read from the build.tinyara.head.name property rather than fixed in the
		// test.
		head = new File(debug, PropertiesUtil.getInstance().getProperty("build.tinyara.head.name"));
		elf = new File(debug, NAME);
		// The content is all zeros; only the sizes and dates matter, since the console reports
		// byte counts and later tests move the modification time.
		Files.write(head.toPath(), new byte[16]);
		Files.write(elf.toPath(), new byte[32]);
		// Waits until detection agrees, so no test starts while an earlier detach is still seen.
		board("attached");
		// every message dialog is recorded as "title: message" and answered
		Layout.onWindow(MessageDialog.class, window -> {
			Shell shell = window.getShell();
			// The message is the dialog's labels joined with no separator; for example, a Flash
			// dialog with the tips text gives TIPS.
			dialogs.add(shell.getText() + ": " + find(shell, Label.class).stream().map(Label::getText).collect(Collectors.joining()));
			// a button's data is its index in the dialog's labels (the default one is moved to the right end)
			List<Button> buttons = find(shell, Button.class);
			// A question has a button whose data is 1 (No), so it gets answer; a dialog without
			// one, such as a plain OK, gets index 0. With answer = 1, a Yes/No dialog is answered
			// No. get() fails if no button has that index.
			int index = buttons.stream().anyMatch(b -> Integer.valueOf(1).equals(b.getData())) ? answer : 0;
			buttons.stream().filter(b -> Integer.valueOf(index).equals(b.getData())).findFirst().get()
					.notifyListeners(SWT.Selection, new Event());
		});
	}

	@After
	public void tearDown() throws Exception {
		Layout.onWindow(MessageDialog.class, null);
		// Launches go before their configurations are deleted; consoles go after, so the next
		// test's console checks start with no flash console.
		launches.removeLaunches(launches.getLaunches());
		for (ILaunchConfiguration config : launches.getLaunchConfigurations()) {
			config.delete();
		}
		removeConsoles();
		// Puts the board back for tests that detached it, so the next setUp starts from attached.
		board("attached");
		Layout.deleteProjects();
		Layout.clear();
	}

	// Flash All

	@Test
	public void flashAllWritesTheFiveImagesWithOpenocdAndMarksTheProjectFlashed() throws Exception {
		flashAll();
		List<String> expected = new ArrayList<String>();
		// The four boot images come from the SDK install, and each expected line uses the file's
		// real length. The os line with head's 16 bytes comes last, in that order.
		for (String part : new String[] { "bl1", "bl2", "sssfw", "wlanfw" }) {
			File bin = IDEUtils.getSDKsInstallPath().append("tizenrt/common/boot_bin/" + part + ".bin").toFile();
			expected.add(part + ": " + bin.length() + " bytes of " + bin.getPath() + " downloaded");
		}
		expected.add("os: 16 bytes of " + head.getPath() + " downloaded");
		assertEquals(expected, downloads());
		// Only the start of the cached command is checked: openocd with board.cfg, then a
		// flash_write of bl1 with its spaces written as backslash-space.
		assertTrue(Files.readString(cmdCache().toPath()).startsWith(openocd() + " -f board.cfg -c flash_write\\ bl1\\ "));
		// The flashed flag is kept per build configuration, here Debug.
		assertTrue(PersistentPreferences.isSystemFlashed("Debug", project));
		assertEquals(List.of(TIPS), dialogs);
	}

	@Test
	public void flashAllAnsweredNoFlashesNothing() throws Exception {
		// Answers No to the tips question.
		answer = 1;
		flash();
		assertEquals(List.of(TIPS), dialogs);
		assertNothingFlashed();
	}

	@Test
	public void flashAllWithoutBoardWarns() throws Exception {
		// The board check comes after the tips question, so the dialogs read TIPS and then the
		// not-found message.
		board("detached");
		flash();
		assertEquals(List.of(TIPS, "Flash: " + Messages.FlashMSG_board_no_found), dialogs);
		assertNothingFlashed();
	}

	@Test
	public void flashAllWithoutHeadBinarySaysSo() throws Exception {
		Files.delete(head.toPath());
		flash();
		// The message names the image relative to the project: Debug/ followed by the head file
		// name.
		assertEquals(List.of(TIPS, "Flash: Debug/" + head.getName() + " " + Messages.DebugMSG_bin_not_exist), dialogs);
		assertNothingFlashed();
	}

	// TizenRT Run

	@Test
	public void runResetsTheBoardOrReflashesANewerOsImage() throws Exception {
		flashed();
		launch("run");
		// A flashed project with an unchanged image only gets a reset (init, reset, exit), and no
		// flash console appears.
		assertEquals(openocd() + " -f board.cfg -c init -c reset -c exit", Files.readString(cmdCache().toPath()).trim());
		assertNull("no image is written", Layout.console("flash"));

		// Dating the image one second ahead makes it newer than the last flash. The next run then
		// rewrites only the os image and resets the board.
		head.setLastModified(System.currentTimeMillis() + 1000);
		launch("run");
		flashDone();
		assertEquals(List.of("os: 16 bytes of " + head.getPath() + " downloaded"), downloads());
		// A console line's time stamp ends with ']', so this matches a line whose text starts with
		// "board reset".
		assertTrue(Layout.console("flash").contains("]board reset"));
		assertEquals(List.of(), dialogs);
	}

	@Test
	public void runOfANeverFlashedProjectSaysSo() throws Exception {
		// Without an earlier Flash All, run shows the not-flashed message under the launcher title
		// and leaves no command cache.
		launch("run");
		assertEquals(List.of(Messages.RunMSG_title_launcher + ": " + Messages.DebugMSG_not_flash), dialogs);
		assertFalse(cmdCache().exists());
	}

	// TizenRT Debug

	@Test
	public void debugLaunchesOneOpenocdConfigurationAndReusesIt() throws Exception {
		flashed();
		launch("debug");
		ILaunchConfiguration config = configuration();
		// The configuration is named after the project plus " OpenOCD" and is mapped to the
		// project alone.
		assertEquals(NAME + " OpenOCD", config.getName());
		assertArrayEquals(new IResource[] { project }, config.getMappedResources());
		assertEquals(elf.getPath(), config.getAttribute(PROGRAM, ""));
		// The ELF path is also handed to GDB as a quoted extra option.
		assertEquals('"' + elf.getPath() + '"', config.getAttribute(GDB_OPTIONS, ""));
		// GDB comes from the installed tool-chain. The GDB server is the same openocd as Flash
		// All, given the SDK's openocd folder as search path (-s) and board.cfg.
		assertEquals(IDEUtils.getToolchainsInstallPath().append("arm-none-eabi/bin/arm-none-eabi-gdb").toOSString(),
				config.getAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", ""));
		assertEquals(openocd(), config.getAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.gdbServerExecutable", ""));
		assertEquals("-s \"" + IDEUtils.getSDKsInstallPath().append("tizenrt/common/openocd").toOSString() + "\" -f board.cfg",
				config.getAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.gdbServerOther", ""));
		launched(config, 1);
		assertTrue(Layout.console(config.getName()).contains(PROGRAM + " = " + elf.getPath()));

		// stale ELF paths (as after a change of the build mode) and a setting of the user's
		ILaunchConfigurationWorkingCopy copy = config.getWorkingCopy();
		copy.setAttribute(PROGRAM, "stale");
		copy.setAttribute(GDB_OPTIONS, "stale");
		copy.setAttribute(STOP_AT, "start");
		copy.doSave();
		// A newer image makes the second debug launch flash before it starts.
		head.setLastModified(System.currentTimeMillis() + 1000);
		launch("debug");
		config = configuration();
		// The shortcut rewrites both ELF paths but keeps the user's stopAt. configuration() still
		// finds exactly one configuration, so the first one was reused.
		assertEquals(elf.getPath(), config.getAttribute(PROGRAM, ""));
		assertEquals('"' + elf.getPath() + '"', config.getAttribute(GDB_OPTIONS, ""));
		assertEquals("start", config.getAttribute(STOP_AT, ""));
		// The same console now holds two launch lines.
		launched(config, 2);
		flashDone();
		// the newer OS image (built before the launch) is written first, without a reset
		assertEquals(List.of("os: " + head.length() + " bytes of " + head.getPath() + " downloaded"), downloads());
		assertFalse(Layout.console("flash").contains("board reset"));
		assertEquals(List.of(), dialogs);
	}

	@Test
	public void debugWithoutElfSaysSo() throws Exception {
		flashed();
		// With the ELF gone, debug stops at a dialog and creates no configuration.
		Files.delete(elf.toPath());
		launch("debug");
		assertEquals(List.of(Messages.DebugMSG_title_launcher + ": Debug/" + NAME + " " + Messages.DebugMSG_bin_not_exist), dialogs);
		assertEquals(0, launches.getLaunchConfigurations().length);
	}

	// Board detection

	@Test
	public void usbServiceFindsTheBoardAndReportsItsDetachment() throws Exception {
		AtomicInteger detached = new AtomicInteger();
		// The service gets a callback for detach; the test expects exactly one call within the
		// wait.
		USBDetectService service = new USBDetectService(detached::incrementAndGet);
		assertTrue(service.isBoardConnected());
		service.addListener();
		board("detached");
		assertTrue(Layout.spin(() -> detached.get() == 1, 3));
		assertFalse(service.isBoardConnected());
	}

	@Test
	public void flashHandlerShowsTheDetachment() throws Exception {
		// called off the UI thread, as the board's detach events are
		new Thread(new FlashHandler()::detachedHandler).start();
		// The dialog opens later, so the test waits for the hook to record it.
		assertTrue(Layout.spin(() -> !dialogs.isEmpty(), 5));
		assertEquals(List.of("Flash: " + Messages.FlashMSG_board_detached), dialogs);
	}

	/** Writes the board stand-in's state and waits until the board is seen so. */
	private static void board(String state) throws Exception {
		// The path comes from the board.state system property, so the test run must set it.
		Files.writeString(Paths.get(System.getProperty("board.state")), state);
		boolean attached = state.equals("attached");
		// Each poll asks a fresh service with no callback, only for the current state.
		assertTrue(Layout.spin(() -> new USBDetectService(null).isBoardConnected() == attached, 3));
	}

	/** Selects the project in the Project Explorer, where the handler and the shortcut take it from. */
	private void select() throws Exception {
		// Opens the Project Explorer, whose view is cast to ISetSelectionTarget.
		ISetSelectionTarget explorer = (ISetSelectionTarget) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER);
		// The selection is repeated on each try until EclipseUtils.getSelectedProjectAdvanced
		// returns the project.
		assertTrue(Layout.spin(() -> {
			explorer.selectReveal(new StructuredSelection(project));
			return project.equals(EclipseUtils.getSelectedProjectAdvanced());
		}, 5));
	}

	/** ARTIK > Flash All. */
	private void flash() throws Exception {
		select();
		// Runs Flash All by command id through the handler service, as the menu would.
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.samsung.artik.ide.tizenrt.flash", null);
	}

	/** Flash All answered Yes, until the console says it is done. */
	private void flashAll() throws Exception {
		flash();
		flashDone();
	}

	/** Waits until the flash console shows the end of a flash. */
	private static void flashDone() {
		// Waits for exactly one done line. A second flash in the same console would make the count
		// 2 and time out, which is why flashed() removes the consoles.
		assertTrue(Layout.spin(() -> lines(Layout.console("flash"), Messages.Flash_done) == 1, 10));
	}

	/** A flashed project: Flash All, then its dialog and console gone. */
	private void flashed() throws Exception {
		flashAll();
		// Clearing the dialogs and consoles lets later checks count only what the test's next
		// action produces.
		dialogs.clear();
		removeConsoles();
	}

	private static void removeConsoles() {
		IConsoleManager consoles = ConsolePlugin.getDefault().getConsoleManager();
		consoles.removeConsoles(consoles.getConsoles());
	}

	/** Run As/Debug As > TizenRT Application: the registered shortcut on the selected project. */
	private void launch(String mode) throws Exception {
		select();
		// The shortcut is looked up by its extension id and created, so the test exercises the
		// registered class; if no id matches, nothing launches.
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.debug.ui.launchShortcuts")) {
			if ("com.samsung.artik.ide.tizenrt.launchShortcut".equals(e.getAttribute("id"))) {
				((ILaunchShortcut) e.createExecutableExtension("class")).launch(new StructuredSelection(project), mode);
			}
		}
	}

	/** The only OpenOCD launch configuration. */
	private ILaunchConfiguration configuration() throws Exception {
		// Only configurations of the OpenOCD type count, and there must be exactly one, so a
		// repeated debug launch must reuse the first.
		ILaunchConfiguration[] configs = launches.getLaunchConfigurations(
				launches.getLaunchConfigurationType("ilg.gnuarmeclipse.debug.gdbjtag.openocd.launchConfigurationType"));
		assertEquals(1, configs.length);
		return configs[0];
	}

	/** Waits for the stand-in's report of the count-th launch of config, and for the launch to go. */
	private void launched(ILaunchConfiguration config, int count) {
		String line = "Launched " + config.getName() + " in debug mode";
		// An empty launch list also shows that the delegate removed its launch.
		assertTrue(Layout.spin(() -> lines(Layout.console(config.getName()), line) == count && launches.getLaunches().length == 0, 10));
	}

	private void assertNothingFlashed() {
		assertFalse(cmdCache().exists());
		assertNull(Layout.console("flash"));
		assertFalse(PersistentPreferences.isSystemFlashed("Debug", project));
	}

	private static File cmdCache() {
		// The tests take a missing file as a sign that no openocd command ran.
		return IDEUtils.getSDKsInstallPath().append("tizenrt/common/openocd/.cmd_cache").toFile();
	}

	private static String openocd() {
		// openocd sits under tools/openocd/bin, two folders above the IDE install path.
		return IDEUtils.getIDEInstallPath().removeLastSegments(2).append("tools/openocd/bin/openocd").toOSString();
	}

	private static long lines(String text, String part) {
		// A null console text counts as no lines, so a console that does not exist yet gives 0.
		return text == null ? 0 : text.lines().filter(line -> line.contains(part)).count();
	}

	/** The "downloaded" lines of the flash console, without their time stamps. */
	private static List<String> downloads() {
		String text = Layout.console("flash");
		// Each line loses everything up to its first ']'; for example "[stamp]os: 16 bytes of …
		// downloaded" becomes "os: 16 bytes of … downloaded".
		return text == null ? List.of() : text.lines().filter(line -> line.contains("downloaded"))
				.map(line -> line.substring(line.indexOf(']') + 1)).collect(Collectors.toList());
	}

	/**
	 * Searches the widgets depth-first. A matching control is not searched further, so the
	 * children of a matching Composite are skipped.
	 */
	private static <T> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control control : parent.getChildren()) {
			if (type.isInstance(control)) {
				found.add(type.cast(control));
			} else if (control instanceof Composite) {
				found.addAll(find((Composite) control, type));
			}
		}
		return found;
	}
}
