/*
 * Holds the application's identity and fetches its settings with one GET to
 * Crashlytics.getSettingsEndpoint(). The three getters mean something only after load has returned
 * true; until then, and after any status other than 200, they return false, false and null. An
 * IOException from the request itself, such as a refused connection, goes to the caller.
 */
package com.crashlytics.java;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The application's settings, fetched from the settings endpoint on each start.
 */
class Settings {
	private static final String API_KEY_HEADER = "X-CRASHLYTICS-API-KEY";

	private final String _apiKey;
	private final String _packageName;
	private final String _versionCode;
	private final String _versionName;

	private boolean _shouldReportCrashes;
	private boolean _collectOnSimulator;
	private String _crashSubmissionURL;

	Settings(String apiKey, String packageName, String versionCode, String versionName) {
		_apiKey = apiKey;
		_packageName = packageName;
		_versionCode = versionCode;
		_versionName = versionName;
	}

	/**
	 * Returns true when the settings were read from a 200 answer; any other status leaves them
	 * unset.
	 */
	boolean load(HttpClient client) throws IOException {
		// For example, package com.crashlytics.java with version code 1 and version name 1.0 gives
		// <endpoint>/apps/com.crashlytics.java/settings?version_code=1&version_name=1.0; only the
		// two version values are URL-encoded, the package name is not.
		String url = Crashlytics.getSettingsEndpoint() + "/apps/" + _packageName + "/settings"
				+ "?version_code=" + URLEncoder.encode(_versionCode, StandardCharsets.UTF_8)
				+ "&version_name=" + URLEncoder.encode(_versionName, StandardCharsets.UTF_8);
		HttpGet request = new HttpGet(url);
		// The key travels only in this header; a server that refuses it answers with a non-200
		// status, so load returns false.
		request.setHeader(API_KEY_HEADER, _apiKey);
		request.setHeader(Utils.USER_AGENT_NAME, Utils.CRASHLYTICS_USER_AGENT + _versionName);
		request.setHeader(Utils.DEV_TOKEN_NAME, Utils.CLS_ANDROID_SDK_DEVELOPER_TOKEN);

		HttpResponse response = client.execute(request);
		int status = response.getStatusLine().getStatusCode();
		// The body is read even when the status is not 200, which consumes the response entity in
		// either case.
		String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		if (status != 200) {
			Utils.log("Settings request failed with status " + status);
			return false;
		}

		JSONObject json = new JSONObject(body);
		// optBoolean gives false for a missing or non-boolean field, so an answer without
		// report_crashes turns reporting off.
		_shouldReportCrashes = json.optBoolean("report_crashes");
		_collectOnSimulator = json.optBoolean("collect_on_simulator");
		// The null fallback makes a missing URL come back as null rather than an empty string.
		_crashSubmissionURL = json.optString("crash_submission_url", null);
		return true;
	}

	boolean getShouldReportCrashes() {
		return _shouldReportCrashes;
	}

	boolean getCollectOnSimulator() {
		return _collectOnSimulator;
	}

	String getCrashSubmissionURL() {
		return _crashSubmissionURL;
	}
}
