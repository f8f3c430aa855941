package com.crashlytics.java;

/**
 * Forces a real crash on the caller's thread, for trying out crash capture.
 */
class CrashTest {

	void indexOutOfBounds() {
		int[] values = new int[1];
		int index = values.length;
		values[index] = 1;
	}
}
