/*
 * Listens on individual USB devices and reacts to the detach of a device with vendor 0x0403 and
 * product 0x6010. It unregisters itself from that device and then calls the supplied callback.
 * Error and data events are only printed to standard output.
 */
package com.samsung.artik.ide.tizenrt.utility;

import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.event.UsbDeviceDataEvent;
import javax.usb.event.UsbDeviceErrorEvent;
import javax.usb.event.UsbDeviceEvent;

import org.usb4java.javax.adapter.UsbDeviceAdapter;

public class USBDetectResponser extends UsbDeviceAdapter {
	/*
	 * Set vendor ID, product ID
	 */

	public static final short VENDOR_ID = 0x0403;
	public static final short PRODUCT_ID = 0x6010;
	/**
	 * Set once by the constructor; a null callback would throw when a matching device detaches.
	 */
	private IUSBDetectCallback callback;

	public USBDetectResponser(IUSBDetectCallback cb) {
		callback = cb;
	}

	@Override
	public void usbDeviceDetached(UsbDeviceEvent event) {
		UsbDevice device = event.getUsbDevice();
		UsbDeviceDescriptor desc = device.getUsbDeviceDescriptor();
		if (((desc.idVendor()) == VENDOR_ID)
				&& (desc.idProduct() == PRODUCT_ID)) {
			// The listener is removed from the device before the callback runs, so a repeated
			// detach event for that device will not reach it again.
			device.removeUsbDeviceListener(this);
			callback.detachedHandler();
		}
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
}
