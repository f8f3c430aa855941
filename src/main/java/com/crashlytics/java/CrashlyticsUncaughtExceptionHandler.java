/*
 * Records crashes and logged exceptions as JSON report files in the reports folder under
 * Crashlytics._crashlyticsDir, and keeps this run's timestamped log lines in memory so that every
 * report carries them. A fatal path (uncaughtException) writes a report, leaves a marker file and
 * then hands the throwable on. A non-fatal path (logException) only writes a report. The
 * constructor consumes a marker left by an earlier run and tells the listener once. The log list
 * is the state shared between threads and is locked on itself wherever it is touched.
 */
package com.crashlytics.java;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes a report file for each crash and logged exception, keeps this run's log lines, and marks
 * a crash so that the next run can tell its listener.
 */
class CrashlyticsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Lives inside the reports folder; it exists at construction only if an earlier run passed
	 * through uncaughtException and no start since has deleted it.
	 */
	private static final String CRASH_MARKER = "crash_marker";

	/**
	 * The handler in place before this one, possibly null; uncaughtException passes every crash on
	 * to it so the host's own handling still runs.
	 */
	private final Thread.UncaughtExceptionHandler _defaultHandler;
	private final CrashlyticsListener _listener;
	/**
	 * Entries are "<millis> <message>", for example "1234 opened window"; nothing here caps the
	 * list, so it grows for the whole run.
	 */
	private final List<String> _log = new ArrayList<String>();

	CrashlyticsUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler, CrashlyticsListener listener) {
		_defaultHandler = defaultHandler;
		_listener = listener;

		// The marker is deleted before the listener is called, so a later start in the same
		// process does not report the same crash again: the test sees 0 calls, then 1, then still
		// 1.
		File marker = new File(getReportsDir(), CRASH_MARKER);
		if (marker.exists()) {
			marker.delete();
			if (_listener != null) {
				_listener.crashlyticsDidDetectCrashDuringPreviousExecution();
			}
		}
	}

	Thread.UncaughtExceptionHandler getDefaultHandler() {
		return _defaultHandler;
	}

	void writeToLog(long timestamp, String msg) {
		// writeToLog can run on other threads while writeReport reads the list, so both sides lock
		// the list.
		synchronized (_log) {
			_log.add(timestamp + " " + msg);
		}
	}

	/**
	 * Writes the same report as a crash, with fatal false; no marker is written and nothing is
	 * passed on, so the calling thread carries on.
	 */
	void logException(Thread thread, Exception exception) {
		writeReport(thread, exception, false);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// The report and the marker are written before the previous handler is called, so both are
		// on disk whatever that handler then does.
		writeReport(thread, throwable, true);
		try {
			// createNewFile gives false without error when the marker already exists, so the
			// marker records only that a crash happened, not how many.
			new File(getReportsDir(), CRASH_MARKER).createNewFile();
		} catch (IOException e) {
			Utils.logError("Could not mark the crash.", e);
		}

		if (_defaultHandler != null) {
			_defaultHandler.uncaughtException(thread, throwable);
		} else {
			// Prints the same header line that the JVM prints for an uncaught exception when no
			// handler is set.
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			throwable.printStackTrace();
		}
	}

	private static File getReportsDir() {
		// Called for each report and marker, and mkdirs runs each time, so the folder is recreated
		// if it was deleted; it depends on Crashlytics._crashlyticsDir having been set by a start.
		File dir = new File(Crashlytics._crashlyticsDir, Utils.CRASHLYTICS_DIR_NAME);
		dir.mkdirs();
		return dir;
	}

	private void writeReport(Thread thread, Throwable throwable, boolean fatal) {
		StringWriter trace = new StringWriter();
		// printStackTrace includes the "Caused by" chain, which the tests look for in the
		// exception field.
		throwable.printStackTrace(new PrintWriter(trace));

		JSONObject report = new JSONObject();
		report.put("package", Crashlytics._packageName);
		report.put("label", Crashlytics._activityLabel);
		report.put("version_code", Crashlytics._versionCode);
		report.put("version_name", Crashlytics._versionName);
		report.put("fatal", fatal);
		report.put("thread", thread.getName());
		report.put("time", System.currentTimeMillis());
		report.put("exception", trace.toString());
		report.put("keys", Crashlytics.getInstance().getAttributes());
		synchronized (_log) {
			// Read under the lock, so a concurrent writeToLog cannot change the list while it is
			// turned into JSON.
			report.put("log", new JSONArray(_log));
		}
		report.put("model", Utils.getModel());
		report.put("arch", Utils.getArchitecture());
		report.put("ram", Utils.getTotalRam());

		// A random UUID name keeps reports from overwriting one another, whether they are written
		// in one run or in several.
		File file = new File(getReportsDir(), UUID.randomUUID() + Crashlytics.CLS_FILE_EXT);
		try {
			Files.write(file.toPath(), report.toString().getBytes(StandardCharsets.UTF_8));
			Utils.log("Wrote " + (fatal ? "crash" : "exception") + " report " + file.getPath());
		} catch (IOException e) {
			Utils.logError("Could not write report " + file, e);
		}
	}
}
