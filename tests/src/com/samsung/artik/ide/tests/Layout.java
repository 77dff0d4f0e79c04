package com.samsung.artik.ide.tests;

import com.samsung.artik.ide.core.sdk.ISDKExample;
import com.samsung.artik.ide.core.sdk.SDKManager;
import com.samsung.artik.ide.core.toolchain.ToolchainManager;
import com.samsung.artik.ide.core.utils.FileUtils;
import com.samsung.artik.ide.core.utils.IDEUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSWizardHandler;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;

/**
 * The install layout of the test IDE (L/../../SDK and L/../../toolchains) filled from the sample
 * packages of the package-site stand-in, and that stand-in itself.
 */
public class Layout {
	public static final String TIZENRT_SDK = "tizenrt_1.1";
	public static final String LINUX_SDK = "linux_2.0";
	public static final String ARM_EABI = "arm-none-eabi-4.9.3";
	public static final String TIZENRT_TEMPLATE = "com.samsung.artik.ide.tizenrt.template.sdkid.tizenrt";
	public static final String LINUX_TEMPLATE = "com.samsung.artik.ide.linux.template.sdkid.linux";
	public static final String ARM_LINUX = "arm-linux-gnueabihf-6.3.1";

	public static File repo() {
		return new File(System.getProperty("artik.repo"));
	}

	public static File packages() {
		return new File(repo(), "stubs/package-site/packages");
	}

	/** Copies the four sample packages into the layout, as installed, and rescans. */
	public static void installSamples() throws Exception {
		for (String sdk : new String[] { "tizenrt", "linux" }) {
			FileUtils.copyTree(new File(packages(), "sdks/" + sdk), IDEUtils.getSDKsInstallPath().append(sdk).toFile(), null);
		}
		for (String tc : new String[] { "arm-none-eabi", "arm-linux-gnueabihf" }) {
			FileUtils.copyTree(new File(packages(), "toolchains/" + tc), IDEUtils.getToolchainsInstallPath().append(tc).toFile(), null);
		}
		for (String tool : new String[] { "gdb", "objcopy" }) {
			IDEUtils.getToolchainsInstallPath().append("arm-none-eabi/bin/arm-none-eabi-" + tool).toFile().setExecutable(true);
		}
		SDKManager.INSTANCE().refresh();
		ToolchainManager.INSTANCE().refresh();
	}

	/** Puts the command tool and a link to the machine's openocd into L/../../tools/openocd/bin. */
	public static void installTools() throws Exception {
		File bin = IDEUtils.getIDEInstallPath().removeLastSegments(2).append("tools/openocd/bin").toFile();
		bin.mkdirs();
		File command = new File(bin, "command");
		FileUtils.copyFile(new File(repo(), "004_tizenrt/tools/openocd/bin/command"), command);
		command.setExecutable(true);
		File openocd = new File(bin, "openocd");
		if (!openocd.exists()) {
			Files.createSymbolicLink(openocd.toPath(), Paths.get("/usr/bin/openocd"));
		}
	}

	/**
	 * Makes a project from a template, as the New C Project wizard's Finish does, with the first
	 * example of the SDK; preConfig (TizenRT only) also gives priority 100 and the example's stack.
	 */
	public static IProject createProject(String name, String templateId, String sdkID, String toolchainID, String preConfig)
			throws Exception {
		ISDKExample example = SDKManager.INSTANCE().getSDKByID(sdkID).getExamples().iterator().next();
		MBSWizardHandler handler = new MBSWizardHandler(templateId, null);
		Map<String, String> values = handler.getTemplate().getValueStore();
		values.put("artikSDKID", sdkID);
		values.put("artikToolchainID", toolchainID);
		values.put("artikProjectPath", example.getPath().toPortableString());
		if (preConfig != null) {
			values.put("crossPriorityLevel", "100");
			values.put("crossStackSize", example.getStackSize());
			values.put("crossPreConfigID", preConfig);
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		handler.createProject(project, null, new NullProgressMonitor());
		return project;
	}

	/** The text of the console of that name, or null if there is none. */
	public static String console(String name) {
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if (console.getName().equals(name)) {
				return ((TextConsole) console).getDocument().get();
			}
		}
		return null;
	}

	/** Closes the editors and deletes the workspace's projects. */
	public static void deleteProjects() throws Exception {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			project.delete(true, true, null);
		}
	}

	/** Empties the layout. */
	public static void clear() throws Exception {
		for (File dir : new File[] { IDEUtils.getSDKsInstallPath().toFile(), IDEUtils.getToolchainsInstallPath().toFile() }) {
			if (dir.exists()) {
				FileUtils.delete(dir, null);
			}
		}
		SDKManager.INSTANCE().refresh();
		ToolchainManager.INSTANCE().refresh();
	}

	/** Starts the package-site stand-in on a free loopback port; returns the process, port in {@link #port}. */
	public static int port;

	public static Process startPackageSite() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process p = new ProcessBuilder("python3", new File(repo(), "stubs/package-site/server.py").getPath(),
				"--port", String.valueOf(port)).redirectErrorStream(true).start();
		new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		return p;
	}

	/** Runs the UI event loop until done is true or the seconds have passed; returns done. */
	public static boolean spin(BooleanSupplier done, int seconds) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
		return done.getAsBoolean();
	}

	private static final Map<Class<?>, Consumer<Window>> handlers = new HashMap<Class<?>, Consumer<Window>>();
	private static boolean polling;

	/**
	 * Hands every visible JFace window of the class (modal dialogs included) to the handler on the
	 * UI thread, from now until the handler is set to null.
	 */
	public static void onWindow(Class<?> type, Consumer<Window> handler) {
		Display display = Display.getDefault();
		if (!polling) {
			polling = true;
			display.timerExec(100, new Runnable() {
				@Override
				public void run() {
					display.timerExec(100, this);
					for (Shell shell : display.getShells()) {
						for (Map.Entry<Class<?>, Consumer<Window>> e : new HashMap<Class<?>, Consumer<Window>>(handlers).entrySet()) {
							if (!shell.isDisposed() && e.getKey().isInstance(shell.getData()) && shell.isVisible()) {
								e.getValue().accept((Window) shell.getData());
							}
						}
					}
				}
			});
		}
		if (handler == null) {
			handlers.remove(type);
		} else {
			handlers.put(type, handler);
		}
	}
}
