/*
 * Builds a new ARTIK C project from the wizard's choices in one pass. It resolves the SDK, the
 * toolchain and the example or template matching the chosen folder. It copies that folder's files
 * and adds the two base variables to each CDT configuration. It then writes the SDK and toolchain
 * ids, the list options and a sysroot flag into each managed-build configuration and saves it.
 * Last, it opens the example's files in editors on the UI thread. Each step reads what the one
 * before it wrote, so their order matters.
 */
package com.samsung.artik.ide.build;

import com.samsung.artik.ide.core.sdk.ISDK;
import com.samsung.artik.ide.core.sdk.ISDKProjectMetadata;
import com.samsung.artik.ide.core.sdk.SDKManager;
import com.samsung.artik.ide.core.sdk.SDKPathVariableResolver;
import com.samsung.artik.ide.core.toolchain.IToolchain;
import com.samsung.artik.ide.core.toolchain.ToolchainManager;
import com.samsung.artik.ide.core.utils.FileUtils;
import com.samsung.artik.ide.core.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.envvar.EnvironmentVariable;
import org.eclipse.cdt.core.envvar.IContributedEnvironment;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.templateengine.TemplateCore;
import org.eclipse.cdt.core.templateengine.process.ProcessArgument;
import org.eclipse.cdt.core.templateengine.process.ProcessFailureException;
import org.eclipse.cdt.core.templateengine.process.ProcessRunner;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Template process of every ARTIK project (argument projectName): applies the choices of ARTIKProjectWizardPage
 * (artikSDKID, artikToolchainID, artikProjectPath in the value store). It copies the chosen example's or
 * template's files into the project, defines ARTIK_SDK_BASE and ARTIK_TOOLCHAIN_BASE in every configuration,
 * sets the SDK and toolchain options and the SDK's and the example's build settings, and opens the example's
 * files to open.
 */
public class CreateARTIKProject extends ProcessRunner implements IBuildConstants {

    @Override
    public void process(TemplateCore template, ProcessArgument[] args, String processId, IProgressMonitor monitor)
            throws ProcessFailureException {
        Map<String, String> values = template.getValueStore();
        // The first process argument is the project name; the project itself is made by the
        // template before this process runs.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(args[0].getSimpleValue());
        ISDK sdk = SDKManager.INSTANCE().getSDKByID(values.get("artikSDKID"));
        IToolchain toolchain = ToolchainManager.INSTANCE().getToolchainByID(values.get("artikToolchainID"));
        // Folder of the chosen example or template, matched below against each candidate's path by
        // IPath equality.
        IPath projectPath = new Path(values.get("artikProjectPath"));
        ISDKProjectMetadata metadata = null;
        // With no SDK, metadata stays null and the check below fails the process.
        if (sdk != null) {
            List<ISDKProjectMetadata> candidates = new ArrayList<ISDKProjectMetadata>(sdk.getExamples());
            candidates.addAll(sdk.getTemplates());
            // The loop does not stop at a match, so if several candidates share the path, the last
            // one wins: templates come after examples.
            for (ISDKProjectMetadata candidate : candidates) {
                if (candidate.getPath().equals(projectPath)) {
                    metadata = candidate;
                }
            }
        }
        // Both must exist; all later steps use toolchain and metadata without null checks.
        if (toolchain == null || metadata == null) {
            throw new ProcessFailureException("Unable to locate SDK " + values.get("artikSDKID") + ", toolchain "
                    + values.get("artikToolchainID") + " or project " + projectPath);
        }

        try {
            // The example's/template's folder without its metadata file
            for (File file : projectPath.toFile().listFiles()) {
                // The metadata file stays out of the project; every other entry is copied, folders
                // included, under the project's location.
                if (!file.getName().equals("example.json") && !file.getName().equals("template.json")) {
                    FileUtils.copyTree(file, project.getLocation().append(file.getName()).toFile(), null);
                }
            }
            // The files were written with java.io, so the workspace must be refreshed before they
            // show as project resources.
            project.refreshLocal(IResource.DEPTH_INFINITE, monitor);

            ICProjectDescription projDesc = CoreModel.getDefault().getProjectDescription(project);
            IContributedEnvironment contribEnv = CCorePlugin.getDefault().getBuildEnvironmentManager().getContributedEnvironment();
            // The variables are added per configuration, so every build configuration resolves the
            // same SDK and toolchain base.
            for (ICConfigurationDescription cfgDesc : projDesc.getConfigurations()) {
                contribEnv.addVariable(new EnvironmentVariable(SDK_BASE_MACRO_NAME, SDKPathVariableResolver.getVariable(sdk.getID())), cfgDesc);
                contribEnv.addVariable(new EnvironmentVariable(TOOLCHAIN_BASE_MACRO_NAME, toolchain.getPath().toOSString()), cfgDesc);
            }
            // Writing the description back stores the contributed variables; without it they would
            // be lost.
            CoreModel.getDefault().setProjectDescription(project, projDesc);
        } catch (IOException | CoreException e) {
            // I/O and Core errors are turned into a process failure carrying only the message.
            throw new ProcessFailureException("Unable to set up project " + project.getName() + ": " + e.getMessage());
        }

        // Null or empty sysroot gives null, which addFlag then skips; a relative sysroot "sys"
        // becomes --sysroot= plus the quoted SDK_BASE_MACRO_VARIABLE + "/sys".
        String sysroot = sdk.getSysroot() == null || sdk.getSysroot().isEmpty() ? null : "--sysroot=" + sdkPaths(List.of(sdk.getSysroot())).get(0);
        for (IConfiguration config : ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations()) {
            IToolChain toolChain = config.getToolChain();
            // The SDK and toolchain ids are stored as options on each configuration's toolchain,
            // found by superclass id.
            ManagedBuildManager.setOption(config, toolChain, toolChain.getOptionBySuperClassId(SDK_OPTION_ID), sdk.getID());
            ManagedBuildManager.setOption(config, toolChain, toolChain.getOptionBySuperClassId(TOOLCHAIN_OPTION_ID), toolchain.getID());
            // Every list option is tried on every tool; setListOption and addFlag leave a tool
            // alone when it lacks that option.
            for (ITool tool : toolChain.getTools()) {
                // sdkPaths and list give new lists on every call, so setListOption can append to
                // them without the rows sharing one list.
                setListOption(config, tool, C_COMPILER_INCLUDE_PATHS_OPTION_ID, sdkPaths(sdk.getCIncludePaths()), projectPaths(metadata.getIncludePaths()));
                setListOption(config, tool, CPP_COMPILER_INCLUDE_PATHS_OPTION_ID, sdkPaths(sdk.getCPPIncludePaths()), projectPaths(metadata.getIncludePaths()));
                setListOption(config, tool, C_LINKER_LIB_PATHS_OPTION_ID, sdkPaths(sdk.getLibraryPaths()), projectPaths(metadata.getLibraryPaths()));
                setListOption(config, tool, CPP_LINKER_LIB_PATHS_OPTION_ID, sdkPaths(sdk.getLibraryPaths()), projectPaths(metadata.getLibraryPaths()));
                setListOption(config, tool, C_LINKER_LIBS_OPTION_ID, list(sdk.getLibraries()), list(metadata.getLibraries()));
                setListOption(config, tool, CPP_LINKER_LIBS_OPTION_ID, list(sdk.getLibraries()), list(metadata.getLibraries()));
                for (String id : new String[] { C_COMPILER_MISC_FLAGS_OPTION_ID, CPP_COMPILER_MISC_FLAGS_OPTION_ID,
                        C_LINKER_MISC_FLAGS_OPTION_ID, CPP_LINKER_MISC_FLAGS_OPTION_ID }) {
                    addFlag(config, tool, id, sysroot);
                }
            }
        }
        // Persists the option changes; without it they stay in memory only.
        ManagedBuildManager.saveBuildInfo(project, true);

        // Skipped when the metadata names no files to open.
        if (metadata.getFilesToOpen() != null) {
            final Collection<String> filesToOpen = metadata.getFilesToOpen();
            // Editors can only be opened on the UI thread; syncExec runs the block there and waits
            // for it.
            Display.getDefault().syncExec(() -> {
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                for (String file : filesToOpen) {
                    try {
                        // With no active workbench window, no file is opened.
                        if (window != null) {
                            IDE.openEditor(window.getActivePage(), project.getFile(file));
                        }
                    } catch (PartInitException e) {
                        // A file that fails to open is logged, and the loop goes on to the next
                        // one.
                        Logger.logException(e);
                    }
                }
            });
        }
    }

    /**
     * Null gives an empty list; the result is always a new mutable copy, so callers may append to
     * it.
     */
    private static List<String> list(Collection<String> values) {
        return values == null ? new ArrayList<String>() : new ArrayList<String>(values);
    }

    /** SDK paths relative to the SDK, e.g. "include" gives "${ARTIK_SDK_BASE}/include" (quoted). */
    private static List<String> sdkPaths(Collection<String> paths) {
        List<String> result = new ArrayList<String>();
        for (String path : list(paths)) {
            // Absolute paths are kept as given, without quotes; only relative ones are put under
            // the SDK base variable.
            result.add(new Path(path).isAbsolute() ? path : "\"" + SDK_BASE_MACRO_VARIABLE + "/" + path + "\"");
        }
        return result;
    }

    /** Example paths relative to the project, e.g. "inc" gives "${workspace_loc:/${ProjName}/inc}" (quoted). */
    private static List<String> projectPaths(Collection<String> paths) {
        List<String> result = new ArrayList<String>();
        for (String path : list(paths)) {
            // Absolute paths are kept unquoted; relative ones resolve against the project in the
            // workspace.
            result.add(new Path(path).isAbsolute() ? path : "\"${workspace_loc:/" + ProjName + "/" + path + "}\"");
        }
        return result;
    }

    /** Sets the tool's option of that superclass id, if the tool has it, to the SDK's and then the example's values. */
    private static void setListOption(IConfiguration config, ITool tool, String id, List<String> sdkValues, List<String> projectValues) {
        IOption option = tool.getOptionBySuperClassId(id);
        // The example's values go after the SDK's, so the SDK's entries come first in the option.
        sdkValues.addAll(projectValues);
        // An empty combined list leaves the option as it was rather than clearing it.
        if (option != null && !sdkValues.isEmpty()) {
            ManagedBuildManager.setOption(config, tool, option, sdkValues.toArray(new String[sdkValues.size()]));
        }
    }

    /** Appends the flag to the tool's string option of that superclass id, if the tool has it. */
    private static void addFlag(IConfiguration config, ITool tool, String id, String flag) {
        IOption option = tool.getOptionBySuperClassId(id);
        if (option != null && flag != null) {
            String flags = (String) option.getValue();
            // Appends after a space: "-O2" becomes "-O2 --sysroot=..."; an empty or null value
            // takes the flag alone.
            ManagedBuildManager.setOption(config, tool, option, flags == null || flags.isEmpty() ? flag : flags + " " + flag);
        }
    }
}
