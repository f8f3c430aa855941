package com.crashlytics.java;

/**
 * Maps an HTTP response code to a result: 0 when the request succeeded, 1 otherwise.
 */
class ResponseParser {

	static int parse(int responseCode) {
		if (responseCode >= 200 && responseCode < 300) {
			return 0;
		}
		return 1;
	}
}
