/*
 * Polls the USB device tree once per second on its own thread, searching for devices whose
 * descriptor has vendor 0x0403 and product 0x6010. The search results are discarded by run. As a
 * UsbDeviceListener it only prints detach, error and data events to standard output.
 */
package com.samsung.artik.ide.tizenrt.utility;

import java.util.ArrayList;
import java.util.List;

import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbServices;
import javax.usb.event.UsbDeviceDataEvent;
import javax.usb.event.UsbDeviceErrorEvent;
import javax.usb.event.UsbDeviceEvent;
import javax.usb.event.UsbDeviceListener;

public class USBDetect implements Runnable, UsbDeviceListener {
	/*
	 * Set vendor ID, product ID
	 */
	private static final short VENDOR_ID = 0x0403;
	private static final short PRODUCT_ID = 0x6010;

	/**
	 * This is a depth-first search. A matching device is added without descending into it, and a
	 * non-matching hub is searched recursively. Null is returned only for a null hub, so the
	 * recursive call on a cast hub always yields a list.
	 */
	public static List<UsbDevice> findArtik053(UsbHub hub) {
		if (hub == null) {
			return null;
		}

		@SuppressWarnings("unchecked")
		List<UsbDevice> attachedDevices = hub.getAttachedUsbDevices();
		List<UsbDevice> list = new ArrayList<UsbDevice>();
		// The attached-device list is raw, so each element is type-checked before the cast.
		for (final Object element : attachedDevices) {
			if (element instanceof UsbDevice) {
				final UsbDevice device = (UsbDevice) element;
				UsbDeviceDescriptor desc = device.getUsbDeviceDescriptor();
				if (((desc.idVendor()) == VENDOR_ID)
						&& (desc.idProduct() == PRODUCT_ID)) {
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

	@Override
	public void usbDeviceDetached(UsbDeviceEvent event) {
		UsbDevice device = event.getUsbDevice();
		System.out.println("- usbDeviceDetached: " + device);
	}

	@Override
	public void errorEventOccurred(UsbDeviceErrorEvent event) {
		UsbDevice device = event.getUsbDevice();
		System.out.println(" - errorEventOccurred: " + device);
	}

	@Override
	public void dataEventOccurred(UsbDeviceDataEvent event) {
		UsbDevice device = event.getUsbDevice();
		System.out.println(" - dataEventOccurred: " + device);
	}

	@Override
	public void run() {
		UsbServices services;
		// Keep polling; errors are printed and polling resumes, until the thread is interrupted
		while (true) {
			try {
				while (true) {
					// The services and root hub are fetched again on every pass rather than
					// cached.
					services = UsbHostManager.getUsbServices();
					findArtik053(services.getRootUsbHub());
					Thread.sleep(1000);
				}

			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (UsbException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				// An interrupt during the sleep ends run and the thread. The USB and security
				// exceptions fall back to the outer loop, which restarts polling.
				return;
			}
		}
	}
}
