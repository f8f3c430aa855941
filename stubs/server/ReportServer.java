// Stand-in for the settings and report service that the library talks to; it serves one API key
// on 127.0.0.1 and keeps the reports it receives in a folder.
package server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ReportServer {

	/** Arguments: port, API key, folder, and optionally "off" to answer report_crashes false. */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], new File(args[2]),
				args.length > 3 && args[3].equals("off"));
		System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, String apiKey, File folder, boolean off) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/apps/", exchange -> {
			try {
				handle(exchange, apiKey, folder, off);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, String apiKey, File folder, boolean off) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		String[] parts = path.split("/");
		// "", "apps", <package>, "settings" or "reports"
		if (parts.length != 4) {
			answer(exchange, 404, "");
			return;
		}
		String packageName = parts[2];

		if (method.equals("GET") && parts[3].equals("settings")) {
			boolean allowed = apiKey.equals(exchange.getRequestHeaders().getFirst("X-CRASHLYTICS-API-KEY"));
			System.out.println("settings for " + packageName + (allowed ? "" : ": wrong API key"));
			if (!allowed) {
				answer(exchange, 401, "");
				return;
			}
			JSONObject settings = new JSONObject();
			settings.put("report_crashes", !off);
			settings.put("collect_on_simulator", false);
			settings.put("crash_submission_url", "http://127.0.0.1:" + exchange.getLocalAddress().getPort()
					+ "/apps/" + packageName + "/reports");
			answer(exchange, 200, settings.toString());
		} else if (method.equals("POST") && parts[3].equals("reports")) {
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
			// ISO-8859-1 maps each byte to one char and back, so the file's bytes stay as sent.
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			Map<String, String> fields = new HashMap<String, String>();
			String fileName = null;
			for (String part : body.split("--" + boundary)) {
				int headerEnd = part.indexOf("\r\n\r\n");
				if (headerEnd < 0) {
					continue;
				}
				String headers = part.substring(0, headerEnd);
				String name = attribute(headers, "name");
				String value = part.substring(headerEnd + 4, part.length() - 2);
				if ("report".equals(name)) {
					fileName = attribute(headers, "filename");
				}
				fields.put(name, value);
			}

			if (!apiKey.equals(fields.get("api_key")) || fileName == null) {
				System.out.println("report for " + packageName + " refused");
				answer(exchange, 401, "");
				return;
			}
			byte[] bytes = fields.get("report").getBytes(StandardCharsets.ISO_8859_1);
			File dir = new File(folder, packageName);
			dir.mkdirs();
			Files.write(new File(dir, new File(fileName).getName()).toPath(), bytes);
			System.out.println("received " + fileName + " for " + packageName + " (" + bytes.length + " bytes)");
			answer(exchange, 200, "");
		} else {
			answer(exchange, 404, "");
		}
	}

	private static String attribute(String headers, String name) {
		String prefix = " " + name + "=\"";
		int start = headers.indexOf(prefix);
		if (start < 0) {
			return null;
		}
		start += prefix.length();
		return headers.substring(start, headers.indexOf('"', start));
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
