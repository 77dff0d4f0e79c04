/*
 * Checks the package manager against a local package-site server started by
 * Layout.startPackageSite, with the JVM's http and https proxy properties pointed at that server's
 * loopback port so the manager's requests reach it. Other tests skip the server: they copy the
 * sample packages straight into the layout, or write bad manifests there, and check what the SDK
 * and toolchain managers, the startup code and the SDK path variable make of them. The
 * package-manager dialog is caught with Layout.onWindow, read and closed from its handler.
 * tearDown removes the proxy properties and the installed folders so the next test starts with
 * direct connections and an empty layout.
 */
package com.samsung.artik.ide.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.samsung.artik.ide.core.pkgmanager.IPackage;
import com.samsung.artik.ide.core.pkgmanager.PackageManager;
import com.samsung.artik.ide.core.sdk.ISDK;
import com.samsung.artik.ide.core.sdk.SDKManager;
import com.samsung.artik.ide.core.toolchain.IToolchain;
import com.samsung.artik.ide.core.toolchain.ToolchainManager;
import com.samsung.artik.ide.core.utils.IDEUtils;
import com.samsung.artik.ide.ui.Startup;
import com.samsung.artik.ide.ui.pkgmanager.PackageManagerDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Test;

/**
 * Package manager, SDK and toolchain discovery and the SDK path variable.
 */
public class PackagesTest {

	@After
	public void tearDown() throws Exception {
		for (String scheme : new String[] { "http", "https" }) {
			System.clearProperty(scheme + ".proxyHost");
			System.clearProperty(scheme + ".proxyPort");
		}
		Layout.clear();
	}

	/**
	 * Must be called after Layout.startPackageSite, since the port is only chosen there.
	 */
	private static void useProxy(int port) {
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(port));
		}
	}

	@Test
	public void installsAndUninstallsPackagesFromTheSite() throws Exception {
		Process site = Layout.startPackageSite();
		try {
			useProxy(Layout.port);
			PackageManager pm = PackageManager.INSTANCE();
			pm.refresh();
			List<IPackage> all = new ArrayList<IPackage>(pm.availableSDKs());
			all.addAll(pm.availableToolchains());
			// Two SDKs and two toolchains are on the site; they are installed and uninstalled as
			// one list.
			assertEquals(4, all.size());

			pm.install(all, SubMonitor.convert(new NullProgressMonitor()));
			for (IPackage pkg : all) {
				assertTrue(pkg.label(), pm.isInstalled(pkg));
			}
			// A package from the site lands in a versioned folder, here tizenrt/1.1, with its
			// manifest under .metadata.
			assertTrue(IDEUtils.getSDKsInstallPath().append("tizenrt/1.1/.metadata/sdk.manifest").toFile().isFile());
			ISDK sdk = SDKManager.INSTANCE().getSDKByID(Layout.TIZENRT_SDK);
			assertNotNull("managers are refreshed after an install", sdk);
			assertEquals(Layout.ARM_EABI, ToolchainManager.INSTANCE().getToolchainsForSDK(sdk).iterator().next().getID());
			// a link in a package to a folder outside it: the uninstall removes the link, not the folder's files
			File shared = IDEUtils.getSDKsInstallPath().append("shared/kept.h").toFile();
			shared.getParentFile().mkdirs();
			Files.writeString(shared.toPath(), "");
			Files.createSymbolicLink(sdk.getPath().append("shared").toFile().toPath(), shared.getParentFile().toPath());

			pm.uninstall(all, SubMonitor.convert(new NullProgressMonitor()));
			// kept.h survives because the uninstall only deleted the link named shared inside the
			// SDK folder.
			assertTrue(shared.isFile());
			for (IPackage pkg : all) {
				assertFalse(pkg.label(), pm.isInstalled(pkg));
			}
			// The managers are refreshed after an uninstall too, so the SDK and every toolchain
			// are gone from them.
			assertNull(SDKManager.INSTANCE().getSDKByID(Layout.TIZENRT_SDK));
			assertTrue(ToolchainManager.INSTANCE().getToolchains().isEmpty());
		} finally {
			site.destroy();
		}
	}

	@Test
	public void refreshFailsOffline() throws Exception {
		Process site = Layout.startPackageSite();
		// Waiting for the server to exit leaves the chosen port with nothing listening, so the
		// proxied request during refresh cannot connect.
		site.destroy();
		site.waitFor();
		useProxy(Layout.port);
		try {
			PackageManager.INSTANCE().refresh();
			fail("no package list can be had offline");
		} catch (Exception e) {
			// Any exception is accepted as long as its message says offline.
			assertTrue(e.getMessage(), e.getMessage().contains("offline"));
		}
	}

	@Test
	public void menuCommandOpensTheDialogWithTheSitePackages() throws Exception {
		Process site = Layout.startPackageSite();
		// One-element arrays let the handler pass back what it read from the dialog; the
		// assertions come after finally, once the handler is removed and the server stopped.
		final IStatus[] status = new IStatus[1];
		final int[] rows = new int[1];
		try {
			useProxy(Layout.port);
			Layout.onWindow(PackageManagerDialog.class, window -> {
				StatusDialog dialog = (StatusDialog) window;
				status[0] = dialog.getStatus();
				rows[0] = count(dialog.getShell());
				window.close();
			});
			IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
			handlers.executeCommand("com.samsung.artik.ide.ui.packageManager", null);
		} finally {
			Layout.onWindow(PackageManagerDialog.class, null);
			site.destroy();
		}
		// A dialog that set no status is accepted as well as one with an OK status.
		assertTrue(status[0] == null || status[0].isOK());
		assertEquals("two SDKs and two toolchains", 4, rows[0]);
	}

	/**
	 * Counts items in every Table found anywhere under the composite; for example tables of 2 and
	 * 2 rows in nested composites give 4, and controls that are neither add 0.
	 */
	private static int count(org.eclipse.swt.widgets.Composite parent) {
		int rows = 0;
		for (org.eclipse.swt.widgets.Control c : parent.getChildren()) {
			if (c instanceof org.eclipse.swt.widgets.Table) {
				rows += ((org.eclipse.swt.widgets.Table) c).getItemCount();
			} else if (c instanceof org.eclipse.swt.widgets.Composite) {
				rows += count((org.eclipse.swt.widgets.Composite) c);
			}
		}
		return rows;
	}

	@Test
	public void startupOpensTheDialogOnTheFirstStartOnly() {
		IEclipsePreferences prefs = ConfigurationScope.INSTANCE.getNode("com.samsung.artik.ide.ui");
		// Removing the flag makes the next earlyStartup behave as a first start.
		prefs.remove("PACKAGE_MANAGER_SHOWN");
		final int[] opened = new int[1];
		Layout.onWindow(PackageManagerDialog.class, window -> {
			opened[0]++;
			window.close();
		});
		try {
			new Startup().earlyStartup();
			// Waits up to 30 seconds for the first start to set the flag; the second call then
			// gets a fixed 2 seconds, as the condition is never true, to show any second dialog,
			// so opened must stay 1.
			assertTrue(Layout.spin(() -> prefs.getBoolean("PACKAGE_MANAGER_SHOWN", false), 30));
			new Startup().earlyStartup();
			Layout.spin(() -> false, 2);
		} finally {
			Layout.onWindow(PackageManagerDialog.class, null);
		}
		assertEquals(1, opened[0]);
	}

	@Test
	public void findsInstalledSdkAndToolchainWithExamples() throws Exception {
		Layout.installSamples();
		ISDK sdk = SDKManager.INSTANCE().getSDKByID(Layout.TIZENRT_SDK);
		assertEquals("tizenrt", sdk.getType());
		assertEquals("Hello World", sdk.getExamples().iterator().next().getLabel());
		// The example's stack size is a string, the value createProject would pass as
		// crossStackSize.
		assertEquals("4096", sdk.getExamples().iterator().next().getStackSize());
		assertEquals(1, sdk.getTemplates().size());
		assertEquals(1, SDKManager.INSTANCE().getSDKsByType("linux").size());
		Collection<IToolchain> toolchains = ToolchainManager.INSTANCE().getToolchainsForSDK(sdk);
		assertEquals(1, toolchains.size());
		assertEquals("arm-none-eabi-", toolchains.iterator().next().getToolPrefix());
		assertEquals(Layout.ARM_LINUX, ToolchainManager.INSTANCE()
				.getToolchainsForSDK(SDKManager.INSTANCE().getSDKByID(Layout.LINUX_SDK)).iterator().next().getID());
	}

	@Test
	public void badManifestsAreSkipped() throws Exception {
		Layout.installSamples();
		// One SDK manifest that is not valid JSON and one toolchain manifest that is a JSON array
		// instead of an object; neither may appear after refresh, leaving the two samples of each.
		File bad = IDEUtils.getSDKsInstallPath().append("broken/.metadata/sdk.manifest").toFile();
		bad.getParentFile().mkdirs();
		Files.writeString(bad.toPath(), "{ not json");
		File noManifest = IDEUtils.getToolchainsInstallPath().append("empty/.metadata/toolchain.manifest").toFile();
		noManifest.getParentFile().mkdirs();
		Files.writeString(noManifest.toPath(), "[1, 2]");
		SDKManager.INSTANCE().refresh();
		ToolchainManager.INSTANCE().refresh();
		assertEquals(2, SDKManager.INSTANCE().getSDKs().size());
		assertEquals(2, ToolchainManager.INSTANCE().getToolchains().size());
	}

	@Test
	public void sdkPathVariableResolvesInstalledIdsOnly() throws Exception {
		Layout.installSamples();
		String path = VariablesPlugin.getDefault().getStringVariableManager()
				.performStringSubstitution("${ARTIKSDKPathFromID:" + Layout.TIZENRT_SDK + "}");
		// The id tizenrt_1.1 resolves to the tizenrt folder that installSamples copied the SDK
		// into.
		assertEquals(IDEUtils.getSDKsInstallPath().append("tizenrt").toPortableString(), path);
		try {
			VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution("${ARTIKSDKPathFromID:nosdk_0}");
			fail("an unknown SDK id must not resolve");
		} catch (CoreException e) {
			// The failure message must name the unresolved id.
			assertTrue(e.getMessage().contains("nosdk_0"));
		}
	}
}
