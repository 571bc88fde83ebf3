// Stand-in for the product's update server, run as `java -cp target/upgradenew.jar stubs/UpdateServer.java PORT FOLDER`
// (on 127.0.0.1). Packages lie in FOLDER/<copyright>/<version>.zip. POST /version (form fields currentversion, copyright)
// answers the greatest version there that is newer than currentversion, compared by the updater's Compare, or
// nothing; POST /down answers the address of that version's zip; GET serves the zip.
import com.e3.update.pubsub.Compare;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/version", exchange -> reply(exchange, newest(folder, form(exchange))));
		server.createContext("/down", exchange -> {
			Map<String, String> form = form(exchange);
			String version = newest(folder, form);
			reply(exchange, version.isEmpty() ? "" : "http://127.0.0.1:" + port + "/" + form.get("copyright") + "/" + version + ".zip");
		});
		server.createContext("/", exchange -> {
			File zip = new File(folder, exchange.getRequestURI().getPath());
			if (!zip.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, zip.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(zip.toPath(), out);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("update server on 127.0.0.1:" + port + ", packages in " + folder);
	}

	static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	static String newest(File folder, Map<String, String> form) {
		String current = form.getOrDefault("currentversion", "");
		String newest = "";
		File[] zips = new File(folder, form.getOrDefault("copyright", "")).listFiles((dir, name) -> name.endsWith(".zip"));
		for (File zip : zips == null ? new File[0] : zips) {
			String version = zip.getName().substring(0, zip.getName().length() - 4);
			if (Compare.greaterThan(version, current) && (newest.isEmpty() || Compare.greaterThan(version, newest)))
				newest = version;
		}
		return newest;
	}

	static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
