/* Stand-in for CDT: the template engine; reads the templates registered at org.eclipse.cdt.core.templates. */
package org.eclipse.cdt.core.templateengine;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class TemplateEngine {
	private static final TemplateEngine DEFAULT = new TemplateEngine();

	public static TemplateEngine getDefault() {
		return DEFAULT;
	}

	/** A new TemplateCore (with a new value store) for each registered template. */
	public TemplateCore[] getTemplates() {
		List<TemplateCore> templates = new ArrayList<>();
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.cdt.core.templates")) {
			if (e.getName().equals("template")) {
				try {
					templates.add(new TemplateCore(e));
				} catch (Exception ex) {
					Platform.getLog(TemplateEngine.class).log(Status.error("Cannot read template " + e.getAttribute("location"), ex));
				}
			}
		}
		return templates.toArray(new TemplateCore[0]);
	}

	public TemplateCore getTemplateById(String templateId) {
		for (TemplateCore template : getTemplates()) {
			if (template.getTemplateId().equals(templateId)) {
				return template;
			}
		}
		return null;
	}
}
