/*
 * Marks project metadata as a template, so templates and examples are kept in separate
 * collections.
 */
package com.samsung.artik.ide.core.sdk;

public interface ISDKTemplate extends ISDKProjectMetadata {
}
