// Stand-in for the GNU ARM OpenOCD debug launch type: its tab group, so the launch dialog can show and edit
// (name, common settings) a configuration of the type.
package ilg.gnuarmeclipse.debug.gdbjtag.openocd.standin;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class TabGroup extends AbstractLaunchConfigurationTabGroup {

	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		setTabs(new ILaunchConfigurationTab[] { new CommonTab() });
	}
}
