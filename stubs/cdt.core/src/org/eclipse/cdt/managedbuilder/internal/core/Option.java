/*
 * Stand-in for CDT: a project's option, made from its buildDefinitions element (id, name, superClass,
 * valueType, defaultValue, fieldEditor, fieldEditorExtraArgument, command), holding the value set in it.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.core.runtime.IConfigurationElement;

public class Option extends BuildObject implements IOption {
	private final String valueType, defaultValue, fieldEditorId, fieldEditorExtraArgument;
	private final IConfigurationElement definition;
	private Object value;

	Option(IConfigurationElement definition) {
		super(definition.getAttribute("id"), definition.getAttribute("name"), definition.getAttribute("superClass"));
		this.definition = definition;
		String type = definition.getAttribute("valueType");
		valueType = type == null ? "string" : type;
		String defaultString = definition.getAttribute("defaultValue");
		defaultValue = defaultString == null ? "" : defaultString;
		fieldEditorId = definition.getAttribute("fieldEditor");
		fieldEditorExtraArgument = definition.getAttribute("fieldEditorExtraArgument");
	}

	@Override
	public Object getValue() {
		return value != null ? value : decode(defaultValue);
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** The value set in this option, or null if it has its default. */
	Object getSetValue() {
		return value;
	}

	@Override
	public String getFieldEditorId() {
		return fieldEditorId;
	}

	@Override
	public String getFieldEditorExtraArgument() {
		return fieldEditorExtraArgument;
	}

	/** A value as text: list values one per line. */
	public String encode(Object aValue) {
		return aValue instanceof String[] ? String.join("\n", (String[]) aValue) : String.valueOf(aValue);
	}

	public Object decode(String text) {
		if (valueType.equals("boolean")) {
			return Boolean.valueOf(text);
		}
		if (List.of("string", "enumerated", "tree").contains(valueType)) {
			return text;
		}
		return text.isEmpty() ? new String[0] : text.split("\n");
	}

	/** Libraries (-l) go after a linker's inputs. */
	boolean isLibs() {
		return valueType.equals("libs");
	}

	/**
	 * The option's flags through its command: a true boolean gives the command, a string or each list item
	 * the command and the value (the value alone without a command), an enumerated value its own command.
	 */
	List<String> getCommandFlags() {
		String command = definition.getAttribute("command");
		Object current = getValue();
		List<String> flags = new ArrayList<>();
		if (current instanceof Boolean) {
			if ((Boolean) current && command != null) {
				flags.add(command);
			}
		} else if (valueType.equals("enumerated")) {
			for (IConfigurationElement enumerated : definition.getChildren("enumeratedOptionValue")) {
				if (enumerated.getAttribute("id").equals(current) && enumerated.getAttribute("command") != null) {
					flags.add(enumerated.getAttribute("command"));
				}
			}
		} else {
			for (String item : current instanceof String[] ? (String[]) current : new String[] { (String) current }) {
				if (!item.isEmpty()) {
					flags.add(command == null ? item : command + item);
				}
			}
		}
		return flags;
	}
}
