/*
 * Stand-in for CDT: a template (template.xml of an org.eclipse.cdt.core.templates extension). Its value store
 * starts with the default values of the template's properties; its processes run in order, their simple
 * arguments with $(name) replaced from the value store.
 */
package org.eclipse.cdt.core.templateengine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.core.templateengine.process.ProcessArgument;
import org.eclipse.cdt.core.templateengine.process.ProcessFailureException;
import org.eclipse.cdt.core.templateengine.process.ProcessRunner;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TemplateCore {
	private static final Pattern VARIABLE = Pattern.compile("\\$\\(([^)]*)\\)");
	private final IConfigurationElement extension;
	private final Element root;
	private final Map<String, String> valueStore = new HashMap<>();

	TemplateCore(IConfigurationElement extension) throws Exception {
		this.extension = extension;
		try (InputStream in = Platform.getBundle(extension.getContributor().getName())
				.getEntry(extension.getAttribute("location")).openStream()) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		NodeList properties = root.getElementsByTagName("property");
		for (int i = 0; i < properties.getLength(); i++) {
			Element property = (Element) properties.item(i);
			valueStore.put(property.getAttribute("id"), property.getAttribute("default"));
		}
	}

	/** The id of the template's extension element. */
	public String getTemplateId() {
		return extension.getAttribute("id");
	}

	public String getLabel() {
		return root.getAttribute("label");
	}

	public Map<String, String> getValueStore() {
		return valueStore;
	}

	/** The ids of the toolChain children of the template's extension element. */
	public Set<String> getToolChainIds() {
		Set<String> ids = new LinkedHashSet<>();
		for (IConfigurationElement toolChain : extension.getChildren("toolChain")) {
			ids.add(toolChain.getAttribute("id"));
		}
		return ids;
	}

	/** A new instance of the extension's pagesAfterTemplateSelectionProvider class, or null. */
	public Object getExtraPagesProvider() throws CoreException {
		if (extension.getAttribute("pagesAfterTemplateSelectionProvider") == null) {
			return null;
		}
		return extension.createExecutableExtension("pagesAfterTemplateSelectionProvider");
	}

	/** Runs the processes in order; stops at the first failure, whose status is the last one returned. */
	public IStatus[] executeTemplateProcesses(IProgressMonitor monitor, boolean lock) {
		List<IStatus> result = new ArrayList<>();
		NodeList processes = root.getElementsByTagName("process");
		for (int i = 0; i < processes.getLength(); i++) {
			Element process = (Element) processes.item(i);
			String type = process.getAttribute("type");
			NodeList simples = process.getElementsByTagName("simple");
			ProcessArgument[] args = new ProcessArgument[simples.getLength()];
			for (int j = 0; j < args.length; j++) {
				Element simple = (Element) simples.item(j);
				args[j] = new ProcessArgument(simple.getAttribute("name"), substitute(simple.getAttribute("value")));
			}
			try {
				getProcessRunner(type).process(this, args, type, monitor);
				result.add(Status.info(type));
			} catch (CoreException e) {
				result.add(e.getStatus());
				break;
			}
		}
		return result.toArray(new IStatus[0]);
	}

	private String substitute(String text) {
		Matcher matcher = VARIABLE.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (matcher.find()) {
			matcher.appendReplacement(sb, Matcher.quoteReplacement(valueStore.getOrDefault(matcher.group(1), matcher.group())));
		}
		return matcher.appendTail(sb).toString();
	}

	/** The process type id is the contributing plug-in's id, a dot and the processType's name. */
	private static ProcessRunner getProcessRunner(String type) throws CoreException {
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.cdt.core.templateProcessTypes")) {
			if ((e.getNamespaceIdentifier() + "." + e.getAttribute("name")).equals(type)) {
				return (ProcessRunner) e.createExecutableExtension("processRunner");
			}
		}
		throw new ProcessFailureException("Unknown process type: " + type);
	}
}
