/*
 * Stand-in for the app's API server (login, profile, talk, market, around, notes, photos, notice
 * pages), in memory, on this machine. A request carries "t" (the user id) and "v" (the JSON body,
 * encrypted with that user's key by com.common.net.CryptoHelper); the server decrypts "v" and hands
 * it to the route registered for its "action" and "actionType". GET paths (photos, pages) have
 * routes of their own. Each area registers its routes in start().
 */
package stub;

import com.common.net.CryptoHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AppServer {

	/** Answers one decrypted request: the text sent back. */
	public interface Route {
		String handle(User user, JSONObject v, Request request) throws Exception;
	}

	/** Answers a GET (or a POST without "v"): the bytes sent back, null for 404. */
	public interface PageRoute {
		byte[] handle(Request request) throws Exception;
	}

	public static class User {
		public String userId;
		public String key;
		public String deviceId;
		public String nickname = "";
		public String gender = "";
		public int birthYear = 0;
		public String region = "";
		public String intro = "";
		public int level = 1;
		public int point = 100;
		/** "ok", "nok" or "noe" (restricted until limitUntil). */
		public String status = "ok";
		public String limitUntil = "";
		public double latitude;
		public double longitude;
		public String photoName = "";
	}

	/** A parsed request: form or multipart fields, uploaded files, query parameters. */
	public static class Request {
		public String path;
		public final Map<String, String> params = new HashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
		public final Map<String, String> fileNames = new HashMap<String, String>();
	}

	private static AppServer instance;

	public final Map<String, User> users = new ConcurrentHashMap<String, User>();
	public final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
	public final Map<String, PageRoute> pages = new ConcurrentHashMap<String, PageRoute>();
	/** Words that login hands to the app as its banned-word pattern. */
	public final List<String> bannedWords = new ArrayList<String>();
	private final AtomicInteger nextUser = new AtomicInteger(1000);
	private HttpServer http;

	/** Starts the server once on the port of AppConfig.baseUrl; later calls return it. */
	public static synchronized AppServer start() throws Exception {
		if (instance == null) {
			AppServer s = new AppServer();
			int port = new java.net.URL(newapp.picture.test.AppConfig.baseUrl).getPort();
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.http.createContext("/", s::serve);
			s.http.start();
			s.routes.put("login/", s::login);
			NoteRoutes.register(s);
			TalkRoutes.register(s);
			MarketRoutes.register(s);
			ProfileRoutes.register(s);
			instance = s;
		}
		return instance;
	}

	public static AppServer get() {
		return instance;
	}

	public User userByDevice(String deviceId) {
		for (User u : users.values()) {
			if (deviceId.equals(u.deviceId)) {
				return u;
			}
		}
		return null;
	}

	/** A new user (with an empty profile) and its key, for the device. */
	public User addUser(String deviceId) {
		User user = new User();
		user.userId = String.valueOf(nextUser.incrementAndGet());
		user.key = Long.toHexString(Double.doubleToLongBits(Math.random()));
		user.deviceId = deviceId;
		users.put(user.userId, user);
		return user;
	}

	/** Login by device id: a new device gets a new user. */
	private String login(User ignored, JSONObject v, Request request) throws Exception {
		String deviceId = request.params.get("deviceId");
		User user = userByDevice(deviceId);
		if (user == null) {
			user = addUser(deviceId);
		}
		JSONObject json = new JSONObject();
		json.put("result", user.status);
		json.put("limitUntil", user.limitUntil);
		if (!user.status.equals("nok")) {
			json.put("userid", user.userId);
			json.put("key", user.key);
			json.put("nickname", user.nickname);
			json.put("sex", user.gender);
			json.put("birthYear", user.birthYear);
			json.put("region", user.region);
			json.put("intro", user.intro);
			json.put("level", user.level);
			json.put("point", user.point);
			json.put("bannedWords", String.join("|", bannedWords));
		}
		return json.toString();
	}

	private void serve(HttpExchange exchange) {
		try {
			Request request = parse(exchange);
			byte[] body = null;
			String v = request.params.get("v");
			if (request.path.endsWith("/login.php")) {
				body = routes.get("login/").handle(null, null, request).getBytes("UTF-8");
			} else if (v != null) {
				User user = users.get(String.valueOf(request.params.get("t")));
				if (user != null) {
					// a "v" in the query (MarketWriteActivity's post) is decoded once already: a
					// second decode turns its Base64 "+" into " ", which Base64 never holds
					JSONObject json = new JSONObject(new CryptoHelper(user.key).decrypt(CryptoHelper.decode(v).replace(' ', '+')));
					Route route = routes.get(json.optString("action") + "/" + json.optString("actionType"));
					if (route != null) {
						body = route.handle(user, json, request).getBytes("UTF-8");
					}
				}
			} else {
				PageRoute page = pages.get(request.path);
				if (page != null) {
					body = page.handle(request);
				}
			}
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				exchange.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		}
		exchange.close();
	}

	private static Request parse(HttpExchange exchange) throws Exception {
		Request request = new Request();
		request.path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			parseForm(query, request.params);
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) > 0) {
			buffer.write(chunk, 0, n);
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(buffer.toByteArray(), type.substring(type.indexOf("boundary=") + 9), request);
		} else if (buffer.size() > 0) {
			parseForm(buffer.toString("UTF-8"), request.params);
		}
		return request;
	}

	private static void parseForm(String form, Map<String, String> params) throws Exception {
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Request request) throws Exception {
		String text = new String(body, "ISO-8859-1");
		String delimiter = "--" + boundary;
		for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
			String name = between(headers, "name=\"", "\"");
			String fileName = between(headers, "filename=\"", "\"");
			if (fileName != null) {
				request.files.put(name, content.getBytes("ISO-8859-1"));
				request.fileNames.put(name, new String(fileName.getBytes("ISO-8859-1"), "UTF-8"));
			} else if (name != null) {
				request.params.put(name, new String(content.getBytes("ISO-8859-1"), "UTF-8"));
			}
		}
	}

	private static String between(String text, String start, String end) {
		int i = text.indexOf(start);
		if (i < 0) {
			return null;
		}
		i += start.length();
		return text.substring(i, text.indexOf(end, i));
	}
}
