/*
 * Stand-in for CDT's remote application launch: it only shows, in the "Remote Application" console, that the
 * configuration was launched, in which mode and with which attributes.
 */
package org.eclipse.cdt.launch.remote;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class RemoteApplicationLaunchDelegate implements ILaunchConfigurationDelegate {
	public static final String CONSOLE_NAME = "Remote Application";

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		MessageConsole console = null;
		for (IConsole existing : manager.getConsoles()) {
			if (existing.getName().equals(CONSOLE_NAME)) {
				console = (MessageConsole) existing;
			}
		}
		if (console == null) {
			console = new MessageConsole(CONSOLE_NAME, null);
			manager.addConsoles(new IConsole[] { console });
		}
		try (MessageConsoleStream out = console.newMessageStream()) {
			out.println("Launched " + configuration.getName() + " in mode " + mode);
			for (Map.Entry<String, Object> attribute : new TreeMap<>(configuration.getAttributes()).entrySet()) {
				out.println(attribute.getKey() + " = " + attribute.getValue());
			}
		} catch (IOException e) {
		}
		// nothing runs, so the launch is not kept
		DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
	}
}
