/*
 * Callback run by USBDetectResponser when a matching board is detached.
 */
package com.samsung.artik.ide.tizenrt.utility;

public interface IUSBDetectCallback {
	public void detachedHandler();
}
