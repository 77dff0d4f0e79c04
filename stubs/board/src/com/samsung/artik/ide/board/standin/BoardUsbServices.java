// Stand-in for the board: javax.usb services whose root hub has the board (FTDI JTAG, vendor 0x0403, product
// 0x6010) attached, or detached. The state is read every half second from the file named by the system property
// board.state ("attached" or "detached"; no property or no file: attached). When it turns to detached, the board's
// UsbDeviceListeners get usbDeviceDetached; when it turns back, a new board device is attached.
// Only what the board detection and UsbHostManager call is served; any other javax.usb call throws.
package com.samsung.artik.ide.board.standin;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbHub;
import javax.usb.UsbServices;
import javax.usb.Version;
import javax.usb.event.UsbDeviceEvent;
import javax.usb.event.UsbDeviceListener;
import javax.usb.event.UsbServicesListener;

public class BoardUsbServices implements UsbServices {
	public static final String STATE_PROPERTY = "board.state";
	private static final short VENDOR_ID = (short) 0x0403;
	private static final short PRODUCT_ID = (short) 0x6010;

	/** The attached board, null while detached. */
	private volatile UsbDevice board;
	private List<UsbDeviceListener> boardListeners;
	private final UsbHub rootHub = (UsbHub) proxy(UsbHub.class, "root hub (stand-in)", (p, m, a) -> {
		switch (m.getName()) {
		case "getAttachedUsbDevices":
			UsbDevice device = board;
			return device == null ? Collections.emptyList() : Collections.singletonList(device);
		default:
			throw unsupported(m);
		}
	});

	public BoardUsbServices() {
		poll();
		new Timer("board stand-in", true).schedule(new TimerTask() {
			@Override
			public void run() {
				poll();
			}
		}, 500, 500);
	}

	/** Follows the state file; runs in the constructor, then in the timer thread only. */
	private void poll() {
		boolean attached = isAttached();
		if (attached && board == null) {
			List<UsbDeviceListener> listeners = new CopyOnWriteArrayList<>();
			UsbDeviceDescriptor descriptor = (UsbDeviceDescriptor) proxy(UsbDeviceDescriptor.class,
					"board descriptor (stand-in)", (p, m, a) -> {
						switch (m.getName()) {
						case "idVendor":
							return VENDOR_ID;
						case "idProduct":
							return PRODUCT_ID;
						default:
							throw unsupported(m);
						}
					});
			boardListeners = listeners;
			board = (UsbDevice) proxy(UsbDevice.class, "board 0403:6010 (stand-in)", (p, m, a) -> {
				switch (m.getName()) {
				case "getUsbDeviceDescriptor":
					return descriptor;
				case "addUsbDeviceListener":
					listeners.add((UsbDeviceListener) a[0]);
					return null;
				case "removeUsbDeviceListener":
					listeners.remove(a[0]);
					return null;
				default:
					throw unsupported(m);
				}
			});
		} else if (!attached && board != null) {
			UsbDeviceEvent event = new UsbDeviceEvent(board);
			board = null;
			for (UsbDeviceListener listener : boardListeners) {
				listener.usbDeviceDetached(event);
			}
		}
	}

	private static boolean isAttached() {
		String path = System.getProperty(STATE_PROPERTY);
		try {
			return path == null || !Files.readString(Paths.get(path)).trim().equals("detached");
		} catch (IOException e) {
			return true;
		}
	}

	/** A javax.usb object whose calls go to calls, with identity equals/hashCode and the given toString. */
	private static Object proxy(Class<?> type, String name, InvocationHandler calls) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			switch (m.getName()) {
			case "toString":
				return name;
			case "hashCode":
				return System.identityHashCode(p);
			case "equals":
				return p == a[0];
			default:
				return calls.invoke(p, m, a);
			}
		});
	}

	private static UnsupportedOperationException unsupported(Method m) {
		return new UnsupportedOperationException(m.getName() + " is not served by the board stand-in");
	}

	@Override
	public UsbHub getRootUsbHub() {
		return rootHub;
	}

	@Override
	public void addUsbServicesListener(UsbServicesListener listener) {
		throw new UnsupportedOperationException("addUsbServicesListener is not served by the board stand-in");
	}

	@Override
	public void removeUsbServicesListener(UsbServicesListener listener) {
		throw new UnsupportedOperationException("removeUsbServicesListener is not served by the board stand-in");
	}

	@Override
	public String getApiVersion() {
		return Version.getApiVersion();
	}

	@Override
	public String getImpVersion() {
		return "1.0.0";
	}

	@Override
	public String getImpDescription() {
		return "Stand-in for the board";
	}
}
