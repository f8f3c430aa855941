/*
 * Callback interface whose single method signals a crash detected from the previous run.
 */
package com.crashlytics.java;

public interface CrashlyticsListener {
	public void crashlyticsDidDetectCrashDuringPreviousExecution();
}
