/*
 * Turns a dynamic variable whose argument is an SDK ID into that SDK's root path, and builds the
 * variable reference for a given ID.
 */
package com.samsung.artik.ide.core.sdk;

import com.samsung.artik.ide.core.utils.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;

public class SDKPathVariableResolver implements IDynamicVariableResolver {
    private static final String VARIABLE_NAME = "ARTIKSDKPathFromID";
    
    @Override
    public String resolveValue(IDynamicVariable variable, String argument) throws CoreException {
        ISDK sdk = SDKManager.INSTANCE().getSDKByID(argument);
        if (sdk != null)
            return sdk.getPath().toPortableString();
        
        throw new CoreException(Logger.createErrorStatus("Unable to locate SDK with ID: " + argument, null));
    }
    
    /**
     * For ID foo_1.0 this gives ${ARTIKSDKPathFromID:foo_1.0}; a null or empty ID gives null.
     */
    public static String getVariable(String sdkID) {
        if (sdkID != null && sdkID.length() != 0)
            return "${" + VARIABLE_NAME + ':' + sdkID + '}';
        
        return null;
    }
}
