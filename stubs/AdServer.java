/*
 * Stand-in ad server: not the real ad service, a plain replacement on the JDK's HTTP server that lets
 * the library run here. It reads stubs/ads.txt (the apps it accepts and the ads of each position),
 * serves the media files beside it, and answers the verify, ad-list and report addresses in the
 * library's wire format. Every request is printed with its parameters.
 * Run from the project's root: java stubs/AdServer.java [port]   (default 8090)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {

	// package names that verify accepts
	public final Set<String> apps = ConcurrentHashMap.newKeySet();
	// ad id -> shows after which a report withdraws the ad
	public final Map<String, Integer> times = new ConcurrentHashMap<>();
	// every request received: its parameters, and "path"
	public final List<Map<String, String>> got = new CopyOnWriteArrayList<>();
	// position -> group -> JSON objects of the ads
	private final Map<String, TreeMap<Integer, List<String>>> ads = new TreeMap<>();
	private final HttpServer server;

	public AdServer(int port) throws IOException, NoSuchAlgorithmException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		String base = "http://localhost:" + port();
		for (String line : Files.readAllLines(Path.of("stubs", "ads.txt"))) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("app")) {
				apps.add(f[1]);
			} else if (f[0].equals("ad")) {
				List<String> urls = new ArrayList<>();
				List<String> md5s = new ArrayList<>();
				for (String name : f[10].split(",")) {
					Path file = Path.of("stubs", name);
					urls.add(quote(base + "/media/" + name));
					md5s.add(quote(Files.exists(file) ? HexFormat.of().formatHex(
							MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))) : ""));
				}
				String ping = base + "/ping?adid=" + f[3] + "&ev=";
				times.put(f[3], Integer.parseInt(f[6]));
				ads.computeIfAbsent(f[1], k -> new TreeMap<>())
						.computeIfAbsent(Integer.parseInt(f[2]), k -> new ArrayList<>())
						.add("{\"adid\":" + quote(f[3]) + ",\"adposition\":" + f[1] + ",\"adtype\":" + f[4]
								+ ",\"seconds\":" + f[5] + ",\"times\":" + f[6] + ",\"iscloseadtag\":" + f[7]
								+ ",\"cipherkey\":" + quote(f[8])
								+ ",\"clickparams\":" + quote(f[9].equals("-") ? "" : f[9])
								+ ",\"admediaurls\":" + urls + ",\"md5s\":" + md5s
								+ ",\"onposeurls\":[" + quote(ping + "show") + "]"
								+ ",\"clickurls\":[" + quote(ping + "click") + "]}");
			}
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, String> p = new TreeMap<>();
		String query = x.getRequestURI().getRawQuery();
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		System.out.println("stand-in ad server: " + x.getRequestMethod() + " " + path + " " + p);
		p.put("path", path);
		got.add(p);
		int code = HttpURLConnection.HTTP_OK;
		byte[] reply = new byte[0];
		if (path.equals("/verify")) {
			reply = answer(apps.contains(p.get("packagename")) ? "1" : "0");
		} else if (path.equals("/ads")) {
			List<String> groups = new ArrayList<>();
			for (List<String> group : ads.getOrDefault(p.get("adposition"), new TreeMap<>()).values()) {
				groups.add(group.toString());
			}
			reply = groups.toString().getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/report")) {
			Integer limit = times.get(p.get("adid"));
			boolean withdrawn = limit == null || Integer.parseInt(p.getOrDefault("showtimes", "0")) >= limit;
			reply = answer(withdrawn ? "0" : "1");
		} else if (path.startsWith("/media/")) {
			Path file = Path.of("stubs", Path.of(path).getFileName().toString());
			if (Files.exists(file)) {
				reply = Files.readAllBytes(file);
			} else {
				code = HttpURLConnection.HTTP_NOT_FOUND;
			}
		} else if (!path.equals("/ping")) {
			code = HttpURLConnection.HTTP_NOT_FOUND;
		}
		x.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(reply);
		}
	}

	private static byte[] answer(String value) {
		return ("[[\"" + value + "\"]]").getBytes(StandardCharsets.UTF_8);
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws Exception {
		AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("stand-in ad server on http://localhost:" + server.port());
	}
}
