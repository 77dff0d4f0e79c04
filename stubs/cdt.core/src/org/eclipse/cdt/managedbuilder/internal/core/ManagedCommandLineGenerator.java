/* Stand-in for CDT: the default command line generator (CDT's default pattern and variables). */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;

public class ManagedCommandLineGenerator implements IManagedCommandLineGenerator {
	private static final String DEFAULT_PATTERN = "${COMMAND} ${FLAGS} ${OUTPUT_FLAG} ${OUTPUT_PREFIX}${OUTPUT} ${INPUTS}";

	@Override
	public IManagedCommandLineInfo generateCommandLineInfo(ITool tool, String commandName, String[] flags, String outputFlag,
			String outputPrefix, String outputName, String[] inputResources, String commandLinePattern) {
		String pattern = commandLinePattern == null || commandLinePattern.isEmpty() ? DEFAULT_PATTERN : commandLinePattern;
		String commandLine = pattern.replace("${COMMAND}", commandName)
				.replace("${FLAGS}", flags == null ? "" : String.join(" ", flags))
				.replace("${OUTPUT_FLAG}", outputFlag == null ? "" : outputFlag)
				.replace("${OUTPUT_PREFIX}", outputPrefix == null ? "" : outputPrefix)
				.replace("${OUTPUT}", outputName == null ? "" : outputName)
				.replace("${INPUTS}", inputResources == null ? "" : String.join(" ", inputResources))
				.replaceAll(" +", " ").trim();
		return new IManagedCommandLineInfo() {
			@Override
			public String getCommandLine() {
				return commandLine;
			}

			@Override
			public String getCommandName() {
				return commandName;
			}
		};
	}
}
