/*
 * Finds connected boards with vendor 0x0403 and product 0x6010 and attaches one shared
 * USBDetectResponser to them, so the callback fires when a board is unplugged. isBoardConnected
 * scans the USB tree and caches the matches in deviceList. addListener and removeListener act only
 * on that cached list, so isBoardConnected must be called first or they do nothing.
 */
package com.samsung.artik.ide.tizenrt.utility;

import com.samsung.artik.ide.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbServices;

public class USBDetectService {
	private List<UsbDevice> deviceList = null;
	private USBDetectResponser responser = null;

	public USBDetectService(IUSBDetectCallback callback) {
		responser = new USBDetectResponser(callback);
	}

	public boolean isBoardConnected() {
		// Each call replaces the cached list. Listeners added to devices in the previous list are
		// not removed by a later removeListener.
		deviceList = findArtik053();
		if (deviceList == null || deviceList.isEmpty()) {
			return false;
		}
		return true;

	}

	public void addListener() {
		if (deviceList != null) {
			for (UsbDevice device : deviceList) {
				device.addUsbDeviceListener(responser);
			}
		}

		try {
			// Pauses 500 ms after registering. An interrupt is printed and swallowed, which clears
			// the thread's interrupt flag.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void removeListener() {
		if (deviceList != null) {
			for (UsbDevice device : deviceList) {
				device.removeUsbDeviceListener(responser);
			}
		}

	}

	/**
	 * Returns null when the USB services cannot be obtained, after logging and printing the
	 * exception. It returns an empty list when nothing matches.
	 */
	private List<UsbDevice> findArtik053() {
		UsbServices services;
		List<UsbDevice> list = null;
		try {
			services = UsbHostManager.getUsbServices();
			list = findArtik053(services.getRootUsbHub());
		} catch (SecurityException e) {
			Logger.logException(e);
			e.printStackTrace();
		} catch (UsbException e) {
			Logger.logException(e);
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Same depth-first search as in USBDetect. Matching devices are collected without descending
	 * into them, non-matching hubs are searched, and null is returned only for a null hub.
	 */
	private List<UsbDevice> findArtik053(UsbHub hub) {
		if (hub == null) {
			return null;
		}

		@SuppressWarnings("unchecked")
		List<UsbDevice> attachedDevices = hub.getAttachedUsbDevices();
		List<UsbDevice> list = new ArrayList<UsbDevice>();
		for (final Object element : attachedDevices) {
			if (element instanceof UsbDevice) {
				final UsbDevice device = (UsbDevice) element;
				UsbDeviceDescriptor desc = device.getUsbDeviceDescriptor();
				if (((desc.idVendor()) == USBDetectResponser.VENDOR_ID)
						&& (desc.idProduct() == USBDetectResponser.PRODUCT_ID)) {
					list.add(device);
				} else if (device.isUsbHub()) {
					for (UsbDevice d : findArtik053((UsbHub) device)) {
						list.add(d);
					}
				}
			}
		}
		return list;
	}

}
