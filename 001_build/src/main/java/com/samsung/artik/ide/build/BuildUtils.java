/*
 * Resolves the ARTIK toolchain and SDK that a CDT tool chain or a project refers to. Each lookup
 * reads an ID string from a tool chain option and asks the matching singleton manager for it. An
 * unknown ID raises a plain Exception that names the ID. The project overloads first take the tool
 * chain of the project's active build configuration, then delegate to the tool chain overloads, so
 * both paths follow the same ID rules.
 */
package com.samsung.artik.ide.build;

import com.samsung.artik.ide.core.sdk.ISDK;
import com.samsung.artik.ide.core.sdk.SDKManager;
import com.samsung.artik.ide.core.toolchain.IToolchain;
import com.samsung.artik.ide.core.toolchain.ToolchainManager;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;

public class BuildUtils implements IBuildConstants {

    /**
     * The command line generator calls this. It throws when the configured ID does not resolve to
     * a registered toolchain.
     */
    public static String getToolchainPrefix(IToolChain toolchain) throws Exception {
        return getARTIKToolchain(toolchain).getToolPrefix();
    }
    
    public static String getToolchainPath(IToolChain toolchain) throws Exception {
        // Appends bin to the toolchain root and converts the path to the platform's separators, so
        // a root of /opt/tc gives /opt/tc/bin on Unix.
        return getARTIKToolchain(toolchain).getPath().append("bin").toOSString();
    }
    
    /**
     * Only checks that the option holds a non-empty ID string. It does not check that a toolchain
     * with that ID is registered.
     */
    public static boolean isToolchainIDSet(IToolChain toolchain) {
    	 IOption option = toolchain.getOptionBySuperClassId(TOOLCHAIN_OPTION_ID);
         String id = (String) option.getValue();
    	return !id.isEmpty();
    }
    
    public static IToolchain getARTIKToolchain(IProject project) throws Exception {
        IConfiguration config = getActiveConfigForProject(project); 
        IToolChain toolchain = config.getToolChain();
        return getARTIKToolchain(toolchain);
    }

    public static IToolchain getARTIKToolchain(IToolChain toolchain) throws Exception {
        IOption option = toolchain.getOptionBySuperClassId(TOOLCHAIN_OPTION_ID);
        String id = (String) option.getValue();

        // A null result means no registered toolchain matches. It becomes an exception, so callers
        // never receive null.
        IToolchain artikToolchain = ToolchainManager.INSTANCE().getToolchainByID(id);
        if (artikToolchain != null) {
            return artikToolchain;
        } else {
            throw new Exception("Unable to locate toolchain with ID: " + id);
        }
    }
    
    public static ISDK getARTIKSDK(IProject project) throws Exception {
        IConfiguration config = getActiveConfigForProject(project); 
        IToolChain toolchain = config.getToolChain();
        return getARTIKSDK(toolchain);
    }

    public static ISDK getARTIKSDK(IToolChain toolchain) throws Exception {
        IOption option = toolchain.getOptionBySuperClassId(SDK_OPTION_ID);
        String id = (String) option.getValue();

        // As with toolchains, an unmatched ID is reported as an exception rather than returned as
        // null.
        ISDK artikSDK = SDKManager.INSTANCE().getSDKByID(id);
        if (artikSDK != null) {
            return artikSDK;
        } else {
            throw new Exception("Unable to locate SDK with ID: " + id);
        }
    }

    /**
     * Uses the ID of the active configuration in the CDT project description to pick the managed
     * build configuration with that same ID.
     */
    private static IConfiguration getActiveConfigForProject(IProject project) {
        ICProjectDescription projDesc = CoreModel.getDefault().getProjectDescription(project);
        IConfiguration config = ManagedBuildManager.getBuildInfo(project)
                                                   .getManagedProject()
                                                   .getConfiguration(projDesc.getActiveConfiguration().getId());
        return config;
    }
}
