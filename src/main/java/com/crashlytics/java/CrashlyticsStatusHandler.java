/*
 * Forwards workbench error statuses to crash reporting. Statuses carrying an exception go to the
 * uncaught-exception handler as if thrown on the current thread, and those without one are logged
 * as messages. Other severities are ignored.
 */
package com.crashlytics.java;

import com.crashlytics.tools.eclipse.workbench.StatusHandlerDelegate;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.statushandlers.StatusAdapter;

public class CrashlyticsStatusHandler implements StatusHandlerDelegate {

	@Override
	public void handle(StatusAdapter statusAdapter, int style) {
		// matches tests the status severity bits, so only error statuses pass.
		if (statusAdapter.getStatus().matches(IStatus.ERROR)) {
			Throwable tr = statusAdapter.getStatus().getException();
			if (tr != null) {
				// we need to wrap the current thread as the handler requires a Thread
				Crashlytics.getInstance().getHandler().uncaughtException(Thread.currentThread(), tr);
			} else {
				Crashlytics.log(statusAdapter.getStatus().getMessage());
			}
		}
	}
}
