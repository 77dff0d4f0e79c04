/*
 * Example project metadata, plus pre-build configuration entries and a stack size kept as text.
 */
package com.samsung.artik.ide.core.sdk;

import java.util.Collection;

public interface ISDKExample extends ISDKProjectMetadata {
    public Collection<String> getPreBuildConfiguration();
    public String getStackSize();
}
