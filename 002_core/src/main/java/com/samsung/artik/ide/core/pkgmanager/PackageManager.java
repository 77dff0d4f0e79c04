/*
 * Single shared manager that downloads an OS-specific JSON manifest of available SDK and toolchain
 * packages, parses it with Gson, and installs or removes packages on disk. refresh fetches the
 * manifest into the system temp directory, and the private constructor runs it, so the first
 * INSTANCE call needs network access and throws if the download or parse fails. install and
 * uninstall share one lock, which isInstalled also takes. Both finish by making the SDK and
 * toolchain managers rescan, so their lists match the files on disk.
 */
package com.samsung.artik.ide.core.pkgmanager;

import com.google.gson.Gson;
import com.samsung.artik.ide.core.sdk.SDKManager;
import com.samsung.artik.ide.core.toolchain.ToolchainManager;
import com.samsung.artik.ide.core.utils.FileUtils;
import com.samsung.artik.ide.core.utils.NetworkUtils;

import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

public class PackageManager {
    private static final String PACKAGE_MANIFEST_URL_WIN64 = "https://packages.example/ide/updates/v1/packages/packages_win64.json";
    private static final String PACKAGE_MANIFEST_URL_LINUX64 = "https://packages.example/ide/updates/v1/packages/packages_linux64.json";
    private static final String PACKAGE_MANIFEST_URL_OSX = "https://packages.example/ide/updates/v1/packages/packages_osx.json";
    
    /**
     * Shape Gson fills from the manifest: top-level arrays named sdks and toolchains are read by
     * field name into SDKPackage and ToolchainPackage objects.
     */
    private class JsonData {
        private List<SDKPackage> sdks = new ArrayList<SDKPackage>();
        private List<ToolchainPackage> toolchains = new ArrayList<ToolchainPackage>();
    }
    
    private JsonData jsonData;
    /**
     * Guards the install directories so installs, uninstalls and installed checks do not overlap.
     */
    private Object installationLock = new Object();
    
    private static PackageManager instance;
    
    /**
     * Creates the instance lazily under the class lock. A failed construction leaves instance
     * null, so the next call tries the download again.
     */
    public static synchronized PackageManager INSTANCE() throws Exception {
        if (instance == null)
            instance = new PackageManager();
        return instance;
    }
    
    private PackageManager() throws Exception {
        refresh();
    }
    
    public void refresh() throws Exception {
        // The manifest is always written to packages.json in the temp directory, overwriting any
        // earlier copy.
        File file = new Path(System.getProperty("java.io.tmpdir")).append("packages.json").toFile();
        String OSName = System.getProperty("os.name");
        
        // The OS is chosen by name prefix, ignoring case: win and linux pick those manifests, and
        // any other OS name falls back to the OSX one.
        if (OSName.toLowerCase().startsWith("win")) {
            NetworkUtils.downloadFile(new URL(PACKAGE_MANIFEST_URL_WIN64), file, null);
        } else if (OSName.toLowerCase().startsWith("linux")) {
            NetworkUtils.downloadFile(new URL(PACKAGE_MANIFEST_URL_LINUX64), file, null);
        } else {
            NetworkUtils.downloadFile(new URL(PACKAGE_MANIFEST_URL_OSX), file, null);
        }
        
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            Gson gson = new Gson();
            // Replaces the whole parsed manifest. Views returned earlier by availableSDKs or
            // availableToolchains still wrap the old lists.
            jsonData = gson.fromJson(reader, JsonData.class);
        } finally {
            if (reader != null)
                reader.close();
        }
    }
    
    public Collection<IPackage> availableSDKs() {
        // A read-only view of the parsed list, not a copy, so callers cannot add or remove
        // packages.
        return Collections.unmodifiableCollection(jsonData.sdks);
    }
    
    public Collection<IPackage> availableToolchains() {
        return Collections.unmodifiableCollection(jsonData.toolchains);
    }
    
    public void install(Collection<IPackage> pkgs, SubMonitor sm) throws Exception {
        synchronized (installationLock) {
            // Progress has 100 units per package, split 55 for download, 40 for extraction and 5
            // for deleting the archive; for example, 3 packages give 300 units.
            SubMonitor progress = SubMonitor.convert(sm, "Installing packages...", 100 * pkgs.size());
            for (IPackage pkg : pkgs) {
                // The archive type comes from the URI path: a .zip ending means unzip, and
                // anything else is treated as .tar.gz.
                boolean isZip = pkg.archiveURI().getPath().endsWith(".zip");
                String ext = isZip ? ".zip" : ".tar.gz";
                // The archive is saved beside the version directory and named after the version:
                // for install path root/foo/1.2 it is root/foo/1.2.zip.
                File archive = pkg.localInstallPath().removeLastSegments(1).
                        append(pkg.version() + ext).toFile();
                
                NetworkUtils.downloadFile(pkg.archiveURI().toURL(), archive, progress.split(55));
                // Cancellation is checked on the caller's monitor after each step. A cancel ends
                // the loop, skips the remaining packages and leaves whatever was already
                // downloaded or extracted.
                if (sm.isCanceled())
                    break;
                
                if (isZip)
                    FileUtils.unzip(archive, pkg.localInstallPath().toFile(), progress.split(40));
                else
                    FileUtils.untar(archive, pkg.localInstallPath().toFile(), progress.split(40));
                
                if (sm.isCanceled())
                    break;
                
                FileUtils.delete(archive, progress.split(5));
                if (sm.isCanceled())
                    break;
            }
        }
        
        // Runs even after a cancel, and outside the lock, so the managers see whatever reached the
        // disk.
        refreshManagers();
    }
    
    public void uninstall(Collection<IPackage> pkgs, SubMonitor sm) throws Exception {
        synchronized (installationLock) {
            // One progress unit per package. Each deletes the whole version directory.
            SubMonitor progress = SubMonitor.convert(sm, "Uninstalling packages...", pkgs.size());
            for (IPackage pkg : pkgs)
                FileUtils.delete(pkg.localInstallPath().toFile(), progress.split(1));
        }
        
        refreshManagers();
    }
    
    public boolean isInstalled(IPackage pkg) {
        synchronized (installationLock) {
            File pkgDir = pkg.localInstallPath().toFile();
            // A package counts as installed when its version directory exists, whatever it
            // contains.
            return (pkgDir.isDirectory() && pkgDir.exists());
        }
    }
    
    /**
     * Both managers rescan from disk. If a manager does not exist yet, creating it here also
     * triggers its first scan.
     */
    private void refreshManagers() {
        SDKManager.INSTANCE().refresh();
        ToolchainManager.INSTANCE().refresh();
    }
}
