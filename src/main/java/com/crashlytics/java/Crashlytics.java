/*
 * Installs a process-wide crash reporter. startWithAPIKey stores the key, endpoint and app
 * identity in static fields. It then replaces the default uncaught-exception handler, keeping the
 * previous one so it can be restored, and registers a workbench status delegate. A background
 * thread loads remote settings; if crash reporting is enabled, a second thread waits the given
 * delay, collects .cls files from the crash directory and submits them one by one, retrying with
 * growing back-off until every report is gone. Logging calls need a started instance and handler,
 * since they go through them.
 */
package com.crashlytics.java;

import com.crashlytics.tools.eclipse.workbench.WorkbenchPlugin;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class Crashlytics {
	/**
	 * Created lazily by getInstance and shared by the static API; logException and log treat a
	 * null here as not started.
	 */
	private static Crashlytics _clsInstance = null;
	
	/**
	 * Seconds to wait before scanning for reports when the five-argument start is used.
	 */
	private static final float CLS_DEFAULT_PROCESS_DELAY = 1.0F;
	static final String CLS_FILE_EXT = ".cls";
	private static final String BASE_SETTINGS_URL = "https://settings.crashlytics.com";
	/**
	 * Back-off waits in seconds between send retries; once the last entry is reached, the
	 * 300-second wait repeats.
	 */
	private static final short[] RETRY_INTERVALS = { 10, 20, 30, 60, 120, 300 };

	/**
	 * At most 64 attribute keys are kept, and keys and values are cut to 1024 characters.
	 */
	private static final int MAX_ATTRIBUTES = 64;
	private static final int MAX_ATTRIBUTE_SIZE = 1024;
	
	private Settings _settings;
	private CrashlyticsListener _listener;
	private CrashlyticsUncaughtExceptionHandler _handler;
		
	/**
	 * Wall-clock time at construction; log timestamps are milliseconds elapsed since this instant.
	 */
	private final long _startTime;
	
	/**
	 * A concurrent map because the setters are static and may be called from any thread.
	 */
	private final ConcurrentHashMap<String, String> _attributes = new ConcurrentHashMap<String, String>();

	/**
	 * Root directory under which crash files are searched; set at start and read by findReports.
	 */
	static File _crashlyticsDir;
	
	static String _packageName;
	static String _activityLabel;
	static String _versionCode;
	static String _versionName;

	static String _apiKey;
	static boolean _clsDebugMode = false;
	private static String _webApiUrl;
	
	private Crashlytics() {
		_startTime = System.currentTimeMillis();
	}

	/**
	 * A null apiKey or directory throws IllegalArgumentException before any state changes. Calling
	 * start again captures the current default handler, which is then the earlier Crashlytics
	 * handler, and installs another one on top of it.
	 */
	public static void startWithAPIKey(String apiKey, String webApiUrl, File crashlyticsDirectory, Object main, String version, float delay) {
		if (apiKey == null) {
			throw new IllegalArgumentException("apiKey cannot be null." );
		}

		if (crashlyticsDirectory == null) {
			throw new IllegalArgumentException("crashlyticsDirectory cannot be null." );
		}

		Crashlytics.getInstance().initializeWithAPIKey(apiKey, webApiUrl, crashlyticsDirectory, main, version, delay);
	}

	public static void startWithAPIKey(String apiKey, String webApiURL, File crashlyticsDirectory, Object main, String version) {
		Crashlytics.startWithAPIKey(apiKey, webApiURL, crashlyticsDirectory, main, version, CLS_DEFAULT_PROCESS_DELAY);
	}
	
	/**
	 * Does nothing before the first getInstance call. It restores the handler that was the default
	 * when detection started, or clears the default if there was none; the instance and its
	 * attributes remain.
	 */
	public static synchronized void stopCrashlytics() {
		if (_clsInstance != null) {
			// clear the delegate
			if (WorkbenchPlugin.getDefault() != null) {
				WorkbenchPlugin.getDefault().setStatusHandlerDelegate(null);
			}
		
			// put back the default handler
			if (_clsInstance._handler != null && _clsInstance._handler.getDefaultHandler() != null) {
				Thread.setDefaultUncaughtExceptionHandler(_clsInstance._handler.getDefaultHandler());
			} else {
				Thread.setDefaultUncaughtExceptionHandler(null);
			}	
			
			Utils.log("Uninstalling Crashlytics from this runtime instance.");
		}
	}
	
	public static synchronized Crashlytics getInstance() {
		if (_clsInstance == null) {
			_clsInstance = new Crashlytics();
		}

		return _clsInstance;
	}

	/**
	 * Without a started handler the exception is dropped with an error message. The handler runs
	 * on a new thread, so it receives that thread rather than the caller's.
	 */
	public static void logException(final Exception exception) {
		if (_clsInstance == null || _clsInstance._handler == null) {
			Utils.logError("Crashlytics must be initialized by calling Crashlytics.startWithAPIKey prior to logging exceptions.", null);
			return;
		}

		// run on another thread due to I/O and since the callstack is not useful anyway
		Thread thread = new Thread(new Runnable() {
			public void run() {
				_clsInstance._handler.logException(Thread.currentThread(), exception);
			}
		}, "Crashlytics Exception Handler");
		thread.start();
	}

	/**
	 * Each message gets its own unnamed thread, so messages logged close together may be written
	 * in any order, though each keeps the timestamp taken on the caller's thread.
	 */
	public static void log(String msg) {
		if (_clsInstance == null || _clsInstance._handler == null) {
			Utils.logError("Crashlytics must be initialized by calling Crashlytics.startWithAPIKey prior to logging messages.", null);
			return;
		}

		// capture now so it's as accurate as possible, e.g. before getting put on the run loop
		final long timestamp = System.currentTimeMillis() - _clsInstance._startTime;
		
		// run on another thread due to I/O and since the callstack is not useful anyway
		Thread thread = new Thread(new Runnable() {
			public void run() {
				_clsInstance._handler.writeToLog(timestamp, msg);
			}
		});
		thread.start();
	}
	

	 // Logs messages to console and cls file.
	public static void log(String tag, String msg) {
		log(msg);
		Log.d(tag, msg);
	}

	/**
	 * Once 64 keys are stored, every further call is ignored, including one that would replace an
	 * existing key. Long keys and values are cut to 1024 characters before trimming, so a stored
	 * entry can be shorter. A null value becomes an empty string, and a null key throws
	 * NullPointerException.
	 */
	public static void setString( String key, String value ) {
	    if ( getInstance()._attributes.size() >= MAX_ATTRIBUTES ) {
	        return;
	    }

	    if (key.length() > MAX_ATTRIBUTE_SIZE) {
	        key = key.substring(0, MAX_ATTRIBUTE_SIZE);
	    }
	    if ( value == null ) value = "";
	    else if (value.length() > MAX_ATTRIBUTE_SIZE) {
	        value = value.substring(0, MAX_ATTRIBUTE_SIZE);
	    }

	    // getInstance above ensures the instance exists, so this reference is non-null here.
	    _clsInstance._attributes.put( key.trim(), value.trim() );
	}

	/**
	 * Typed setters store the value's string form under the same limits; for example setBool(k,
	 * true) stores "true".
	 */
	public static void setBool( String key, boolean value ) {
	    setString (key, Boolean.toString(value));
	}

	public static void setDouble( String key, double value ) {
	    setString(key, Double.toString(value));
	}

	public static void setFloat( String key, float value ) {
	    setString(key, Float.toString(value));
	}

	public static void setInt( String key, int value ) {
	    setString(key, Integer.toString(value));
	}

	public static void setLong( String key, long value ) {
	    setString(key, Long.toString(value));
	}
	
	/**
	 * A read-only view that still reflects later changes to the live map.
	 */
	Map<String, String> getAttributes() {
		return Collections.unmodifiableMap(_attributes);
	}

	/**
	 * The listener is passed to the handler when detection starts, so it must be set before
	 * startWithAPIKey to reach that handler.
	 */
	public void setListener(CrashlyticsListener listener) {
		this._listener = listener;
	}
	
	public void setDebugMode(boolean debugMode) {
		_clsDebugMode = debugMode;
	}

	public boolean getDebugMode() {
		return _clsDebugMode;
	}
	
	public String getVersion() {
		return Crashlytics._versionName;
	}
	
	String getAPIKey() {
		return _apiKey;
	}
	
	public void crash() {
		new CrashTest().indexOutOfBounds();
	}
	
	/**
	 * Uses the configured URL when it is non-null and non-empty, and the default settings host
	 * otherwise.
	 */
	static String getSettingsEndpoint() {
		String webApiUrl = _webApiUrl;
		if (webApiUrl != null && webApiUrl.length() > 0) {
			return webApiUrl;
		}
		return BASE_SETTINGS_URL;
	}

	/**
	 * Stores key, endpoint and directory first, derives package, version and label from main's
	 * class, then starts detection.
	 */
	private void initializeWithAPIKey(String apiKey, String webApiUrl, File crashlyticsDirectory, Object main, String version, float delay) {
		
		Utils.log("Welcome to Crashlytics " + version);

		Crashlytics._apiKey = apiKey;
		Crashlytics._webApiUrl = webApiUrl;
	    Crashlytics._crashlyticsDir = crashlyticsDirectory;
	    
		// If main is null or its class has no package, the exception is printed, the remaining
		// identity fields stay unset, and detection still starts.
		try {
			// Package.toString text starts with "package ", and the 8-character prefix is removed;
			// for example "package com.example.app" becomes "com.example.app".
			Crashlytics._packageName = main.getClass().getPackage().toString();
			if (Crashlytics._packageName.startsWith("package ")) {
				Crashlytics._packageName = Crashlytics._packageName.substring(8);
			}
			
			Crashlytics._versionCode = version;
			Crashlytics._versionName = version;
			Crashlytics._activityLabel = main.getClass().getSimpleName();
		} catch(Exception e) {
			e.printStackTrace();
		}

		startCrashDetector(delay);
	}
	
	Thread.UncaughtExceptionHandler getHandler() {
		return _handler;
	}
	
	private void startCrashDetector(final float delay) {
		// Settings must exist before the background thread below calls load on it.
		this._settings = new Settings(_apiKey, _packageName, _versionCode, _versionName);
		
		Utils.log("Starting crash detector...");
		// The previous default handler is captured before being replaced, so the new handler holds
		// it and stopCrashlytics can restore it.
		_handler = new CrashlyticsUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler(), _listener);
		Thread.setDefaultUncaughtExceptionHandler(_handler);
		if (WorkbenchPlugin.getDefault() != null) {
			WorkbenchPlugin.getDefault().setStatusHandlerDelegate(new CrashlyticsStatusHandler());
		}
		Utils.log("Successfully started crash detector.");
    // Check for crash reports on a background thread to avoid slowing down app start.

		System.out.println("About to make connection " + Thread.currentThread().toString());

		Thread t = new Thread(new Runnable() {
		    public void run() {
		  		boolean success = false;
		  		DefaultHttpClient client = null;
				try {
		    		// Attempt to initialize or update settings.
		            HttpParams connectionParams = new BasicHttpParams();
		            // Socket Timeout; believe it or not, 0 means wait forever
		    		HttpConnectionParams.setConnectionTimeout(connectionParams, Utils.DEFAULT_TIMEOUT);
		    	    HttpConnectionParams.setSoTimeout(connectionParams, Utils.DEFAULT_TIMEOUT);
		         	client = new DefaultHttpClient(connectionParams);
		    		// Only a true load result sets success; a false result or any exception ends
		    		// with the disabled message.
		    		if (_settings.load(client)) {
		    			success = true;
		    			if (_settings.getShouldReportCrashes()) {
		    				detectAndSendCrashReports(delay);
		    			} else {
		    				Utils.log("Crash reporting disabled");
		    			}
		    		}
				} catch (Exception e) {
					e.printStackTrace();
					// If here, prob no network.
				} finally {
					if (client != null) {
						// Releases the client's connections whether or not loading succeeded.
						client.getConnectionManager().shutdown();
					}
				}
		    	if (!success) {
		    		Utils.log("Crash report collection disabled.");
		    	}
		    }
		});
		t.start();
	}

	
	/*
	 * Crash Processing and Reporting
	 */
	static final FilenameFilter crashFileFilter = new FilenameFilter() {
		
		@Override
		public boolean accept(File dir, String filename) {
			if (filename.endsWith(Crashlytics.CLS_FILE_EXT)) return true;
			return false;
		}
	};

	
	/**
	 * Scans the Crashlytics subdirectory of the configured root and creates one SessionReport per
	 * .cls file; it returns an empty set when there are none.
	 */
	static Set<Report> findReports() {
   		Utils.log("Checking for crash reports...");

   		// String concatenation uses the File's path, so the result is root path, separator,
   		// subdirectory name.
   		File filesDir = new File(_crashlyticsDir + File.separator + Utils.CRASHLYTICS_DIR_NAME);
		File[] clsFiles = filesDir.listFiles(crashFileFilter);

		Set<Report> reports = new HashSet<Report>();
		// listFiles returns null when the directory does not exist yet
		if (clsFiles != null) {
			for (File file : clsFiles) {
				Utils.log("Found crash report " + file.getPath());
				reports.add(new SessionReport(file));
			}
		}
		
		if (reports.size() == 0) {
    		Utils.log("No report(s) found.");
    	}

		return reports;
	}

	// Entry point for detecting and processing crash reports.
	// If there are any regardless, ask the user if they want to send.
	
	void detectAndSendCrashReports(final float delay) {
	    // We run this stuff on another thread because it reads from disk and then deletes the file.
	    // We don't want to interfere with the app's startup time by using the main thread.
	    Thread t = new Thread(new Runnable() {
	        // Delay is in seconds, so 1.0 sleeps 1000 ms and zero or a negative value skips the
	        // wait. An interrupt restores the flag and abandons processing.
	        public void run() {
	        	Utils.log("Starting report processing in " + delay + " second(s)...");
	            if (delay > 0.f) {
	            	try {
	            		Thread.sleep((long) (delay*1000f));
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
	            }

	            // Find and process crash files.
	            Set<Report> reportsToSend = findReports();
	            sendReportsWithUserApproval(reportsToSend);
	        }
	    });
	    t.start();
	}
	
	/**
	 * An empty set stops here, so no send thread is started.
	 */
	private void sendReportsWithUserApproval(final Set<Report> reportsToSend) {	
	    if (reportsToSend.isEmpty()) { return; }

	    // no UI
	    sendReportsWithApplicationApproval(reportsToSend);
	}

	/**
	 * Sends in set order and stops at the first failure, leaving that report and later ones for
	 * the next attempt. Removed reports are taken out of the caller's set, so retries resend only
	 * what remains. For example, with 3 reports where the second fails: 1 is removed, 2 are left,
	 * and it returns false.
	 */
	private boolean sendReports(Set<Report> reports, URL submissionURL) {
		Set<Report> removedReports = new HashSet<Report>();
	    try {
    		Utils.log("Attempting to send " + reports.size() + " report(s).");

	    	// send each report
	        for (Report report : reports) {
	        	// mark reports as submitted even if in development mode
	        	if (Utils.isEmulator() && !(this._settings.getCollectOnSimulator())) {
       				removedReports.add(report);
	        		report.remove();	// we want to delete so doesn't show up every run in dev
	        		continue;
	        	}
	            // yes, we send them one at a time so we can report success/failure on each independently
	            boolean sent = report.sendToURL( submissionURL );
	    		Utils.log("Report " + (sent ? "sent" : "NOT SENT") + " successfully");
	            if (sent) {
	            	report.remove();
       				removedReports.add(report);
	            } else {
	            	break;
	            }
	        }
	    } catch (Exception ex) {
    		Utils.log("Error occurred sending reports: " + ex);
	        ex.printStackTrace();
	    }    
	    
	    // Runs even after an exception, so reports sent before it are not sent again.
	    reports.removeAll(removedReports);
	    return reports.isEmpty();
	}

	/**
	 * Resolves the submission URL once, then repeats sendReports on the same shrinking set until
	 * it is empty.
	 */
	void sendReportsWithApplicationApproval(final Set<Report> reportsToSend) {
	    // send on another thread due to I/O
	    Thread t = new Thread(new Runnable() {
	        public void run() {
	        	String submissionURLString = null;
	        	try {
	        		submissionURLString = _settings.getCrashSubmissionURL();
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}

				// failed to get url
	            if (submissionURLString == null || submissionURLString.equals("")) { 
	            	Utils.log("Crash submission URL is null or empty, Aborting.");
	            	return;
	            }
		
	            URL submissionURL = null;
				try {
					submissionURL = new URL(submissionURLString);
				} catch (MalformedURLException e) {
		    		Utils.logError("Crash submission URL is malformed, Aborting.", e);
		    		return;
				}
		        boolean sent = sendReports(reportsToSend, submissionURL);
		        
		        // if sending failed, schedule a future retry
			    int retryCount = 0;
			    while (!sent) {
			        // retryCount indexes the back-off table and is clamped to its end: the first
			        // retry waits 10 s, the third 30 s, and the sixth and all later ones 300 s.
			        long interval = RETRY_INTERVALS[Math.min(retryCount, RETRY_INTERVALS.length-1)];
		    		Utils.log("Report submisson: scheduling delayed retry in " + interval + " seconds");

		    		try {
						// Interrupting this thread restores the flag and stops all further
						// retries.
						Thread.sleep(interval * 1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}

		    		sent = sendReports(reportsToSend, submissionURL);
		    		retryCount++;
			    }
	        }
	    });
	    t.start();
	}
	
	Settings getSettings() {
		return _settings;
	}

}
