/*
 * Metadata shared by SDK templates and examples: the directory holding the project, its label and
 * description, its build settings and the files to open.
 */
package com.samsung.artik.ide.core.sdk;

import java.util.Collection;

import org.eclipse.core.runtime.IPath;

public interface ISDKProjectMetadata {
    public IPath getPath();
    
    public String getLabel();
    public String getDescription();

    public Collection<String> getIncludePaths();
    public Collection<String> getLibraryPaths();
    public Collection<String> getLibraries();
    public Collection<String> getFilesToOpen();
}
