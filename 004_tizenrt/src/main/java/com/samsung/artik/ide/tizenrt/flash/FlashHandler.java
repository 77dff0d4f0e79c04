/*
 * Flashes the selected project's images onto a connected board from an Eclipse command. The
 * execute method runs several checks in order: a project is selected, the user confirms, the board
 * is connected, and the head binary exists. It then hands the work to FlashService.flashAll. While
 * that call runs, this handler is registered as the USB listener, so a board detach triggers
 * detachedHandler. The shell and the USB service are created on first use and reused.
 */
package com.samsung.artik.ide.tizenrt.flash;

import com.samsung.artik.ide.core.utils.Logger;
import com.samsung.artik.ide.tizenrt.Messages;
import com.samsung.artik.ide.tizenrt.debug.DebugUtil;
import com.samsung.artik.ide.tizenrt.utility.EclipseUtils;
import com.samsung.artik.ide.tizenrt.utility.IUSBDetectCallback;
import com.samsung.artik.ide.tizenrt.utility.USBDetectService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Command Handler class for "flash".
 * <p/>
 */
public class FlashHandler extends AbstractHandler implements IUSBDetectCallback {
	private Shell shell;
	private USBDetectService usbService;

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IProject project = EclipseUtils.getSelectedProjectAdvanced();
		if (project == null) {
			MessageDialog.openWarning(getShell(), Messages.Flash_operation, Messages.FlashMSG_no_focus);
			return null;
		}
		// Only a confirmed dialog continues; answering no falls through and returns null without
		// flashing.
		if (MessageDialog.openQuestion(getShell(), Messages.Flash_operation, Messages.FlashMSG_tips_message)) {
			if (!getUsbService().isBoardConnected()) {
				MessageDialog.openWarning(//
						getShell(), Messages.Flash_operation, Messages.FlashMSG_board_no_found);
				return null;
			}
			
			if (DebugUtil.isHeadBinExisted(project)) {
				FlashService service = new FlashService(project);
				try {
					// The listener is active only around flashAll, and the finally block removes
					// it even when flashing throws.
					getUsbService().addListener();
					service.flashAll(getShell());
				} catch (IOException e) {
					Logger.logException(e);
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					Logger.logException(e);
					e.printStackTrace();
				} catch (InterruptedException e) {
					Logger.logException(e);
					e.printStackTrace();
				} finally {
					getUsbService().removeListener();
				}
			} else {
				MessageDialog.openInformation(getShell(), //
						Messages.Flash_operation, //
						DebugUtil.getHeadBinNotFoundMsg(project));
			}
		}
		return null;
	}

	@Override
	public void detachedHandler() {
		// syncExec shows the error on the display thread and blocks the caller until the dialog
		// closes.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(getShell(), Messages.Flash_operation, Messages.FlashMSG_board_detached);
			}
		});
	}
	
	private Shell getShell() {
		// The first active window's shell is cached and later calls reuse it.
		if (shell == null) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			shell = window.getShell();
		}
		return shell;
	}
	
	private USBDetectService getUsbService() {
		if (usbService == null) {
			// This handler is the callback, and one instance serves isBoardConnected, addListener
			// and removeListener.
			usbService = new USBDetectService(this);
		}
		return usbService;
	}
}
