/*
 * Base package that holds the values read for each manifest entry and works out where the package
 * installs. Subclasses supply only the root directory. The install path is built as
 * root/installDir/version, computed on first request and then reused.
 */
package com.samsung.artik.ide.core.pkgmanager;

import java.net.URI;

import org.eclipse.core.runtime.IPath;

public abstract class Package implements IPackage {
    private String label;
    private String version;
    private URI archiveURI;
    private String installDir;
    private IPath localInstallPath;
    
    public Package(String label, String version, URI archiveURI, String installDir) {
        this.label = label;
        this.version = version;
        this.archiveURI = archiveURI;
        this.installDir = installDir;
    }
    
    public String label() {
        return label;
    }
    
    public String version() {
        return version;
    }
    
    public URI archiveURI() {
        return archiveURI;
    }
    
    /**
     * Example: root /opt/sdks, installDir foo and version 1.2 give /opt/sdks/foo/1.2. The result
     * is cached, so a later change in the root is not picked up.
     */
    public IPath localInstallPath() {
        if (localInstallPath == null) {
            localInstallPath = getBaseInstallPath().append(installDir).append(version);
        }
        
        return localInstallPath;
    }
    
    abstract protected IPath getBaseInstallPath();
}
