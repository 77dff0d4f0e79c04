/*
 * Describes an installable package: its display label, its version, the archive it downloads from
 * and the local directory it installs into.
 */
package com.samsung.artik.ide.core.pkgmanager;

import java.net.URI;

import org.eclipse.core.runtime.IPath;

public interface IPackage {
    public String label();
    public String version();
    public URI archiveURI();
    
    public IPath localInstallPath();
}
