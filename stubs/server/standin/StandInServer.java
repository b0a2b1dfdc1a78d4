// Stand-in for the wallpaper server and the scheduler SDK's analytics server, which cannot be had.
// It listens on port 80 of this machine; stubs/hosts points their host names here. It serves:
//   /?method=search&term=...          the images of the data set below whose title, tags or text hold the term
//   /new_images.php                   the newest-images list the main screen keeps
//   /new_down_count.php, /new_fav_count.php   POST pid and the new count: stored, answers {"success":1}
//   /wp-content/gallery/...           the image files in stubs/server/gallery
//   /event                            POST an analytics event: kept in events()
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
	/** pid, filename, title (its gallery), description (its tags), alttext, author, down, fav; newest last. */
	static final String[][] IMAGES = {
		{ "1", "sunset.jpg", "nature", "sunset, sea", "Sunset over the sea", "ann", "12", "3" },
		{ "2", "forest.jpg", "nature", "forest, green", "A green forest", "bob", "5", "40" },
		{ "3", "car.jpg", "cars", "", "A blue car", "ann", "0", "7" },
		{ "4", "city.jpg", "city", "night, city", "The city by night", "bob", "3", "0" },
	};
	static final File GALLERY = new File("stubs/server/gallery");

	private static StandInServer running;

	private final HttpServer server;
	private final Map<String, String[]> images = new LinkedHashMap<String, String[]>();
	private final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** Starts the server on port 80, or takes the running one; either way the data set and the events start afresh. */
	public static synchronized StandInServer start() throws IOException {
		if (running == null) running = new StandInServer();
		synchronized (running.images) {
			for (String[] image : IMAGES) running.images.put(image[0], image.clone());
		}
		running.events.clear();
		return running;
	}

	public static synchronized void stop() {
		if (running != null) running.server.stop(0);
		running = null;
	}

	private StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The analytics events received so far, each one the parameters it was posted with. */
	public List<Map<String, String>> events() {
		synchronized (events) {
			return new ArrayList<Map<String, String>>(events);
		}
	}

	/** The stored image: pid, filename, title, description, alttext, author, down, fav. */
	public String[] image(String pid) {
		synchronized (images) {
			return images.get(pid).clone();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
		Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod())) {
			params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		try {
			if (path.equals("/") && "search".equals(params.get("method"))) {
				send(exchange, 200, "application/json", search(params.get("term")).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/new_images.php")) {
				send(exchange, 200, "application/json", newImages().toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/new_down_count.php") || path.equals("/new_fav_count.php")) {
				boolean down = path.equals("/new_down_count.php");
				String count = params.get(down ? "down" : "fav");
				synchronized (images) {
					String[] image = images.get(params.get("pid"));
					if (image == null || count == null) {
						send(exchange, 200, "application/json", "{\"success\":0}".getBytes(StandardCharsets.UTF_8));
						return;
					}
					image[down ? 6 : 7] = count;
				}
				send(exchange, 200, "application/json", "{\"success\":1}".getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/wp-content/gallery/")) {
				File file = new File(GALLERY, path.substring("/wp-content/gallery/".length()));
				if (file.isFile()) {
					send(exchange, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.equals("/event") && "POST".equals(exchange.getRequestMethod())) {
				events.add(params);
				System.out.println("analytics event " + params.get("event") + " " + params.get("taskId"));
				send(exchange, 200, "application/json", "{\"success\":1}".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject search(String term) throws JSONException {
		String t = term == null ? "" : term.trim().toLowerCase();
		JSONArray found = new JSONArray();
		synchronized (images) {
			for (String[] image : images.values()) {
				if (t.length() == 0 || !(image[2] + " " + image[3] + " " + image[4]).toLowerCase().contains(t)) continue;
				JSONObject cache = new JSONObject().put("pid", image[0]).put("filename", image[1]).put("title", image[2])
						.put("description", image[3]).put("alttext", image[4]).put("author", image[5])
						.put("down", image[6]).put("fav", image[7]);
				found.put(new JSONObject().put("_ngiw", new JSONObject().put("_cache", cache)));
			}
		}
		return new JSONObject().put("images", found);
	}

	private JSONArray newImages() throws JSONException {
		JSONArray list = new JSONArray();
		synchronized (images) {
			for (String[] image : images.values()) {
				list.put(new JSONObject().put("pid", image[0]).put("filename", image[1]).put("down", image[6])
						.put("fav", image[7]).put("gallery", image[2]).put("description", image[3]));
			}
		}
		return list;
	}

	private static Map<String, String> form(String encoded) throws UnsupportedEncodingException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (encoded == null) return params;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
