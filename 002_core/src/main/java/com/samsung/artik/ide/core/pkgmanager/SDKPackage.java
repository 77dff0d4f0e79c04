/*
 * Package from the manifest's sdks list. It installs under the IDE's SDK install directory, which
 * is also where SDKManager looks for sdk.manifest files.
 */
package com.samsung.artik.ide.core.pkgmanager;

import com.samsung.artik.ide.core.utils.IDEUtils;

import java.net.URI;

import org.eclipse.core.runtime.IPath;

public class SDKPackage extends Package {
    public SDKPackage(String label, String version, URI archiveURI, String installDir) {
        super(label, version, archiveURI, installDir);
    }
    
    @Override
    protected IPath getBaseInstallPath() {
        return IDEUtils.getSDKsInstallPath();
    }
}
