/*
 * Keeps the list of SDKs installed on disk, rebuilt by searching the SDK install directory for
 * sdk.manifest files. The single instance scans once when first created and again whenever refresh
 * is called, which PackageManager does after installs and uninstalls. All reads and the rebuild
 * lock on the list itself, so readers never see it half rebuilt.
 */
package com.samsung.artik.ide.core.sdk;

import com.samsung.artik.ide.core.utils.FileUtils;
import com.samsung.artik.ide.core.utils.IDEUtils;
import com.samsung.artik.ide.core.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.Path;

public class SDKManager {
    private static SDKManager instance = null;
    
    public static synchronized SDKManager INSTANCE() {
        if (instance == null)
            instance = new SDKManager();
        return instance;
    }
    
    /**
     * Also the lock for every access. It is never reassigned, which keeps that lock stable.
     */
    private Collection<ISDK> sdks = new ArrayList<ISDK>();
    
    private SDKManager() {
        refresh();
    }
    
    public Collection<ISDK> getSDKs() {
        synchronized (sdks) {
            // A snapshot copy, so callers can iterate while a refresh runs.
            return new ArrayList<ISDK>(sdks);
        }
    }
    
    /**
     * The type match is exact and case-sensitive, and the result is a new list.
     */
    public Collection<ISDK> getSDKsByType(String type) {
        Collection<ISDK> matches = new ArrayList<ISDK>();
        synchronized (sdks) {
            for (ISDK sdk : sdks) {
                if (sdk.getType().equals(type))
                    matches.add(sdk);
            }
            
            return matches;
        }
    }
    
    /**
     * Returns the first SDK whose ID (type_version) equals the argument, or null. If two SDKs
     * share an ID, only the first is ever returned.
     */
    public ISDK getSDKByID(String sdkID) {
        synchronized (sdks) {
            for (ISDK sdk : sdks) {
                if (sdk.getID().equals(sdkID))
                    return sdk;
            }
        }
        
        return null;
    }
    
    public void refresh() {
        synchronized (sdks) {
            // The list is cleared before scanning. A manifest that fails to load is logged and
            // skipped, so the list holds only SDKs that loaded.
            sdks.clear();
            try {
                for (File f : FileUtils.findFiles(IDEUtils.getSDKsInstallPath(), "sdk.manifest", true)) {
                    try {
                        // The manifest lives at <sdk root>/.metadata/sdk.manifest
                        sdks.add(ARTIKSDK.fromSDKRootDirectory(new Path(f.getAbsolutePath()).removeLastSegments(2)));
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            }
            catch (Exception e) {
                Logger.logError(
                    "An exception occurred while trying to locate installed toolchains: " + e.getLocalizedMessage());
            }
        }
    }
}
