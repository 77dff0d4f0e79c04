/*
 * Runs or debugs a TizenRT project on a USB-connected board when launched from a selection. launch
 * records the mode and selected project, stops with a dialog when no board is detected or the
 * system was never flashed for the active build mode, and reflashes the OS only when the head
 * binary on disk is newer than the recorded flash time. In run mode a board reset replaces
 * flashing when nothing changed; in debug mode a GNU ARM OpenOCD launch configuration is found or
 * created for the project and started. The USB listener is attached only around flashing, and a
 * detach during that window is reported through detachedHandler on the UI thread.
 */
package com.samsung.artik.ide.tizenrt.debug;

import com.samsung.artik.ide.core.utils.Logger;
import com.samsung.artik.ide.tizenrt.Messages;
import com.samsung.artik.ide.tizenrt.flash.FlashService;
import com.samsung.artik.ide.tizenrt.utility.EclipseUtils;
import com.samsung.artik.ide.tizenrt.utility.IUSBDetectCallback;
import com.samsung.artik.ide.tizenrt.utility.LaunchMode;
import com.samsung.artik.ide.tizenrt.utility.PersistentPreferences;
import com.samsung.artik.ide.tizenrt.utility.USBDetectService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * One instance may serve several launches; project and mode are overwritten by every launch call
 * and read by the private helpers.
 */
public class TizenRTLaunchShortcut implements ILaunchShortcut, IUSBDetectCallback {
	
	private IProject project;
	private String mode;
	private static final String SYM_QUOTES = "\""; //$NON-NLS-1$
	/**
	 * Created lazily by getUsbService and kept for the life of this shortcut, with this object as
	 * its detach callback.
	 */
	private USBDetectService usbService;

	@Override
	public void launch(ISelection selection, String mode) {
	    // Only structured selections proceed, but the project itself is taken from EclipseUtils in
	    // init rather than from the selection's contents.
	    if (!(selection instanceof IStructuredSelection))
	        return;
	    
	    // Must run first, since every later helper reads project and mode from the fields it sets.
	    init(mode);
	    
	    try {
	        if(!getUsbService().isBoardConnected()){
	            MessageDialog.openWarning(getShell(), Messages.Flash_operation, Messages.FlashMSG_board_no_found);
	            return;
	        }
	        
            // The flag is checked per build mode, so after switching the active configuration the
            // system must be flashed once for that configuration before any run or debug.
            if(!PersistentPreferences.isSystemFlashed(DebugUtil.getActiveBuildMode(getProject()), getProject())){
                MessageDialog.openInformation(getShell(), (isDebugMode() ? Messages.DebugMSG_title_launcher : Messages.RunMSG_title_launcher), Messages.DebugMSG_not_flash);
                return;
            }

            FlashService service = new FlashService(getProject());

            if(isDebugMode()){
                // In debug mode the debug launch below follows whether flashing ran, was skipped,
                // or returned early because the head binary is missing.
                if (isNeedFlashOS()){
                    handleFlashOS(mode, service);
                }
                handleDebugLaunch(mode);

            } else {
                if (isNeedFlashOS()){
                    handleFlashOS(mode, service);
                } else {
                    // When the flashed image is current, run mode only asks FlashService to reset
                    // the board instead of writing it again.
                    service.resetOnly();
                }
            }
            
        } catch (IOException e) {
            Logger.logException(e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            Logger.logException(e);
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Logger.logException(e);
            e.printStackTrace();
        }
	}

    private void handleFlashOS(String mode, FlashService service) throws IOException, InvocationTargetException, InterruptedException {
        // Flashing is refused with an information dialog, titled for the current mode, when the
        // head binary is missing.
        if(!DebugUtil.isHeadBinExisted(getProject())){
            MessageDialog.openInformation(getShell(), (isDebugMode() ? Messages.DebugMSG_title_launcher : Messages.RunMSG_title_launcher), DebugUtil.getHeadBinNotFoundMsg(getProject()));
            return;
        }
        // The listener is registered only for the duration of flashOS and removed in finally, so
        // detach callbacks can fire only while flashing and the listener never stays attached
        // after an exception.
        getUsbService().addListener();
        try {
            service.flashOS(getShell(), mode);
        } finally {
            getUsbService().removeListener();
        }
    }

    private boolean isDebugMode() {
        // Compares with the name of LaunchMode.DEBUG; any other mode string takes the run path.
        return mode.equals(LaunchMode.DEBUG.getName());
    }

	@Override
	public void launch(IEditorPart editor, String mode) {
	}
	
	/**
	 * Example: a flash recorded at 1000 and a head binary modified at 2000 means reflash, while
	 * equal times mean no reflash; a missing head binary gives build time 0, so no reflash is
	 * requested.
	 */
	private boolean isNeedFlashOS(){
	    long flashTime = DebugUtil.getFlashTime(getProject());
	    long buildTime = DebugUtil.getBuildTime(getProject());
	    return (flashTime < buildTime);
	}
	
	/**
	 * Order matters: a null project and a missing ELF are reported before any configuration is
	 * looked up or written.
	 */
	private void handleDebugLaunch(String mode) {
        try {
            ILaunchConfigurationType configType = getCLaunchConfigType();
            
            IProject tizenrtProject = getProject();
            if(null == tizenrtProject){
                MessageDialog.openError(getShell(), Messages.DebugMSG_title_launcher, Messages.DebugMSG_invalid);
                return;
            }
            
            if(!DebugUtil.isElfExisted(tizenrtProject)){
                MessageDialog.openError(getShell(), Messages.DebugMSG_title_launcher, DebugUtil.getElfNotFoundMsg(tizenrtProject));
                return;
            }

            ILaunchConfiguration config = findDebugConfiguration(configType, tizenrtProject);
            DebugUITools.launch(config, mode);
        } catch (CoreException exception) {
            // Any CoreException from reading, creating, saving or launching the configuration ends
            // in one generic error dialog.
            MessageDialog.openError(getShell(), Messages.DebugMSG_title_launcher, Messages.DebugMSG_get_exception);
        }
    }

    /**
     * Reuses a saved configuration but rewrites both ELF path attributes each time, because the
     * ELF path includes the active build configuration folder and changes with it; all other
     * attributes keep what was last saved.
     */
    private ILaunchConfiguration findDebugConfiguration(ILaunchConfigurationType configType, IProject project) throws CoreException {
        ILaunchConfiguration config = getExistedConfiguration(configType, project);
        if (config == null) {
            config = createDefaultConfiguration(configType, project);
        } else {
            ILaunchConfigurationWorkingCopy workingCopy = config.getWorkingCopy();
            // The GDB client receives the ELF path in quotes so a path with spaces stays one
            // option.
            workingCopy.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.gdbClientOtherOptions", getElfWithQuotePath(project)); //$NON-NLS-1$
            workingCopy.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", DebugUtil.getElfWithPath(project)); //$NON-NLS-1$
            // doSave persists the edit and returns the stored configuration, which is the one
            // launched.
            config = workingCopy.doSave();
        }
        return config;
    }

    private String getElfWithQuotePath(IProject project) {
        StringBuilder sb = new StringBuilder();
        sb.append(SYM_QUOTES).append(DebugUtil.getElfWithPath(project)).append(SYM_QUOTES);
        return sb.toString();
    }

    /**
     * Returns the first configuration of this type whose project attribute equals the project
     * name, or null when none matches; later matches are ignored.
     */
    private ILaunchConfiguration getExistedConfiguration(ILaunchConfigurationType configType, IProject project) throws CoreException {
        ILaunchConfiguration[] configArray = getLaunchManager().getLaunchConfigurations(configType);
        for (ILaunchConfiguration iterConfig  : configArray) {
            String projectName = getConfigAttr(iterConfig, "org.eclipse.cdt.launch.PROJECT_ATTR"); //$NON-NLS-1$
            if (projectName != null && projectName.equals(project.getName())) {
                return iterConfig;
            }
        }
        return null;
    }

    private ILaunchConfiguration createDefaultConfiguration(ILaunchConfigurationType configType, IProject project) throws CoreException {
        
        // generateLaunchConfigurationName returns a name unique among existing configurations,
        // built from the project name, a space and the debug.launch.name.postfix property.
        ILaunchConfigurationWorkingCopy wc = configType.newInstance( null, getLaunchManager().generateLaunchConfigurationName(project.getName() + " " + PropertiesUtil.getInstance().getProperty("debug.launch.name.postfix"))); //$NON-NLS-1$ //$NON-NLS-2$

        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.doContinue", true); //$NON-NLS-1$
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.doDebugInRam", true); //$NON-NLS-1$
        // Reset sequence: the first reset, of type init, is off, and the second reset, of type
        // halt, is on.
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.doFirstReset", false); //$NON-NLS-1$
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.doGdbServerAllocateConsole", true); //$NON-NLS-1$
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.doGdbServerAllocateTelnetConsole", false); //$NON-NLS-1$
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.doSecondReset", true); //$NON-NLS-1$
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.doStartGdbServer", true); //$NON-NLS-1$
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.enableSemihosting", false); //$NON-NLS-1$
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.firstResetType", "init"); //$NON-NLS-1$ //$NON-NLS-2$
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.gdbClientOtherCommands", "set mem inaccessible-by-default off"); //$NON-NLS-1$ //$NON-NLS-2$
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.gdbClientOtherOptions", getElfWithQuotePath(project)); //$NON-NLS-1$
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.gdbServerConnectionAddress", ""); //$NON-NLS-1$ //$NON-NLS-2$
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.gdbServerExecutable", DebugUtil.getOpenOCDCmdWithPath(getProject())); //$NON-NLS-1$
        // Integer.parseInt throws NumberFormatException if the gdb.server.port property is missing
        // or not a number.
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.gdbServerGdbPortNumber", Integer.parseInt(PropertiesUtil.getInstance().getProperty("gdb.server.port"))); //$NON-NLS-1$ //$NON-NLS-2$
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.gdbServerLog", ""); //$NON-NLS-1$ //$NON-NLS-2$
        // The OpenOCD server gets the quoted -s script folder and the -f board config from
        // DebugUtil.getOpenOCDConfigOptions.
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.gdbServerOther", DebugUtil.getOpenOCDConfigOptions(getProject()));  //$NON-NLS-1$
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.gdbServerTelnetPortNumber", Integer.parseInt(PropertiesUtil.getInstance().getProperty("gdb.telnet.port"))); //$NON-NLS-1$ //$NON-NLS-2$
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.otherInitCommands", ""); //$NON-NLS-1$ //$NON-NLS-2$
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.otherRunCommands", "monitor cortex_r4 maskisr on"); //$NON-NLS-1$ //$NON-NLS-2$
        wc.setAttribute("ilg.gnuarmeclipse.debug.gdbjtag.openocd.secondResetType", "halt"); //$NON-NLS-1$ //$NON-NLS-2$
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.imageFileName", ""); //$NON-NLS-1$ //$NON-NLS-2$
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.imageOffset", ""); //$NON-NLS-1$ //$NON-NLS-2$
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.ipAddress", "localhost"); //$NON-NLS-1$ //$NON-NLS-2$
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.jtagDevice", "GNU ARM OpenOCD"); //$NON-NLS-1$ //$NON-NLS-2$
        // Image and symbol loading by the launch are turned off; the ELF still reaches GDB through
        // the quoted client option set above.
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadImage", false); //$NON-NLS-1$
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadSymbols", false); //$NON-NLS-1$
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.pcRegister", ""); //$NON-NLS-1$ //$NON-NLS-2$
        // Reads the same property as the server port above, so the GDB client connects on
        // localhost to the port the OpenOCD server is given.
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.portNumber", Integer.parseInt(PropertiesUtil.getInstance().getProperty("gdb.server.port"))); //$NON-NLS-1$ //$NON-NLS-2$
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.setPcRegister", false); //$NON-NLS-1$
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.setResume", false); //$NON-NLS-1$
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.setStopAt", true); //$NON-NLS-1$
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.stopAt", "main"); //$NON-NLS-1$ //$NON-NLS-2$
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.symbolsFileName", ""); //$NON-NLS-1$ //$NON-NLS-2$
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.symbolsOffset", ""); //$NON-NLS-1$ //$NON-NLS-2$
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.useFileForImage", false); //$NON-NLS-1$
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.useFileForSymbols", false); //$NON-NLS-1$
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.useProjBinaryForImage", true); //$NON-NLS-1$
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.useProjBinaryForSymbols", true); //$NON-NLS-1$
        wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.useRemoteTarget", true); //$NON-NLS-1$
        wc.setAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", DebugUtil.getGDBWithPath(getProject())); //$NON-NLS-1$
        wc.setAttribute("org.eclipse.cdt.dsf.gdb.UPDATE_THREADLIST_ON_SUSPEND", false); //$NON-NLS-1$
        wc.setAttribute("org.eclipse.cdt.launch.ATTR_BUILD_BEFORE_LAUNCH_ATTR", 0); //$NON-NLS-1$
        wc.setAttribute("org.eclipse.cdt.launch.COREFILE_PATH", ""); //$NON-NLS-1$ //$NON-NLS-2$
        wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", DebugUtil.getElfWithPath(project)); //$NON-NLS-1$
        // getExistedConfiguration matches on this attribute later, so it must equal
        // project.getName() for the configuration to be reused.
        wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", project.getName()); //$NON-NLS-1$
        wc.setAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_AUTO_ATTR", false); //$NON-NLS-1$
        wc.setAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", ""); //$NON-NLS-1$ //$NON-NLS-2$
        
        // Maps the configuration to the project resource in the launch framework before it is
        // saved.
        wc.setMappedResources(new IResource[] { project });
        return wc.doSave();
    }
    
    private String getConfigAttr(ILaunchConfiguration iterConfig, String key) throws CoreException {
        // A null default makes a missing attribute come back as null, which the caller checks
        // before comparing.
        return iterConfig.getAttribute(key, (String) null);
    }

    private Shell getShell() {
	    // getActiveWorkbenchWindow returns null when there is no active window, for example off
	    // the UI thread; the dialogs then get a null parent shell.
	    IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	    if (w != null) {
	        return w.getShell();
	    }
	    return null;
	}
    
    private ILaunchConfigurationType getCLaunchConfigType() {
        return getLaunchManager().getLaunchConfigurationType("ilg.gnuarmeclipse.debug.gdbjtag.openocd.launchConfigurationType"); //$NON-NLS-1$
    }

    private ILaunchManager getLaunchManager() {
        return DebugPlugin.getDefault().getLaunchManager();
    }

	@Override
	public void detachedHandler() {
	    // The USB service may invoke this from a non-UI thread; syncExec runs the dialog on the
	    // display thread and blocks the caller until the dialog is closed.
	    Display.getDefault().syncExec(new Runnable() {
	        @Override
            public void run() {
	            MessageDialog.openError(getShell(), isDebugMode() ? Messages.DebugMSG_title_launcher : Messages.RunMSG_title_launcher, Messages.FlashMSG_board_detached);
            }
	    });
	}
	
	private IProject getProject() {
	    return project;
    }
	
	private USBDetectService getUsbService(){
	    // Created on first use so that a shortcut that never launches does not create a USB
	    // service.
	    if(usbService == null){
	        usbService = new USBDetectService(this);
	    }
	    return usbService;
	}
	
	private void init(String mode){
	    this.mode = mode;
	    // Replaced on every launch; handleDebugLaunch checks the result for null before building
	    // any configuration.
	    this.project = EclipseUtils.getSelectedProjectAdvanced();
	}
}
