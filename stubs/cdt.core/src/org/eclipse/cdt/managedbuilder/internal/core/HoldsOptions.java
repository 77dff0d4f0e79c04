/* Stand-in for CDT: a build model element with the options of its definition's option children. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.core.runtime.IConfigurationElement;

public abstract class HoldsOptions extends BuildObject implements IHoldsOptions {
	final List<Option> options = new ArrayList<>();

	HoldsOptions(String id, String name, String superClassId, IConfigurationElement definition) {
		super(id, name, superClassId);
		for (IConfigurationElement option : definition.getChildren("option")) {
			options.add(new Option(option));
		}
	}

	@Override
	public IOption[] getOptions() {
		return options.toArray(new IOption[0]);
	}

	@Override
	public IOption getOptionById(String id) {
		for (Option option : options) {
			if (option.getId().equals(id)) {
				return option;
			}
		}
		return null;
	}

	@Override
	public IOption getOptionBySuperClassId(String id) {
		for (Option option : options) {
			// Only the option's own id and its direct superClass id are compared, whereas CDT
			// follows the option's whole superClass chain.
			if (option.isKindOf(id)) {
				return option;
			}
		}
		return null;
	}
}
