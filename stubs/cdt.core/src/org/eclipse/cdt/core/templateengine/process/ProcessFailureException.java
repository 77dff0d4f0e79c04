/* Stand-in for CDT: a template process failed. */
package org.eclipse.cdt.core.templateengine.process;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

public class ProcessFailureException extends CoreException {
	private static final long serialVersionUID = 1L;

	public ProcessFailureException(String msg) {
		super(Status.error(msg));
	}
}
