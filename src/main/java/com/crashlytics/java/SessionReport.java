/*
 * Wraps one report file from the reports folder. sendToURL reads the whole file, builds a
 * multipart preamble with an api_key field and a report part named after the file, and returns
 * whatever Utils.uploadFile answers for the preamble, the bytes and the URL. remove deletes the
 * file.
 */
package com.crashlytics.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

/**
 * A report file waiting in the reports folder, uploaded as a multipart/form-data body.
 */
class SessionReport implements Report {
	private final File _file;

	SessionReport(File file) {
		_file = file;
	}

	@Override
	public boolean sendToURL(URL submissionURL) {
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(_file.toPath());
		} catch (IOException e) {
			// An unreadable file returns false and is kept, like a failed upload.
			Utils.logError("Could not read report " + _file, e);
			return false;
		}

		StringBuffer preamble = new StringBuffer();
		preamble.append("--").append(Utils.BOUNDARY).append("\r\n");
		preamble.append("Content-Disposition: form-data; name=\"api_key\"\r\n\r\n");
		preamble.append(Crashlytics._apiKey).append("\r\n");
		preamble.append("--").append(Utils.BOUNDARY).append("\r\n");
		preamble.append("Content-Disposition: form-data; name=\"report\"; filename=\"")
				.append(_file.getName()).append("\"\r\n");
		preamble.append("Content-Type: application/octet-stream\r\n\r\n");
		return Utils.uploadFile(preamble, bytes, submissionURL);
	}

	@Override
	public boolean remove() {
		// Also true when the file was already gone, so a file deleted by someone else still counts
		// as removed.
		return _file.delete() || !_file.exists();
	}
}
