/*
 * Stand-in for CDT: a managed-build project (its build info and project description). Kept per project in
 * memory and saved in the project as preferences (.settings/org.eclipse.cdt.core.standin.prefs).
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * The build settings live in a project preferences node rather than in the .cproject file that CDT
 * reads and writes.
 */
public class ManagedProject extends BuildObject implements IManagedProject, IManagedBuildInfo {
	private static final String DEFINITIONS = "org.eclipse.cdt.managedbuilder.core.buildDefinitions";
	/** The project preferences node of the build settings; its file is .settings/org.eclipse.cdt.core.standin.prefs. */
	static final String SETTINGS = "org.eclipse.cdt.core.standin";
	private static final Map<IProject, ManagedProject> PROJECTS = new HashMap<>();

	static {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(event -> forget((IProject) event.getResource()),
				IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE);
	}

	private final IProject project;
	private final List<Configuration> configurations = new ArrayList<>();

	public final ICProjectDescription description = new ICProjectDescription() {
		@Override
		public ICConfigurationDescription[] getConfigurations() {
			return configurations.toArray(new ICConfigurationDescription[0]);
		}

		@Override
		public ICConfigurationDescription getActiveConfiguration() {
			// This is always the first configuration, whereas in CDT the active configuration is
			// whichever one is marked active, and that can be changed.
			return configurations.get(0);
		}
	};

	private ManagedProject(IProject project) {
		super(project.getName(), project.getName(), null);
		this.project = project;
	}

	private static synchronized void forget(IProject project) {
		PROJECTS.remove(project);
	}

	private static Preferences node(IProject project) {
		return new ProjectScope(project).getNode(SETTINGS);
	}

	/** The project's managed build data, or null if it has none. */
	public static synchronized ManagedProject get(IProject project) {
		ManagedProject managedProject = PROJECTS.get(project);
		if (managedProject == null && project.isOpen()) {
			Preferences node = node(project);
			String ids = node.get("configurations", null);
			if (ids != null) {
				managedProject = new ManagedProject(project);
				try {
					for (String id : ids.split(",")) {
						Configuration configuration = new Configuration(findDefinition("configuration", id));
						configuration.load(node.node(id));
						managedProject.configurations.add(configuration);
					}
				} catch (BackingStoreException e) {
					Platform.getLog(ManagedProject.class).log(Status.error("Cannot read build settings of " + project.getName(), e));
					return null;
				}
				PROJECTS.put(project, managedProject);
			}
		}
		return managedProject;
	}

	/** Gives the (open) project the configurations of the given tool-chain definition and saves them. */
	public static synchronized ManagedProject create(IProject project, String toolChainId) throws CoreException {
		ManagedProject managedProject = new ManagedProject(project);
		for (IConfigurationElement element : getConfigurationElements(toolChainId)) {
			managedProject.configurations.add(new Configuration(element));
		}
		PROJECTS.put(project, managedProject);
		managedProject.save();
		return managedProject;
	}

	/** The configuration elements (of projectTypes) whose toolChain has the given tool-chain as superClass. */
	public static List<IConfigurationElement> getConfigurationElements(String toolChainId) {
		List<IConfigurationElement> result = new ArrayList<>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(DEFINITIONS)) {
			for (IConfigurationElement configuration : element.getChildren("configuration")) {
				for (IConfigurationElement toolChain : configuration.getChildren("toolChain")) {
					if (toolChainId.equals(toolChain.getAttribute("superClass"))) {
						result.add(configuration);
					}
				}
			}
		}
		return result;
	}

	/** A top-level buildDefinitions element, or a projectType's child, of the given kind and id. */
	static IConfigurationElement findDefinition(String kind, String id) {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(DEFINITIONS)) {
			List<IConfigurationElement> candidates = new ArrayList<>(List.of(element));
			candidates.addAll(List.of(element.getChildren(kind)));
			for (IConfigurationElement candidate : candidates) {
				if (candidate.getName().equals(kind) && id.equals(candidate.getAttribute("id"))) {
					return candidate;
				}
			}
		}
		throw new IllegalArgumentException("No build definition " + kind + " " + id);
	}

	public void save() throws CoreException {
		Preferences node = node(project);
		List<String> ids = new ArrayList<>();
		try {
			for (Configuration configuration : configurations) {
				ids.add(configuration.getId());
				configuration.save(node.node(configuration.getId()));
			}
			node.put("configurations", String.join(",", ids));
			node.flush();
		} catch (BackingStoreException e) {
			throw new CoreException(Status.error("Cannot save build settings of " + project.getName(), e));
		}
	}

	@Override
	public IConfiguration[] getConfigurations() {
		return configurations.toArray(new IConfiguration[0]);
	}

	@Override
	public IConfiguration getConfiguration(String id) {
		for (Configuration configuration : configurations) {
			if (configuration.getId().equals(id)) {
				return configuration;
			}
		}
		return null;
	}

	@Override
	public IManagedProject getManagedProject() {
		return this;
	}

	@Override
	public IConfiguration getDefaultConfiguration() {
		// This is also fixed to the first configuration, whereas CDT's default configuration
		// follows the one set as default.
		return configurations.get(0);
	}
}
