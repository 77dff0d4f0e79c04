/*
 * Builds tool command lines whose command name starts with the tool prefix of the selected ARTIK
 * toolchain, and passes every other argument unchanged to the CDT base generator. It finds the
 * tool chain from the tool's parent and asks BuildUtils for the prefix. If that lookup fails, the
 * command name gets no prefix.
 */
package com.samsung.artik.ide.build;

import com.samsung.artik.ide.core.utils.Logger;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.internal.core.ResourceConfiguration;

@SuppressWarnings("restriction")
public class ARTIKCommandLineGenerator extends ManagedCommandLineGenerator {

    @Override
    public IManagedCommandLineInfo generateCommandLineInfo(ITool tool, String commandName, String[] flags,
            String outputFlag, String outputPrefix, String outputName, String[] inputResources,
            String commandLinePattern) {

        IBuildObject parent = tool.getParent();
        IToolChain toolchain = null;
        // A resource configuration supplies its base tool chain; any other parent is cast directly
        // and used as the tool chain.
        if (parent instanceof ResourceConfiguration) {
            toolchain = ((ResourceConfiguration) parent).getBaseToolChain();
        } else {
            toolchain = (IToolChain) parent;
        }

        // Starting empty means a failed lookup leaves the name as is, so gcc stays gcc, while a
        // prefix such as abc- gives abc-gcc.
        String prefix = "";

        try {
            prefix = BuildUtils.getToolchainPrefix(toolchain);
        } catch (Exception e) {
        	// An empty toolchain ID skips logging, so only a failure with a configured ID is
        	// reported.
        	if(BuildUtils.isToolchainIDSet(toolchain))
        		Logger.logException(e);
        }

        // Prepend the ARTIK toolchain prefix to the tool command
        String newCommandName = prefix + commandName;

        return super.generateCommandLineInfo(tool, newCommandName, flags, outputFlag, outputPrefix, outputName,
                    inputResources, commandLinePattern);
    
    }
}
