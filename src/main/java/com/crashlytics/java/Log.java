/*
 * Every level writes "tag: message" to standard output, and e also prints the throwable's stack
 * trace when one is given.
 */
package com.crashlytics.java;

public class Log {

	public static void w(String tag, String log) {
		print(tag, log);
	}
	
	public static void print(String tag, String log) {
		System.out.println(tag + ": " + log);
	}

	public static void d(String tag, String log) {
		print(tag, log);
	}
	
	public static void i(String tag, String log) {
		print(tag, log);
	}
	
	public static void e(String tag, String log, Throwable tr) {
		print(tag, log);
		if (tr != null) {
			tr.printStackTrace();
		}
	}
	
}
