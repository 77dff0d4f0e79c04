/* Stand-in for CDT: CoreModel, only the project description of a managed-build project. */
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class CoreModel {
	private static final CoreModel DEFAULT = new CoreModel();

	public static CoreModel getDefault() {
		return DEFAULT;
	}

	public ICProjectDescription getProjectDescription(IProject project) {
		return getProjectDescription(project, true);
	}

	/** One description per project, shared by readers and writers; null for a project without CDT data. */
	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		ManagedProject managedProject = ManagedProject.get(project);
		return managedProject == null ? null : managedProject.description;
	}

	public void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException {
		ManagedProject.get(project).save();
	}
}
