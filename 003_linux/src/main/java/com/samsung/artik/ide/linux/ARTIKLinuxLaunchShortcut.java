package com.samsung.artik.ide.linux;

import com.samsung.artik.ide.core.utils.Logger;
import com.samsung.artik.ide.ui.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.ILaunchShortcut2;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Sub-class from ILaunchShortcut2 to be used for launching linux applications
 * to ARTIK
 */
public class ARTIKLinuxLaunchShortcut implements ILaunchShortcut2 {

    @Override
    public void launch(ISelection selection, final String mode) {
        ILaunchConfiguration[] configs = getLaunchConfigurations(selection);

        // Null when there are no configurations, none supports the mode, or the chooser was
        // cancelled.
        ILaunchConfiguration config = selectExistingLaunchConfig(configs, mode);
        if (config != null) {
            // launch the existing configurations
            DebugUITools.launch(config, mode);
        } else {
            // no config was found, so create a new one
            IResource resource = getResourceFromSelection(selection);
            if (resource != null) {
                // A new configuration is opened in the launch dialog for review rather than
                // launched straight away.
                launchProject(resource.getProject(), mode);
            }
        }
    }

    @Override
    public void launch(IEditorPart editor, final String mode) {
        ILaunchConfiguration[] configs = getLaunchConfigurations(editor);
        if (configs != null && configs.length > 0) {
            // Unlike the selection path, the first configuration that supports the mode is
            // launched and no chooser is shown.
            for (final ILaunchConfiguration config : configs) {
                try {
                    if (config.supportsMode(mode)) {
                        // if launch configuration is already exists for project
                        // need
                        // to lunch it by default without creating new one
                        DebugUITools.launch(config, mode);
                        return;
                    }
                } catch (CoreException e) {
                    e.printStackTrace();
                }
            }
        }

        // create new configuration if no any one found
        IEditorInput editorInput = editor.getEditorInput();
        if (editorInput instanceof IFileEditorInput) {
            IFile file = ((IFileEditorInput) editorInput).getFile();
            if (file != null) {
                launchProject(file.getProject(), mode);
            }
        }
    }

    /**
     * Return the launch configurations that
     * {@link #launch(ISelection, String)} would use given a selection.
     * Returns an empty collection if there are no such launch configurations.
     * Returns <code>null</code> to indicate that this shortcut does not have a
     * preference for launch configurations.
     */
    @Override
    public ILaunchConfiguration[] getLaunchConfigurations(ISelection selection) {
        // Null means this shortcut has no preference. A resolved project yields an array that may
        // be empty.
        IResource resource = getResourceFromSelection(selection);
        if (resource != null) {
            return getLaunchConfigurations(resource.getProject());
        }
        return null;
    }

    /**
     * Return the launch configuration that {@link #launch(IEditorPart,
     * String)} would use given an editor. Returns an empty collection if
     * there are no such launch configurations. Returns <code>null</code> to
     * indicate that this shortcut does not have a preference for launch
     * configurations.
     */
    @Override
    public ILaunchConfiguration[] getLaunchConfigurations(
            IEditorPart editorpart) {
        IEditorInput editorInput = editorpart.getEditorInput();

        if (editorInput instanceof IFileEditorInput) {
            IFile file = ((IFileEditorInput) editorInput).getFile();
            if (file != null) {
                return getLaunchConfigurations(file.getProject());
            }
        }
        return null;
    }

    @Override
    public IResource getLaunchableResource(ISelection selection) {
        // return project which will be used to create
        // launch configuration for it
        IResource resource = getResourceFromSelection(selection);
        if (resource != null) {
            // Any selected file or folder is widened to its project, since configurations are kept
            // per project.
            return resource.getProject();
        }
        return null;
    }

    @Override
    public IResource getLaunchableResource(IEditorPart editorpart) {
        IEditorInput editorInput = editorpart.getEditorInput();

        if (editorInput instanceof IFileEditorInput) {
            IFile file = ((IFileEditorInput) editorInput).getFile();
            if (file != null) {
                return file.getProject();
            }
        }
        return null;
    }

    private ILaunchConfiguration selectExistingLaunchConfig(
            ILaunchConfiguration[] configs,
            String mode) {
        ILaunchConfiguration ret = null;
        if (configs != null && configs.length > 0) {
            List<ILaunchConfiguration> matches =
                    new ArrayList<ILaunchConfiguration>();
            for (ILaunchConfiguration config : configs) {
                // find all configurations that supports mode
                try {
                    if (config.supportsMode(mode)) {
                        matches.add(config);
                    }
                } catch (CoreException e) {
                    e.printStackTrace();
                }
            }

            if (matches.size() > 0) {
                // if only one matched config, just use it
                if (matches.size() == 1) {
                    ret = matches.get(0);
                } else {
                    // ask the user to choose the launch config
                    final ILaunchConfiguration[] selection =
                            new ILaunchConfiguration[1];
                    // syncExec runs the dialog on the UI thread and blocks until it closes. The
                    // one-element array carries the choice out, because the Runnable can only
                    // capture effectively final locals.
                    Display.getDefault().syncExec(new Runnable() {
                        @Override
                        public void run() {
                            selection[0] = chooseConfiguration(matches, mode);
                        }
                    });
                    // Null here means the user cancelled the chooser; launch(ISelection) then goes
                    // on to create a new configuration.
                    ret = selection[0];

                }
            }
        }
        return ret;
    }

    /**
     * Return all launch configurations of the project whose names start with
     * the default launch configuration name of the project
     *
     * @param project
     * @return matching launch configurations
     */
    protected ILaunchConfiguration[] getLaunchConfigurations(
            final IProject project) {
        List<ILaunchConfiguration> configs =
                new ArrayList<ILaunchConfiguration>();
        String defaultConfigName = getDefaultLaunchConfigName(project);

        ILaunchManager launchManager =
                DebugPlugin.getDefault().getLaunchManager();

        try {
            for (ILaunchConfiguration launchConfiguration : launchManager
                    .getLaunchConfigurations()) {
                // This is a prefix match, so names generated from the same base by
                // createConfigurationForProject are found again. For example, names starting with
                // "blink Debug" belong to the project "blink" with build configuration "Debug",
                // when their project attribute names "blink" too.
                if (launchConfiguration.getName()
                        .startsWith(defaultConfigName)
                        && project.getName().equals(launchConfiguration.getAttribute(
                                "org.eclipse.cdt.launch.PROJECT_ATTR", ""))) {
                    configs.add(launchConfiguration);
                }
            }
        } catch (CoreException e) {
            Logger.logException(e);
        }

        return configs.toArray(
                new ILaunchConfiguration[configs.size()]);
    }

    /**
     * Create a new launch configuration for the project and open it in the
     * launch configuration dialog.
     *
     * @param project the current project.
     * @param mode
     */
    protected void launchProject(IProject project, String mode) {
        try {
            ILaunchConfiguration configuration =
                    createConfigurationForProject(project, mode);
            if (configuration != null) {
                DebugUITools.openLaunchConfigurationDialog(
                        Activator.getActiveWorkbenchWindow().getShell(),
                        configuration,
                        DebugUITools.getLaunchGroup(configuration,
                                mode).getIdentifier(),
                        Status.OK_STATUS);
            }
        } catch (CoreException e) {
            Logger.logException(e);
        }
    }

    protected ILaunchConfiguration createConfigurationForProject(
            IProject project, String mode) throws CoreException {
        ILaunchConfiguration config = null;
        ILaunchConfigurationWorkingCopy wc = null;

        try {
            ILaunchManager launchManager =
                    DebugPlugin.getDefault().getLaunchManager();
            ILaunchConfigurationType type =
                    launchManager.getLaunchConfigurationType(
                            "org.eclipse.cdt.launch.remoteApplicationLaunchType");

            // A null container stores the configuration in workspace metadata. The generated name
            // is unique among existing configurations but keeps the default name as its prefix.
            wc = type.newInstance(null,
                    launchManager.generateLaunchConfigurationName(
                            getDefaultLaunchConfigName(project)));
            setDefaults(project, wc);
            config = wc.doSave();
        } catch (CoreException e) {
            Logger.logException(e);
        }

        return config;
    }

    /**
     * @param project
     * @return launch configuration name
     */
    protected String getDefaultLaunchConfigName(final IProject project) {
        // With managed build info this is the project name plus the default build configuration,
        // e.g. "blink Debug". Otherwise it is the project name alone.
        String name = project.getName();
        IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
        if (info != null) {
            IConfiguration defaultConfiguration =
                    info.getDefaultConfiguration();
            if (defaultConfiguration != null) {
                return name + " " + defaultConfiguration.getName();
            }
        }
        return name;
    }

    /**
     * Show a selection dialog that allows the user to choose one of the
     * specified launch configurations.
     *
     * @param configList the list of launch configurations that to choose from
     * @return the chosen launch configuration, or <code>null</code> if the user
     * cancelled the dialog
     */
    protected ILaunchConfiguration chooseConfiguration(
            List<ILaunchConfiguration> configList, String mode) {
        IDebugModelPresentation labelProvider =
                DebugUITools.newDebugModelPresentation();
        ElementListSelectionDialog dialog =
                new ElementListSelectionDialog(
                        Activator.getActiveWorkbenchWindow()
                                .getShell(),
                        labelProvider);
        dialog.setElements(configList.toArray());
        dialog.setTitle("Select Existing Launch Configuration");
        dialog.setMessage("Launch Configurations");
        dialog.setMultipleSelection(false);
        // The dialog is modal, so the label provider can be disposed as soon as open returns.
        final int result = dialog.open();
        labelProvider.dispose();
        if (result == Window.OK) {
            // Multiple selection is off, so the first result is the only one.
            return (ILaunchConfiguration) dialog.getFirstResult();
        }
        return null;
    }

    /**
     * Sets default parameters for the given launch configuration
     *
     * @param config
     */
    protected void setDefaults(IProject project,
            ILaunchConfigurationWorkingCopy config) {
        if (project != null) {
            // auto-detect for program name
            IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
            if (info != null) {
                IConfiguration defaultConfiguration =
                        info.getDefaultConfiguration();
                if (defaultConfiguration != null) {
                    // The program path is the build configuration folder plus the artifact name
                    // with its macros expanded. With configuration "Debug", artifact
                    // "${ProjName}", project "blink" and no extension this gives "Debug/blink".
                    // With extension "elf" it gives "Debug/blink.elf".
                    String exe =
                            defaultConfiguration.getName()
                                    + "/"
                                    + defaultConfiguration.getArtifactName();
                    exe = exe
                            .replace("${ProjName}", project.getName())
                            .replace("${ConfigName}",
                                    defaultConfiguration.getName());
                    String ext = defaultConfiguration.getArtifactExtension();
                    if (ext != null && !ext.isEmpty()) {
                        exe += "." + ext;
                    }

                    config.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME",
                            exe);

                    // Only the file name is kept on the target, e.g. "Debug/blink.elf" becomes
                    // "/root/blink.elf".
                    config.setAttribute("org.eclipse.debug.core.ATTR_TARGET_PATH",
                            "/root/" + new Path(exe).lastSegment());
                }
            }
            // For a null project, the debugger name, project, program and mapped resource are all
            // left unset; only the attributes below are written.
            config.setAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", "arm-linux-gnueabihf-gdb");
            config.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR",
                    project.getName());
            config.setMappedResources(new IResource[] { project });
        }

        // Setting a null value removes the attribute from the working copy.
        config.setAttribute("org.eclipse.cdt.launch.WORKING_DIRECTORY", (String) null);
        config.setAttribute("org.eclipse.cdt.launch.DEBUGGER_START_MODE", "run");
        config.setAttribute("org.eclipse.cdt.launch.DEBUGGER_STOP_AT_MAIN", true);
        config.setAttribute("org.eclipse.cdt.launch.DEBUGGER_STOP_AT_MAIN_SYMBOL", "main");
    }

    /**
     * @param selection
     * @return resource or <code>null</code> if no resource found
     */
    private IResource getResourceFromSelection(ISelection selection) {
        IResource rsrc = null;
        // The first element that resolves to a resource wins; later elements are ignored.
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection strSelection =
                    (IStructuredSelection) selection;
            // get first item from selection that resolves to a resource
            for (Object element : strSelection.toArray()) {
                rsrc = getResourceFromObject(element);
                if (rsrc != null) {
                    break;
                }
            }
        } else if (selection instanceof TextSelection) {
            rsrc = getFileFromActiveEditor();
        }

        return rsrc;
    }

    /**
     * @return IFile or <code>null</code> if no IFile available
     */
    private IFile getFileFromActiveEditor() {
        IFile file = null;
        IWorkbenchWindow window = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow();
        // Any missing window, page, editor or input level gives null.
        if (window != null) {
            IWorkbenchPage page = window.getActivePage();
            if (page != null) {
                IEditorPart part = page.getActiveEditor();
                if (part != null) {
                    IEditorInput input = part.getEditorInput();
                    if (input != null) {
                        file = input.getAdapter(IFile.class);
                    }
                }
            }
        }

        return file;
    }

    private IResource getResourceFromObject(Object object) {
        IResource rsrc = null;
        // A direct resource is used first, then the object's own adapter, and last the platform
        // adapter manager for objects that are not adaptable.
        if (object instanceof IResource) {
            rsrc = (IResource) object;
        } else if (object instanceof IAdaptable) {
            rsrc =
                    ((IAdaptable) object)
                            .getAdapter(IResource.class);
        } else {
            rsrc =
                    Platform
                            .getAdapterManager()
                            .getAdapter(object,
                                    IResource.class);
        }

        return rsrc;

    }
}
