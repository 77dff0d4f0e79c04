/*
 * Stand-in for CDT: a build option. getValue() gives a String, a Boolean (valueType boolean) or a String[]
 * (list value types), the set value or else the definition's defaultValue.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption extends IBuildObject {
	Object getValue();

	String getFieldEditorId();

	String getFieldEditorExtraArgument();
}
