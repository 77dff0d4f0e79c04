// Stand-in for the GNU ARM OpenOCD debug launch type: a launch starts no OpenOCD and no GDB, it only prints
// its mode and the configuration's attributes in a console named after the configuration.
package ilg.gnuarmeclipse.debug.gdbjtag.openocd.standin;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class LaunchDelegate extends LaunchConfigurationDelegate {

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		MessageConsole console = getConsole(configuration.getName());
		MessageConsoleStream out = console.newMessageStream();
		out.println("Launched " + configuration.getName() + " in " + mode + " mode with:");
		for (Map.Entry<String, Object> e : new TreeMap<>(configuration.getAttributes()).entrySet()) {
			out.println("  " + e.getKey() + " = " + e.getValue());
		}
		// Nothing runs: take the launch off the launch manager so it does not stay listed as running.
		DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
	}

	private MessageConsole getConsole(String name) {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		for (IConsole console : manager.getConsoles()) {
			if (console.getName().equals(name) && console instanceof MessageConsole) {
				return (MessageConsole) console;
			}
		}
		MessageConsole console = new MessageConsole(name, null);
		manager.addConsoles(new IConsole[] { console });
		manager.showConsoleView(console);
		return console;
	}
}
