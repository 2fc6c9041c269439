/*
 * Stands in for the maker's privacy server, which can't be had here. geo.php answers 1 when the
 * caller's address lies in a country outside the EU list that Privacy holds, else 0; the country
 * comes from the table of addresses that the server is given. privacyto.php?n=NAME is a plain page
 * naming the app. It listens on loopback only.
 *
 * Start it with: java stubs/geo/GeoServer.java PORT [ADDRESS=COUNTRY ...]
 */
package geo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeoServer {
	private static final List<String> EU = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI",
			"FR", "GF", "PF", "TF", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO",
			"SK", "SI", "ES", "SE", "GB");

	public static void main(String[] args) throws IOException {
		Map<String, String> countries = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			countries.put(pair[0], pair[1]);
		}
		HttpServer server = start(Integer.parseInt(args[0]), countries);
		System.out.println("Geo server on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Port 0 takes a free port; getAddress() tells which. */
	public static HttpServer start(int port, final Map<String, String> countries) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/geo.php", exchange -> {
			String country = countries.get(exchange.getRemoteAddress().getAddress().getHostAddress());
			answer(exchange, country != null && !EU.contains(country.toUpperCase()) ? "1" : "0");
		});
		server.createContext("/privacyto.php", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String name = query != null && query.startsWith("n=") ? query.substring(2) : "";
			answer(exchange, "Privacy policy of " + name);
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
