// Stand-in for the game's score server: keeps the posted scores in memory and serves the top ten.
// Start: java stubs/server/scoreserver/ScoreServer.java 8080
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
	private static class Entry {
		final String name, odpowiedzi;
		final long punkty;

		Entry(String name, long punkty, String odpowiedzi) {
			this.name = name;
			this.punkty = punkty;
			this.odpowiedzi = odpowiedzi;
		}
	}

	private final List<Entry> entries = new ArrayList<>();
	private final HttpServer server;

	/** Starts on the given port of this machine; 0 takes a free one. */
	public ScoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/football_clubs/add.php", this::add);
		server.createContext("/football_clubs/top.php", this::top);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void add(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			answer(exchange, 405, "");
			return;
		}
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		int number;
		synchronized (entries) {
			entries.add(new Entry(query.get("name"), Long.parseLong(query.get("punkty")), query.get("odpowiedzi")));
			number = entries.size();
		}
		answer(exchange, 200, Integer.toString(number));
	}

	private void top(HttpExchange exchange) throws IOException {
		StringBuilder html = new StringBuilder();
		synchronized (entries) {
			entries.stream().sorted((x, y) -> Long.compare(y.punkty, x.punkty)).limit(10)
					.forEach(e -> html.append(e.name).append(' ').append(e.punkty).append(' ').append(e.odpowiedzi).append("<br>"));
		}
		answer(exchange, 200, html.toString());
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Score server stand-in at " + new ScoreServer(Integer.parseInt(args[0])).address());
	}
}
