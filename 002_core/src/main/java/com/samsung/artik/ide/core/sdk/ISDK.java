/*
 * Describes an installed SDK: its root path, identity, supported toolchain ID and sysroot, the
 * build settings it contributes (library paths, libraries, C and C++ include paths), and its
 * project templates and examples.
 */
package com.samsung.artik.ide.core.sdk;

import java.util.Collection;

import org.eclipse.core.runtime.IPath;

public interface ISDK {
    public IPath getPath();
    public String getID();
    public String getType();
    public String getLabel();
    public String getVersion();
    public String getSupportedToolchainID();
    public String getSysroot();
    
    public Collection<String> getLibraryPaths();
    public Collection<String> getLibraries();
    public Collection<String> getCIncludePaths();
    public Collection<String> getCPPIncludePaths();
    
    public Collection<ISDKTemplate> getTemplates();
    public Collection<ISDKExample> getExamples();
}
