/*
 * Runs as a CDT template process step that configures a newly created TizenRT project. process
 * reads the SDK, pre-build configuration, priority and stack size from the template's value store,
 * stores them as project preferences, and contributes the pre-configuration ID as a build
 * environment variable. It then walks every managed build configuration, setting compiler, linker
 * and assembler options through the three private helpers and adding pre- and post-build steps,
 * before saving the build info. The compiler helper reads priority and stack size back from those
 * preferences, so they must be stored before the per-configuration loop runs.
 */
package com.samsung.artik.ide.tizenrt.wizard;

import com.samsung.artik.ide.build.BuildUtils;
import com.samsung.artik.ide.core.sdk.ISDK;
import com.samsung.artik.ide.core.sdk.SDKManager;
import com.samsung.artik.ide.tizenrt.build.BuildUtil;
import com.samsung.artik.ide.tizenrt.build.PreBuildConfiguration;
import com.samsung.artik.ide.tizenrt.utility.PersistentPreferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.envvar.EnvironmentVariable;
import org.eclipse.cdt.core.envvar.IContributedEnvironment;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.envvar.IEnvironmentVariableManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.templateengine.TemplateCore;
import org.eclipse.cdt.core.templateengine.process.ProcessArgument;
import org.eclipse.cdt.core.templateengine.process.ProcessFailureException;
import org.eclipse.cdt.core.templateengine.process.ProcessRunner;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class CreateTizenRTProject extends ProcessRunner {
	/**
	 * Macro form of the ARTIK_PRE_CONFIGURATION build variable that setPreConfiguration
	 * contributes.
	 */
	public static String SDK_ARTIK_PRE_CONFIGURATION = "${ARTIK_PRE_CONFIGURATION}";
	
	/**
	 * Adds ARTIK_PRE_CONFIGURATION with the given value to the contributed environment of every
	 * configuration in the project description, then writes the description back; a failed write
	 * is only printed, so callers cannot tell it happened.
	 */
	private void setPreConfiguration(IProject project, String preConfig){
		ICProjectDescription prjDesc = CoreModel.getDefault().getProjectDescription(project);
		ICConfigurationDescription[] descs = prjDesc.getConfigurations();

		for (int i = 0; i < descs.length; i++) {
			IEnvironmentVariableManager envManager = CCorePlugin.getDefault().getBuildEnvironmentManager();
			IContributedEnvironment contribEnv = envManager.getContributedEnvironment();
			
			IEnvironmentVariable envVar = new EnvironmentVariable("ARTIK_PRE_CONFIGURATION", preConfig);
			contribEnv.addVariable(envVar, descs[i]);
		}
		
		try {
			CoreModel.getDefault().setProjectDescription(project, prjDesc);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes its inputs only from the template value store; the args and processId parameters are
	 * not read.
	 */
	@Override
	public void process(TemplateCore template, ProcessArgument[] args, String processId, IProgressMonitor monitor)
	        throws ProcessFailureException {
		String projectName = template.getValueStore().get("projectName");
		IProject projectHandle = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription workspaceDesc = workspace.getDescription();
		boolean autoBuilding = workspaceDesc.isAutoBuilding();
		// Auto-building is switched off while the settings are written and set back to its earlier
		// value after saveBuildInfo, or when the process ends early or fails.
		workspaceDesc.setAutoBuilding(false);
		try {
			workspace.setDescription(workspaceDesc);
		} catch (CoreException e) {
		}

		try {
			String sdkID = template.getValueStore().get("artikSDKID");
			ISDK sdk = SDKManager.INSTANCE().getSDKByID(sdkID);
			IPath sdkPath = sdk.getPath();
			String priority = template.getValueStore().get("crossPriorityLevel");
			String stackSize = template.getValueStore().get("crossStackSize");
			String preConfigID = template.getValueStore().get("crossPreConfigID");

			// These values must be stored before the configuration loop, because setCompileOption
			// reads stack size and priority back from the project preferences rather than from the
			// value store.
			PersistentPreferences.putTizenRTSDKPath(sdkID, projectHandle);
			PersistentPreferences.putPreConfig(preConfigID, projectHandle);
			PersistentPreferences.putPriorityLevel(priority, projectHandle);
			PersistentPreferences.putStackSize(stackSize, projectHandle);
			PersistentPreferences.flush(projectHandle);

			IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(projectHandle);
			// A project without managed build info gets its preferences stored but no build
			// options; the finally block still restores auto-building.
			if (buildInfo == null) {
				return;
			}

			// Linear search over the SDK's pre-build configurations; the first one whose id equals
			// the chosen ID wins, and preConfig stays null when none match.
			PreBuildConfiguration preConfig = null;
			for(PreBuildConfiguration config : PreBuildConfiguration.getConfigsForSDK(sdk)) {
				if(config.id.equals(preConfigID)) {
					preConfig = config;
					break;
				}
			}
		
			setPreConfiguration(projectHandle, preConfigID);
		
			if(preConfig == null){
				throw new ProcessFailureException("Unable to find pre-build configuration with ID: " + preConfigID);
			}

			// Every managed configuration, such as Debug and Release, gets the same sequence:
			// compiler, linker, assembler options, then pre- and post-build steps.
			for(IConfiguration config : buildInfo.getManagedProject().getConfigurations()) {
				IToolChain toolchain = config.getToolChain();
				// Index 0 takes the first tool matching the superclass id, so each toolchain must
				// contain at least one compiler, linker and assembler of these kinds or the loop
				// throws.
				ITool tool = toolchain.getToolsBySuperClassId("com.samsung.artik.managedbuild.cross.tool.c.compiler")[0];
				setCompileOption(config, tool, projectHandle, preConfig);

				tool = toolchain.getToolsBySuperClassId("com.samsung.artik.managedbuild.cross.tool.c.linker")[0];
				setLinkOption(config, tool, projectHandle, sdkPath, preConfig);

				tool = toolchain.getToolsBySuperClassId("com.samsung.artik.managedbuild.cross.tool.assembler")[0];
				setAssemblerOption(config, tool);
			
				BuildUtil.handlePreBuildSteps(config);
			
				BuildUtil.handlePostBuildSteps(config);
			}

			// Persists all option changes made above; until this call the settings live only in
			// memory.
			ManagedBuildManager.saveBuildInfo(projectHandle, true);
		} finally {
			workspaceDesc.setAutoBuilding(autoBuilding);
			try {
				workspace.setDescription(workspaceDesc);
			} catch (CoreException e) {
			}
		}
	}

	/**
	 * Fills in include paths from the pre-build configuration, fixed optimization, section and
	 * warning flags, and the stack size and priority stored in the project preferences.
	 */
	private void setCompileOption(IConfiguration config, ITool tool, IProject project, PreBuildConfiguration preConfig) {
		IOption option = tool.getOptionById("com.samsung.artik.cc.option.c.compiler.include.paths");
		String[] compilePaths =  BuildUtil.getCompilePathsInclude(preConfig);
		ManagedBuildManager.setOption(config, tool, option, compilePaths);

		//set Optimization Level 
		option = tool.getOptionById("com.samsung.artik.cc.option.optimization.level");
		// The choice rests on the configuration's string form: exactly "Debug" gets -O0, any other
		// name, including a differently spelled debug configuration, gets -O2.
		if(config.toString().equals("Debug")){
			ManagedBuildManager.setOption(config, tool, option, "None (-O0)");
		}
		else{
			ManagedBuildManager.setOption(config, tool, option, "Optimize more (-O2)");
		}
		//set "-ffunction-sections" "-fdata-sections"
		option = tool.getOptionById("com.samsung.artik.cc.option.optimization.functionsections");
		ManagedBuildManager.setOption(config, tool, option, true);
		option = tool.getOptionById("com.samsung.artik.cc.option.optimization.datasections");
		ManagedBuildManager.setOption(config, tool, option, true);
		
		//set "-fno-builtin"
		option = tool.getOptionById("com.samsung.artik.cc.option.optimization.nobuiltin");
		ManagedBuildManager.setOption(config, tool, option, true);
		
		//set "-fno-strict-aliasing" "-fno-strength-reduce" "-fomit-frame-pointer"
		option = tool.getOptionById("com.samsung.artik.cc.option.optimization.other");
		ManagedBuildManager.setOption(config, tool, option, "-fno-strict-aliasing -fno-strength-reduce -fomit-frame-pointer");
		
		//set "-Wstrict-prototypes" "-Wshadow"
		option = tool.getOptionById("com.samsung.artik.cc.option.c.compiler.warning.strictprototypes");
		ManagedBuildManager.setOption(config, tool, option, true);
		
		option = tool.getOptionById("com.samsung.artik.cc.option.warnings.shadow");
		ManagedBuildManager.setOption(config, tool, option, true);
		
		option = tool.getOptionById("com.samsung.artik.cc.option.c.compiler.otherwarnings");
		ManagedBuildManager.setOption(config, tool, option, "-Wno-implicit-function-declaration -Wno-unused-function -Wno-unused-but-set-variable");
		
		option = tool.getOptionById("com.samsung.artik.cc.option.c.compiler.stacksize");
		// Both values are passed as stored strings, so an empty or missing preference becomes the
		// option value unchanged.
		String stackSize = PersistentPreferences.getStackSize(project);
		ManagedBuildManager.setOption(config, tool, option, stackSize);
		
		option = tool.getOptionById("com.samsung.artik.cc.option.c.compiler.priority");
		String priority = PersistentPreferences.getPriorityLevel(project);
		ManagedBuildManager.setOption(config, tool, option, priority);

		IOption optionother = tool.getOptionById("com.samsung.artik.cc.option.c.compiler.other");
		// Same Debug test as above; Debug adds -g for debug info on top of the Cortex-R4 and VFPv3
		// flags every configuration gets.
		if(config.toString().equals("Debug")){
			ManagedBuildManager.setOption(config, tool, optionother, "-mcpu=cortex-r4 -mfpu=vfpv3 -g");
		}
		else{
			ManagedBuildManager.setOption(config, tool, optionother, "-mcpu=cortex-r4 -mfpu=vfpv3");
		}
		
	}

	/**
	 * Sets the memory link script, library search paths plus the toolchain's GCC library
	 * directory, the entry symbol and ARM flags, disables start files and default libraries, and
	 * lists every library found in the pre-build configuration's library directories.
	 */
	private void setLinkOption(IConfiguration config, ITool tool, IProject project, IPath sdkPath, PreBuildConfiguration preConfig) {
		IOption option = tool.getOptionById("com.samsung.artik.cc.option.c.linker.scriptfile");
		String[] linkScriptFile = {BuildUtil.getLinkScriptFileMemory()};
		ManagedBuildManager.setOption(config, tool, option, linkScriptFile);

		option = tool.getOptionById("com.samsung.artik.cc.option.c.linker.paths");
		String[] linkLibrariesSearchPath = BuildUtil.getLinkLibrariesSearchPath(preConfig, sdkPath, true);
		
		IToolChain toolchain = config.getToolChain();
		String toolchainPath = "";
		try {
			toolchainPath = BuildUtils.getToolchainPath(toolchain);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		toolchainPath = "\"${ARTIK_TOOLCHAIN_BASE}/lib/gcc/arm-none-eabi/4.9.3\"";
		
		// The toolchain directory is appended after the configuration's paths; for example three
		// search paths give a four-entry array with the toolchain path at index 3.
		String[] searchPaths = new String[linkLibrariesSearchPath.length + 1];   
		System.arraycopy(linkLibrariesSearchPath, 0, searchPaths, 0, linkLibrariesSearchPath.length);
		searchPaths[linkLibrariesSearchPath.length] = toolchainPath;
		
		ManagedBuildManager.setOption(config, tool, option, searchPaths);
		
		option = tool.getOptionById("com.samsung.artik.cc.option.c.linker.other");

		// The entry point is fixed to __start and the ARM-specific flags from the pre-build
		// configuration follow it after a space.
		String linkOtherFlag = "--entry=__start " + BuildUtil.getLinkOtherFlagArm(preConfig);
		ManagedBuildManager.setOption(config, tool, option, linkOtherFlag);
		
		option = tool.getOptionById("com.samsung.artik.cc.option.c.linker.nostart");
		ManagedBuildManager.setOption(config, tool, option, true);
		
		option = tool.getOptionById("com.samsung.artik.cc.option.c.linker.nodeflibs");
		ManagedBuildManager.setOption(config, tool, option, true);
		
		option = tool.getOptionById("com.samsung.artik.cc.option.c.linker.libs");
		List<String> libs = new ArrayList<String>();
		
		// Here the search path call is made with false, and each returned path is scanned for
		// library names; the list keeps duplicates, so a library found in two directories appears
		// twice.
		for (String libPath : BuildUtil.getLinkLibrariesSearchPath(preConfig, sdkPath, false)) {
			libs.addAll(BuildUtil.getLibsName(new Path(libPath)));
		}
		
		ManagedBuildManager.setOption(config, tool, option, libs.toArray(new String[libs.size()]));
	}

	/**
	 * Turns on the assembler's preprocessor option so assembly sources pass through the C
	 * preprocessor.
	 */
	private void setAssemblerOption(IConfiguration config, ITool tool) {
		IOption option = tool.getOptionById("com.samsung.artik.cc.option.assembler.usepreprocessor");
		ManagedBuildManager.setOption(config, tool, option, true);
	}
}
