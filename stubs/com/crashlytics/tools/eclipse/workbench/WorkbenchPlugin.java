// Stand-in: the workbench plug-in that the library is built into; no registry serves it. It plays
// the part of the workbench's status handler and passes each status on to the delegate.
package com.crashlytics.tools.eclipse.workbench;

import org.eclipse.ui.statushandlers.AbstractStatusHandler;
import org.eclipse.ui.statushandlers.StatusAdapter;

public class WorkbenchPlugin extends AbstractStatusHandler {
	private static final WorkbenchPlugin _default = new WorkbenchPlugin();

	private volatile StatusHandlerDelegate _delegate;

	public static WorkbenchPlugin getDefault() {
		return _default;
	}

	/**
	 * A null delegate clears the one held.
	 */
	public void setStatusHandlerDelegate(StatusHandlerDelegate delegate) {
		_delegate = delegate;
	}

	@Override
	public void handle(StatusAdapter statusAdapter, int style) {
		StatusHandlerDelegate delegate = _delegate;
		if (delegate != null) {
			delegate.handle(statusAdapter, style);
		}
	}
}
