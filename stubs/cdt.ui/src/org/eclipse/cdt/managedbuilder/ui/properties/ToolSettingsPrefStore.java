/*
 * Stand-in for CDT: the preference store of the build settings page for one configuration. A preference name
 * is an option id (or superClass id) of the configuration's tool-chain or tools; its value is the option's.
 */
package org.eclipse.cdt.managedbuilder.ui.properties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.internal.core.Option;
import org.eclipse.jface.preference.PreferenceStore;

@SuppressWarnings("restriction")
public class ToolSettingsPrefStore extends PreferenceStore {
	private final IConfiguration config;

	public ToolSettingsPrefStore(IConfiguration config) {
		this.config = config;
	}

	public IConfiguration getSelectedConfig() {
		return config;
	}

	/** {holder, option} of the option with the given id, or null. */
	public Object[] getOption(String id) {
		List<IHoldsOptions> holders = new ArrayList<>(List.of(config.getToolChain()));
		holders.addAll(List.of(config.getToolChain().getTools()));
		for (IHoldsOptions holder : holders) {
			IOption option = holder.getOptionBySuperClassId(id);
			if (option != null) {
				return new Object[] { holder, option };
			}
		}
		return null;
	}

	@Override
	public String getString(String name) {
		Object[] found = getOption(name);
		if (found == null) {
			return super.getString(name);
		}
		Option option = (Option) found[1];
		return option.encode(option.getValue());
	}

	@Override
	public void setValue(String name, String value) {
		Object[] found = getOption(name);
		if (found == null) {
			super.setValue(name, value);
		} else {
			Option option = (Option) found[1];
			option.setValue(option.decode(value));
		}
	}
}
