/*
 * Stand-in for CDT: a project's configuration, made from a buildDefinitions configuration element, holding its
 * option values, pre/post build steps and contributed environment variables; also its ICConfigurationDescription.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.runtime.IConfigurationElement;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Unlike CDT, where a configuration's ICConfigurationDescription is a separate object of the core
 * settings model, this Configuration serves as its own description.
 */
public class Configuration extends BuildObject implements IConfiguration, ICConfigurationDescription {
	private final ToolChain toolChain;
	private final String artifactName, artifactExtension;
	private String prebuildStep, postbuildStep;
	/** Environment variables contributed to this configuration (name to value). */
	public final Map<String, String> environment = new LinkedHashMap<>();

	Configuration(IConfigurationElement element) {
		super(element.getAttribute("id"), element.getAttribute("name"), null);
		IConfigurationElement toolChainElement = element.getChildren("toolChain")[0];
		toolChain = new ToolChain(this, toolChainElement, ManagedProject.findDefinition("toolChain", toolChainElement.getAttribute("superClass")));
		artifactName = attribute(element, "artifactName", "${ProjName}");
		artifactExtension = attribute(element, "artifactExtension", "");
		prebuildStep = attribute(element, "prebuildStep", "");
		postbuildStep = attribute(element, "postbuildStep", "");
	}

	private static String attribute(IConfigurationElement element, String name, String defaultValue) {
		String value = element.getAttribute(name);
		return value == null ? defaultValue : value;
	}

	private List<Option> allOptions() {
		List<Option> all = new ArrayList<>(toolChain.options);
		for (Tool tool : toolChain.tools) {
			all.addAll(tool.options);
		}
		return all;
	}

	/**
	 * Values come from a project preferences node, not from the .cproject file where CDT keeps a
	 * project's configuration settings.
	 */
	void load(Preferences node) throws BackingStoreException {
		for (String key : node.keys()) {
			String value = node.get(key, "");
			if (key.startsWith("env.")) {
				environment.put(key.substring(4), value);
			}
		}
		prebuildStep = node.get("prebuild", prebuildStep);
		postbuildStep = node.get("postbuild", postbuildStep);
		for (Option option : allOptions()) {
			String value = node.get("option." + option.getId(), null);
			if (value != null) {
				option.setValue(option.decode(value));
			}
		}
	}

	void save(Preferences node) throws BackingStoreException {
		node.clear();
		node.put("prebuild", prebuildStep);
		node.put("postbuild", postbuildStep);
		environment.forEach((name, value) -> node.put("env." + name, value));
		for (Option option : allOptions()) {
			if (option.getSetValue() != null) {
				node.put("option." + option.getId(), option.encode(option.getSetValue()));
			}
		}
	}

	@Override
	public IToolChain getToolChain() {
		return toolChain;
	}

	@Override
	public String getArtifactName() {
		return artifactName;
	}

	@Override
	public String getArtifactExtension() {
		return artifactExtension;
	}

	@Override
	public String getPrebuildStep() {
		return prebuildStep;
	}

	@Override
	public void setPrebuildStep(String step) {
		prebuildStep = step;
	}

	@Override
	public String getPostbuildStep() {
		return postbuildStep;
	}

	@Override
	public void setPostbuildStep(String step) {
		postbuildStep = step;
	}
}
