/*
 * JUnit 5 tests of the library. Before each test the Crashlytics singleton is cleared by
 * reflection and System.out is captured so that debug output can be checked. The library is then
 * started either against an address where nothing listens or against a local ReportServer, and the
 * JSON report files in the temporary folder are inspected. Cleanup runs in a fixed order: stop the
 * library, drop any default handler a test set, restore System.out, stop the server.
 */
package com.crashlytics.java;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.crashlytics.tools.eclipse.workbench.WorkbenchPlugin;
import com.sun.net.httpserver.HttpServer;

import server.ReportServer;

class CrashlyticsTest {
	/** Nothing listens here, so settings fail at once and no upload starts. */
	private static final String NOWHERE = "http://127.0.0.1:1";
	/**
	 * The key the local server is started with; other keys are refused.
	 */
	private static final String KEY = "test-key";

	@TempDir
	File dir;

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream originalOut;
	private HttpServer server;

	@BeforeEach
	void freshInstance() throws Exception {
		// The library is a singleton; each test starts from a new instance.
		java.lang.reflect.Field instance = Crashlytics.class.getDeclaredField("_clsInstance");
		instance.setAccessible(true);
		// A static field, so the instance argument is null; the next getInstance call builds a
		// fresh object.
		instance.set(null, null);
		originalOut = System.out;
		System.setOut(new PrintStream(out, true));
	}

	@AfterEach
	void stop() {
		Crashlytics.stopCrashlytics();
		// stopCrashlytics puts back the handler that was there before the start; clearing it
		// afterwards keeps a handler set by one test from leaking into the next.
		Thread.setDefaultUncaughtExceptionHandler(null);
		System.setOut(originalOut);
		if (server != null) {
			server.stop(0);
		}
	}

	private void start(String url) {
		// Passes this test object to the library; the crash test expects "package" in a report to
		// equal this class's package.
		Crashlytics.startWithAPIKey(KEY, url, dir, this, "1.0", 0f);
	}

	private File reportsDir() {
		return new File(dir, Utils.CRASHLYTICS_DIR_NAME);
	}

	private List<JSONObject> reports() throws Exception {
		List<JSONObject> reports = new ArrayList<JSONObject>();
		// listFiles returns null while the folder does not exist yet, which counts as no reports.
		File[] files = reportsDir().listFiles(Crashlytics.crashFileFilter);
		for (File file : files == null ? new File[0] : files) {
			reports.add(new JSONObject(Files.readString(file.toPath())));
		}
		return reports;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for at most 10 seconds before failing.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			Thread.sleep(20);
		}
	}

	private boolean printed(String text) {
		return out.toString().contains(text);
	}

	/** Log lines are written on their own threads; waits until a report would hold this one. */
	private JSONObject awaitLogged(String line) throws Exception {
		CrashlyticsUncaughtExceptionHandler handler = (CrashlyticsUncaughtExceptionHandler) Crashlytics.getInstance().getHandler();
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Writes a non-fatal probe report and reads it back, then deletes every report file so
			// that later assertions see only the reports that they cause themselves.
			handler.logException(Thread.currentThread(), new Exception("probe"));
			JSONObject probe = reports().get(0);
			for (File file : reportsDir().listFiles(Crashlytics.crashFileFilter)) {
				file.delete();
			}
			if (probe.getJSONArray("log").toString().contains(line)) {
				return probe;
			}
			assertTrue(System.currentTimeMillis() < deadline, "not logged: " + line);
			Thread.sleep(20);
		}
	}

	private void crashThread(RuntimeException exception) throws InterruptedException {
		// The uncaught exception is handled on the worker thread; join waits for that, so the
		// report and marker exist once this returns.
		Thread thread = new Thread(() -> { throw exception; }, "worker");
		thread.start();
		thread.join();
	}

	@Test
	void crashThrowsArrayIndexOutOfBounds() {
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> Crashlytics.getInstance().crash());
	}

	@Test
	void uncaughtExceptionWritesFatalReportAndCallsPreviousHandler() throws Exception {
		List<Throwable> passedOn = new ArrayList<Throwable>();
		// Set before the start so that Crashlytics records it as the previous handler to pass
		// crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
		start(NOWHERE);
		Crashlytics.setString("user", "alice");
		Crashlytics.setInt("count", 3);
		Crashlytics.log("opened window");
		// Without this wait the crash report could miss the log line; the probe reports written
		// meanwhile are already deleted.
		awaitLogged("opened window");

		RuntimeException boom = new IllegalStateException("boom", new RuntimeException("root cause"));
		crashThread(boom);

		JSONObject report = reports().get(0);
		assertEquals(1, reports().size());
		assertTrue(report.getBoolean("fatal"));
		assertEquals("worker", report.getString("thread"));
		assertEquals("com.crashlytics.java", report.getString("package"));
		assertTrue(report.getString("exception").contains("java.lang.IllegalStateException: boom"));
		assertTrue(report.getString("exception").contains("Caused by: java.lang.RuntimeException: root cause"));
		assertEquals("alice", report.getJSONObject("keys").getString("user"));
		// setInt values are stored as strings, so 3 comes back as "3".
		assertEquals("3", report.getJSONObject("keys").getString("count"));
		assertTrue(report.getJSONArray("log").getString(0).endsWith(" opened window"));
		assertEquals(List.of(boom), passedOn);
	}

	@Test
	void logExceptionWritesNonFatalReport() throws Exception {
		start(NOWHERE);
		Crashlytics.logException(new IllegalArgumentException("handled"));
		await(() -> reportsDir().list(Crashlytics.crashFileFilter) != null
				&& reportsDir().list(Crashlytics.crashFileFilter).length == 1);
		JSONObject report = reports().get(0);
		assertFalse(report.getBoolean("fatal"));
		assertTrue(report.getString("exception").contains("IllegalArgumentException: handled"));
	}

	@Test
	void listenerHearsOfACrashOnlyOnTheNextStart() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		Crashlytics.getInstance().setListener(calls::incrementAndGet);
		start(NOWHERE);
		crashThread(new RuntimeException("crash"));
		// The crash is not announced in the run that had it; the restart announces it once, and a
		// further restart finds no marker.
		assertEquals(0, calls.get());

		Crashlytics.stopCrashlytics();
		start(NOWHERE);
		assertEquals(1, calls.get());

		Crashlytics.stopCrashlytics();
		start(NOWHERE);
		assertEquals(1, calls.get());
	}

	@Test
	void stopPutsBackPreviousHandler() {
		Thread.UncaughtExceptionHandler previous = (t, e) -> { };
		Thread.setDefaultUncaughtExceptionHandler(previous);
		start(NOWHERE);
		assertSame(Crashlytics.getInstance().getHandler(), Thread.getDefaultUncaughtExceptionHandler());
		Crashlytics.stopCrashlytics();
		assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
	}

	@Test
	void setStringCutsTrimsAndCaps() {
		// A null value becomes "" and the key is trimmed to "padded".
		Crashlytics.setString(" padded ", null);
		Crashlytics.setString("long", "x".repeat(1030));
		// 1020 spaces plus "abcdefgh" is 1028 characters; cutting to 1024 leaves 1020 spaces plus
		// "abcd", and trimming then leaves "abcd", so values are cut before they are trimmed.
		Crashlytics.setString("edge", " ".repeat(1020) + "abcdefgh");
		assertEquals("", Crashlytics.getInstance().getAttributes().get("padded"));
		assertEquals(1024, Crashlytics.getInstance().getAttributes().get("long").length());
		assertEquals("abcd", Crashlytics.getInstance().getAttributes().get("edge"));

		// Fills the map up to 64 keys. After that a new key is dropped, and even the existing key
		// "long" keeps its 1024-character value instead of taking "update".
		for (int i = Crashlytics.getInstance().getAttributes().size(); i < 64; i++) {
			Crashlytics.setString("key" + i, "v");
		}
		Crashlytics.setString("one-too-many", "v");
		Crashlytics.setString("long", "update");
		assertNull(Crashlytics.getInstance().getAttributes().get("one-too-many"));
		assertEquals(1024, Crashlytics.getInstance().getAttributes().get("long").length());
	}

	@Test
	void workbenchStatusesFollowTheirSeverity() throws Exception {
		start(NOWHERE);
		WorkbenchPlugin.getDefault().handle(new StatusAdapter(
				new Status(IStatus.WARNING, "test", "just a warning", new RuntimeException("warned"))), 0);
		// A WARNING status, even one carrying an exception, writes no report.
		assertEquals(0, reportsDir().list(Crashlytics.crashFileFilter).length);

		WorkbenchPlugin.getDefault().handle(new StatusAdapter(new Status(IStatus.ERROR, "test", "no exception")), 0);
		// An ERROR status without an exception only adds its message to the log; the probe also
		// shows that the earlier warning never reached the log.
		assertFalse(awaitLogged("no exception").getJSONArray("log").toString().contains("just a warning"));

		WorkbenchPlugin.getDefault().handle(new StatusAdapter(
				new Status(IStatus.ERROR, "test", "failed", new IllegalStateException("from status"))), 0);
		// Read without waiting, so the fatal report for an ERROR status that carries an exception
		// must exist by the time handle returns.
		JSONObject report = reports().get(0);
		assertTrue(report.getBoolean("fatal"));
		assertTrue(report.getString("exception").contains("IllegalStateException: from status"));
	}

	@Test
	void logBeforeStartPrintsErrorAndThrowsNothing() {
		Crashlytics.log("too early");
		Crashlytics.logException(new Exception("too early"));
		// Calls made before any start only print these messages; the test would fail on any
		// exception.
		assertTrue(printed("prior to logging messages"));
		assertTrue(printed("prior to logging exceptions"));
	}

	@Test
	void startRejectsNullKeyOrFolder() {
		assertThrows(IllegalArgumentException.class, () -> Crashlytics.startWithAPIKey(null, NOWHERE, dir, this, "1.0"));
		assertThrows(IllegalArgumentException.class, () -> Crashlytics.startWithAPIKey(KEY, NOWHERE, null, this, "1.0"));
	}

	// Settings and upload, against the stand-in service

	private File seedReport() throws Exception {
		reportsDir().mkdirs();
		// Writes 300 bytes counting up and wrapping at 256, so every byte value appears, including
		// CR and LF, and the upload must carry them unchanged.
		File report = new File(reportsDir(), "earlier.cls");
		byte[] bytes = new byte[300];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		Files.write(report.toPath(), bytes);
		return report;
	}

	private String startServer(boolean off) throws Exception {
		// Port 0 lets the system choose a free port; off makes the server answer report_crashes
		// false.
		server = ReportServer.start(0, KEY, new File(dir, "received"), off);
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	void waitingReportsAreUploadedAndRemoved() throws Exception {
		File report = seedReport();
		byte[] bytes = Files.readAllBytes(report.toPath());
		File received = new File(dir, "received/com.crashlytics.java/earlier.cls");
		start(startServer(false));
		// Waits until the server holds the file and the library has deleted its copy.
		await(() -> received.exists() && !report.exists());
		assertArrayEquals(bytes, Files.readAllBytes(received.toPath()));
	}

	private void assertNothingSent(String apiKey, boolean off, String debugLine) throws Exception {
		File report = seedReport();
		Crashlytics.getInstance().setDebugMode(true);
		// Debug mode makes the library print the line that is waited for; after that the seeded
		// report must still be there and nothing may have reached the server.
		Crashlytics.startWithAPIKey(apiKey, startServer(off), dir, this, "1.0", 0f);
		await(() -> printed(debugLine));
		assertTrue(report.exists());
		assertFalse(new File(dir, "received").exists());
	}

	@Test
	void nothingIsSentWhenReportingIsOff() throws Exception {
		assertNothingSent(KEY, true, "Crash reporting disabled");
	}

	@Test
	void wrongApiKeyIsRefusedAndNothingIsSent() throws Exception {
		assertNothingSent("wrong-key", false, "Crash report collection disabled.");
	}

	@Test
	void failedUploadKeepsTheFile() throws Exception {
		File report = seedReport();
		// Nothing listens on port 1, so the upload fails, sendToURL returns false and the file
		// stays.
		assertFalse(new SessionReport(report).sendToURL(new URL(NOWHERE + "/apps/x/reports")));
		assertTrue(report.exists());
	}

	// Device identifiers

	@Test
	void hardwareAddressIsFoundAndSeenWholeByASecondThread() throws Exception {
		java.lang.reflect.Field ids = Utils.class.getDeclaredField("ids");
		ids.setAccessible(true);
		// This thread reads the map as soon as the first one publishes it, spinning because await's
		// sleeps would miss the race; the race is run a few times.
		for (int attempt = 0; attempt < 10; attempt++) {
			// Clears the static cache so that each attempt has getDeviceIdentifiers build and
			// publish the map again.
			ids.set(null, null);
			Thread first = new Thread(Utils::getDeviceIdentifiers);
			first.start();
			long deadline = System.currentTimeMillis() + 10000;
			while (ids.get(null) == null) {
				assertTrue(System.currentTimeMillis() < deadline, "timed out");
			}
			// Read at the moment the map appears; if it were published before being filled, this
			// entry could still be missing here.
			Object seen = ((java.util.Map<?, ?>) ids.get(null)).get(Utils.DeviceIdentifierType.WIFI_MAC_ADDRESS);
			first.join();
			// The host name may resolve to loopback, which has no hardware address.
			String installation = Utils.getInstallationUUID();
			assertFalse(installation.isEmpty());
			// The entry read early must already equal the value that getInstallationUUID gives
			// once the first thread has finished.
			assertEquals(installation, seen, "attempt " + attempt);
		}
	}
}
