/*
 * Drives the Linux launch shortcut on a freshly made Linux project and checks which prompt each
 * launch raises: the launch dialog for a new configuration, none for a single configuration, and a
 * chooser for several. Layout.onWindow intercepts every launch dialog and selection dialog,
 * records a label in the shown list and closes it, so the shortcut's calls return and the order of
 * prompts can be asserted. tearDown removes what a test leaves behind, so each test starts with no
 * configurations, projects or installed packages.
 */
package com.samsung.artik.ide.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.samsung.artik.ide.linux.ARTIKLinuxLaunchShortcut;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.junit.After;
import org.junit.Test;

/**
 * Run and Debug of a Linux project on the board.
 */
public class LinuxLaunchTest {

	@After
	public void tearDown() throws Exception {
		// Every saved launch configuration is deleted as well as the projects and the SDK and
		// toolchain folders, so the configuration counts asserted below start from zero.
		for (ILaunchConfiguration config : DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations()) {
			config.delete();
		}
		Layout.deleteProjects();
		Layout.clear();
	}

	@Test
	public void runCreatesThenReusesThenAsksAmongConfigurations() throws Exception {
		Layout.installSamples();
		IProject project = Layout.createProject("app", Layout.LINUX_TEMPLATE, Layout.LINUX_SDK, Layout.ARM_LINUX, null);
		StructuredSelection selection = new StructuredSelection(project);
		ARTIKLinuxLaunchShortcut shortcut = new ARTIKLinuxLaunchShortcut();
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		List<String> shown = new ArrayList<String>();
		// Closing the window from the handler lets the shortcut carry on; without it the test
		// would wait on an open modal dialog.
		Layout.onWindow(ILaunchConfigurationDialog.class, window -> {
			shown.add("launch dialog");
			window.close();
		});
		Layout.onWindow(ElementListSelectionDialog.class, window -> {
			shown.add("chooser of " + ((ElementListSelectionDialog) window).getShell().getText());
			window.close();
		});
		try {
			// The project has no configuration yet, so this first run must open the launch dialog
			// once and save one configuration whose program, remote path and gdb name come from
			// the project and the Linux toolchain.
			shortcut.launch(selection, ILaunchManager.RUN_MODE);
			assertEquals("a new configuration is opened for review", List.of("launch dialog"), shown);
			ILaunchConfiguration[] configs = manager.getLaunchConfigurations();
			assertEquals(1, configs.length);
			assertEquals("app Debug", configs[0].getName());
			assertEquals("Debug/app", configs[0].getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", ""));
			assertEquals("/root/app", configs[0].getAttribute("org.eclipse.debug.core.ATTR_TARGET_PATH", ""));
			assertEquals("arm-linux-gnueabihf-gdb", configs[0].getAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", ""));

			shortcut.launch(selection, ILaunchManager.DEBUG_MODE);
			// Waits up to 10 seconds for the Remote Application console to report the launch;
			// String.valueOf turns a missing console's null into "null", so the check stays false
			// instead of throwing.
			assertTrue(Layout.spin(() -> String.valueOf(Layout.console("Remote Application")).contains("Launched app Debug in mode debug"), 10));
			assertEquals("the one configuration is launched without a dialog", 1, shown.size());

			// A copy under a generated, unused name makes two configurations whose names start
			// with the project's, which is what makes the shortcut offer the chooser.
			configs[0].copy(manager.generateLaunchConfigurationName("app Debug")).doSave();
			shortcut.launch(selection, ILaunchManager.RUN_MODE);
			assertEquals("chooser of Select Existing Launch Configuration", shown.get(1));
			assertEquals("a cancelled choice makes a new configuration", 3, manager.getLaunchConfigurations().length);

			// a project whose name begins the others' configuration names has none of its own
			IProject other = ResourcesPlugin.getWorkspace().getRoot().getProject("ap");
			// A newly created project is closed, so it is opened before the shortcut is given it.
			other.create(null);
			other.open(null);
			shortcut.launch(new StructuredSelection(other), ILaunchManager.RUN_MODE);
			// Index 3 is the fourth recorded window; "ap" must get a launch dialog rather than the
			// chooser over the "app Debug" configurations.
			assertEquals("launch dialog", shown.get(3));
		} finally {
			// Unregistering in finally keeps these handlers from closing dialogs in later tests,
			// even when an assertion fails.
			Layout.onWindow(ILaunchConfigurationDialog.class, null);
			Layout.onWindow(ElementListSelectionDialog.class, null);
		}
	}
}
