// Stand-in for the web geocoding service that Utility calls (its JSON geocoding API), which can't
// be had here: a small server on this machine's loopback answering from a table of places
// (places.tsv beside this file). "address=" finds the places whose address holds every word
// asked; "latlng=" finds the nearest place; no match answers ZERO_RESULTS.
// Run: java -cp target/classes geocoder.GeocodeServer PORT [TABLE]; it prints its address.
package geocoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeocodeServer {
	final List<String[]> places = new ArrayList<String[]>();

	/** Starts the server on the port (0 picks a free one) and returns the address to ask. */
	public static String start(int port, String table) throws IOException {
		GeocodeServer geocoder = new GeocodeServer();
		for (String line : Files.readAllLines(Paths.get(table), StandardCharsets.UTF_8))
			if (!line.isEmpty() && !line.startsWith("#"))
				geocoder.places.add(line.split("\t"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", geocoder::answer);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/geocode/json";
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/geocoder/places.tsv"));
	}

	void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		List<String[]> found = new ArrayList<String[]>();
		// Other parameters such as key are ignored, and a request with neither address nor latlng
		// gets ZERO_RESULTS, where the real geocoding API answers INVALID_REQUEST.
		if (query.containsKey("address")) {
			String[] words = query.get("address").toLowerCase().split("[\\s,]+");
			for (String[] place : places) {
				boolean all = true;
				for (String word : words)
					all &= place[0].toLowerCase().contains(word);
				if (all)
					found.add(place);
			}
		} else if (query.containsKey("latlng")) {
			String[] point = query.get("latlng").split(",");
			double lat = Double.parseDouble(point[0]), lng = Double.parseDouble(point[1]);
			double best = Double.MAX_VALUE;
			for (String[] place : places) {
				double dLat = Double.parseDouble(place[1]) - lat, dLng = Double.parseDouble(place[2]) - lng;
				double distance = dLat * dLat + dLng * dLng;
				if (distance < best) {
					best = distance;
					found.clear();
					found.add(place);
				}
			}
		}
		StringBuilder json = new StringBuilder("{\"status\":\"" + (found.isEmpty() ? "ZERO_RESULTS" : "OK") + "\",\"results\":[");
		for (String[] place : found) {
			// Each result carries only formatted_address and geometry.location, while the real API
			// also sends fields such as address_components, place_id and types.
			json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
				.append("{\"formatted_address\":\"").append(place[0].replace("\\", "\\\\").replace("\"", "\\\""))
				.append("\",\"geometry\":{\"location\":{\"lat\":").append(place[1]).append(",\"lng\":").append(place[2]).append("}}}");
		}
		byte[] body = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
