package com.samsung.artik.ide.tizenrt.utility;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Workbench, platform and preference helpers of the TizenRT plug-in.
 */
public class EclipseUtils {

	/**
	 * The project of the first element selected in the active window, or else the project of the
	 * active editor's file. Returns null when neither names a project.
	 */
	public static IProject getSelectedProjectAdvanced() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			return null;
		}
		ISelection selection = window.getSelectionService().getSelection();
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			IResource resource = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class);
			if (resource != null) {
				return resource.getProject();
			}
		}
		IWorkbenchPage page = window.getActivePage();
		IEditorPart editor = page == null ? null : page.getActiveEditor();
		if (editor != null) {
			IResource resource = Adapters.adapt(editor.getEditorInput(), IResource.class);
			if (resource != null) {
				return resource.getProject();
			}
		}
		return null;
	}

	public static boolean isWindows() {
		return Platform.OS_WIN32.equals(Platform.getOS());
	}

	public static boolean isLinux() {
		return Platform.OS_LINUX.equals(Platform.getOS());
	}

	/**
	 * "windows", "linux" or "macos".
	 */
	public static String getOsFamily() {
		if (isWindows()) {
			return "windows"; //$NON-NLS-1$
		}
		return isLinux() ? "linux" : "macos"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The value of key in the node id: the project's scope first when a project is given, then the
	 * workspace, configuration and default scopes, else defaultValue.
	 */
	public static String getPreferenceValueForId(String id, String key, String defaultValue, IProject project) {
		IScopeContext[] contexts = project == null ? null : new IScopeContext[] { new ProjectScope(project) };
		return Platform.getPreferencesService().getString(id, key, defaultValue, contexts);
	}
}
