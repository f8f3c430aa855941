// Stand-in: part of the workbench plug-in that the library is built into; no registry serves it.
package com.crashlytics.tools.eclipse.workbench;

import org.eclipse.ui.statushandlers.StatusAdapter;

/**
 * Receives the statuses that the workbench plug-in reports.
 */
public interface StatusHandlerDelegate {
	void handle(StatusAdapter statusAdapter, int style);
}
