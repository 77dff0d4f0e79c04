/*
 * Builds the file-system paths, command-line options and status messages that the TizenRT flash
 * and debug launch code needs for a project. Paths come from three roots: the ARTIK SDK location
 * for OpenOCD scripts and boot binaries, the IDE install folder for the OpenOCD executable, and
 * the project location plus the active CDT build configuration name for the built head binary and
 * ELF. The OpenOCD config name and head binary name are read from PropertiesUtil properties. SDK
 * and toolchain lookups log any failure and fall back to an empty string, so a derived path then
 * holds only its relative part.
 */
package com.samsung.artik.ide.tizenrt.debug;

import com.samsung.artik.ide.build.BuildUtils;
import com.samsung.artik.ide.core.toolchain.IToolchain;
import com.samsung.artik.ide.core.utils.IDEUtils;
import com.samsung.artik.ide.core.utils.Logger;
import com.samsung.artik.ide.tizenrt.Messages;
import com.samsung.artik.ide.tizenrt.utility.EclipseUtils;
import com.samsung.artik.ide.tizenrt.utility.PersistentPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public class DebugUtil {

    /**
     * Wraps the script folder so a path containing spaces stays one OpenOCD argument.
     */
    private static final String SYM_QUOTES = "\""; //$NON-NLS-1$

    /**
     * The result has the shape -s "<sdk>/common/openocd" -f <cfg>, where <cfg> is the
     * openocd.config.name property, unquoted; with the SDK at /opt/sdk on Linux and a config named
     * board.cfg it reads -s "/opt/sdk/common/openocd" -f board.cfg.
     */
    public static String getOpenOCDConfigOptions(IProject project){
        StringBuilder options = new StringBuilder();
        options.append("-s").append(" ").append(SYM_QUOTES).append(getOpenOCDScriptPath(project)).append(SYM_QUOTES).append(" "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        options.append("-f").append(" ").append(getArtikCfg()); //$NON-NLS-1$ //$NON-NLS-2$
        return options.toString();
    }
    
    /**
     * The SDK part is a portable path with forward slashes, and pathJointer adds File.separator
     * before each segment; with SDK /opt/sdk on Linux this gives /opt/sdk/common/openocd, and if
     * the SDK lookup fails only /common/openocd remains.
     */
    public static String getOpenOCDScriptPath(IProject project){
        List<String> relativePath = new ArrayList<String>();
        relativePath.add("common"); //$NON-NLS-1$
        relativePath.add("openocd"); //$NON-NLS-1$
        
        StringBuilder scriptPath = new StringBuilder();
        scriptPath.append(getSDKPath(project)).append(pathJointer(relativePath));
        return scriptPath.toString();
    }
    
    public static String getOpenOCDCmdWithPath(IProject project){
        // Two segments are dropped from the IDE install path before tools/openocd/bin/openocd is
        // appended, so the executable must sit two levels above that path; the returned string
        // uses forward slashes on every platform.
        IPath openOCDexe = IDEUtils.getIDEInstallPath().removeLastSegments(2).append("tools/openocd/bin/openocd"); //$NON-NLS-1$
        if(EclipseUtils.isWindows()){
            // On Windows the .exe extension is added so the path names the actual executable file.
            openOCDexe = openOCDexe.addFileExtension("exe"); //$NON-NLS-1$
        }
        return openOCDexe.toPortableString();
    }
    
    public static String getOpenOCDPath(IProject project){
        return IDEUtils.getIDEInstallPath().removeLastSegments(2).append("tools/openocd/bin/").toPortableString(); //$NON-NLS-1$
    }
    
    /**
     * Ends with a trailing separator so callers can append a file name directly.
     */
    public static String getBootBinPath(IProject project){
        List<String> relativePath = new ArrayList<String>();
        relativePath.add("common"); //$NON-NLS-1$
        relativePath.add("boot_bin"); //$NON-NLS-1$
        
        StringBuilder bootBinPath = new StringBuilder(getSDKPath(project));
        bootBinPath.append(pathJointer(relativePath)).append(File.separator);
        return bootBinPath.toString();
    }
    
    public static String getActiveBuildMode(IProject project){
        // Reads the description without requesting a writable copy; the active configuration name
        // is used by getHeadBin and getElf as the subfolder that holds the built files.
        ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project, false);
        ICConfigurationDescription cfgDes = des.getActiveConfiguration();
        return cfgDes.getName();
    }
    
    public static boolean isHeadBinExisted(IProject project){
        File file;
        // Any exception while building the path, such as one from the build configuration lookup,
        // is logged and reported as a missing file.
        try{
            file = new File(getHeadBinWithPath(project));
        }catch (Exception e){
            Logger.logException(e);
            e.printStackTrace();
            return false;
        }
        return file.exists();
    }
    
    public static boolean isElfExisted(IProject project){
        File file;
        try{
            file = new File(getElfWithPath(project));
        }catch (Exception e){
            Logger.logException(e);
            e.printStackTrace();
            return false;
        }
        return file.exists();
    }
    
    public static String getHeadBinWithPath(IProject project){
        StringBuilder path = new StringBuilder();
        path.append(project.getLocation().toOSString()).append(File.separator);
        path.append(getHeadBin(project));
        return path.toString();
    }
    
    public static String getElfWithPath(IProject project){
        StringBuilder path = new StringBuilder();
        path.append(project.getLocation().toOSString()).append(File.separator);
        path.append(getElf(project));
        return path.toString();
    }
    
    /**
     * Relative to the project location: <active configuration>/<build.tinyara.head.name property>,
     * for example Debug/<head name>.
     */
    public static String getHeadBin(IProject project){
        StringBuilder sb = new StringBuilder();
        sb.append(getActiveBuildMode(project)).append(File.separator);
        sb.append(PropertiesUtil.getInstance().getProperty("build.tinyara.head.name")); //$NON-NLS-1$
        return sb.toString();
    }
    
    /**
     * The ELF is the file named after the project inside the active configuration folder, for
     * example Debug/myproj for a project named myproj.
     */
    public static String getElf(IProject project){
        StringBuilder sb = new StringBuilder();
        sb.append(getActiveBuildMode(project)).append(File.separator);
        sb.append(project.getName());
        return sb.toString();
    }
    
    /**
     * The value is stored per build mode and must parse as a decimal long, otherwise
     * Long.parseLong throws NumberFormatException; the launch shortcut compares it with
     * getBuildTime, so both must use the same unit.
     */
    public static long getFlashTime(IProject project){
        String time = PersistentPreferences.getCR4FlashTime(getActiveBuildMode(project), project);
        return Long.parseLong(time);
    }
    
    public static long getBuildTime(IProject project){
        File osBin = new File(getHeadBinWithPath(project));
        // File.lastModified returns 0 when the head binary does not exist, so a missing binary
        // looks older than any non-negative flash time.
        return osBin.lastModified();
    }

    public static String getGDBWithPath(IProject project) {
        // On an OS that is neither Windows nor Linux the name stays empty and the result is the
        // toolchain bin folder followed by a separator.
        String execute = ""; //$NON-NLS-1$
        if(EclipseUtils.isWindows()){
            execute = "arm-none-eabi-gdb.exe"; //$NON-NLS-1$
        }else if(EclipseUtils.isLinux()){
            execute = "arm-none-eabi-gdb"; //$NON-NLS-1$
        }
        
        StringBuilder binPath = new StringBuilder();
        binPath.append(getToolChainPath(project)).append(File.separator).append(execute);
        return binPath.toString();
    }
    
    /**
     * Each element is prefixed with File.separator, so ["common", "openocd"] becomes
     * /common/openocd on Linux and an empty list gives an empty string; the result is meant to
     * follow a root that has no trailing separator.
     */
    public static String pathJointer(List<String> pathList){
        StringBuilder sb = new StringBuilder();
        for (String path : pathList){
            sb.append(File.separator).append(path);
        }
        return sb.toString();
    }
    
    public static String getArtikCfg(){
        return PropertiesUtil.getInstance().getProperty("openocd.config.name"); //$NON-NLS-1$
    }
    
    /**
     * Uses the relative ELF path, e.g. Debug/myproj, followed by a space and the localized
     * not-exist message.
     */
    public static String getElfNotFoundMsg(IProject project){
        StringBuilder sb = new StringBuilder();
        sb.append(getElf(project)).append(" ");
        sb.append(Messages.DebugMSG_bin_not_exist);
        return sb.toString();
    }
    
    public static String getHeadBinNotFoundMsg(IProject project){
        StringBuilder sb = new StringBuilder();
        sb.append(getHeadBin(project)).append(" ");
        sb.append(Messages.DebugMSG_bin_not_exist);
        return sb.toString();
    }

    /**
     * Failures are logged and turned into an empty string, so callers never see the exception.
     */
    private static String getSDKPath(IProject project) {
        try{
            return BuildUtils.getARTIKSDK(project).getPath().toPortableString();
        }catch(Exception e){
            Logger.logException(e);
            e.printStackTrace();
            return ""; //$NON-NLS-1$
        }
    }
    
    /**
     * Appends bin to the toolchain root; on failure it returns an empty string, and getGDBWithPath
     * then yields a path that starts with a separator.
     */
    private static String getToolChainPath(IProject project) {
        try{
            IToolchain toolchain = BuildUtils.getARTIKToolchain(project);
            String portableString = toolchain.getPath().toPortableString();
            StringBuilder sb = new StringBuilder();
            sb.append(portableString).append(File.separator).append("bin"); //$NON-NLS-1$
            return sb.toString();
        }catch(Exception e){
            Logger.logException(e);
            e.printStackTrace();
            return ""; //$NON-NLS-1$
        }
    }

}
