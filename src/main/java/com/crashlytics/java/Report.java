/*
 * Contract for a pending crash report: sendToURL says whether submission succeeded, and
 * sendReports calls remove only after a true result or when discarding emulator reports.
 */
package com.crashlytics.java;

import java.net.URL;

interface Report {
	boolean sendToURL(URL submissionURL);
	boolean remove();
}
