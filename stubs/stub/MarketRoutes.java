/*
 * Stand-in for the app server's market board (action "market"), in memory: list by category with
 * length/lastIdx paging and distances, write (with or without a photo uploaded as "uploadedfile"),
 * delete (own posts only), myTalk (the user's latest post of a category), report; the post photos
 * (GET /marketPhoto.php?name=) and the market notice page (GET /webview/marketNotice.php).
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class MarketRoutes {

	public static class Post {
		public int idx;
		public String userId;
		public String category;
		public String content;
		public double latitude;
		public double longitude;
		/** "" when the post has no photo */
		public String photo = "";
	}

	public static class Report {
		public String userId;
		public String targetId;
		public String content;
		public String reportContent;
	}

	private static final String[][] LABELS = { { "mobile", "모바일" }, { "computer", "컴퓨터" },
			{ "elecron", "가전" }, { "luxury", "명품" }, { "fashion", "패션" }, { "coupon", "쿠폰" },
			{ "pet", "애완" }, { "living", "생활" }, { "beauty", "뷰티" }, { "book", "도서" },
			{ "game", "게임" }, { "etc", "기타" } };

	/** Newest last; idx grows with each post. */
	public static final List<Post> posts = new ArrayList<Post>();
	public static final List<Report> reports = new ArrayList<Report>();
	public static final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();
	private static int nextIdx = 0;
	private static AppServer server;

	static void register(AppServer s) {
		server = s;
		s.routes.put("market/list", MarketRoutes::list);
		s.routes.put("market/write", MarketRoutes::write);
		s.routes.put("market/delete", MarketRoutes::delete);
		s.routes.put("market/myTalk", MarketRoutes::myTalk);
		s.routes.put("market/report", MarketRoutes::report);
		s.pages.put("/marketPhoto.php", r -> photos.get(String.valueOf(r.params.get("name"))));
		s.pages.put("/webview/marketNotice.php", r -> ("<html><body><p>장터 이용안내: 거래는 직접 만나서 하시고,"
				+ " 부적합한 글은 신고해 주세요.</p></body></html>").getBytes("UTF-8"));
	}

	private static String label(String category) {
		for (String[] pair : LABELS) {
			if (pair[0].equals(category)) {
				return "[" + pair[1] + "]";
			}
		}
		return null;
	}

	private static synchronized String list(AppServer.User user, JSONObject v, AppServer.Request r) throws Exception {
		String category = v.optString("category", "all");
		int length = v.optInt("length", 20);
		int lastIdx = v.optInt("lastIdx", 0);
		JSONArray array = new JSONArray();
		for (int i = posts.size() - 1; i >= 0 && array.length() < length; i--) {
			Post post = posts.get(i);
			if ((lastIdx > 0 && post.idx >= lastIdx) || !(category.equals("all") || category.equals(post.category))) {
				continue;
			}
			AppServer.User writer = server.users.get(post.userId);
			JSONObject json = new JSONObject();
			json.put("idx", String.valueOf(post.idx));
			json.put("userid", post.userId);
			json.put("nickname", writer.nickname);
			json.put("sex", writer.gender);
			json.put("age", writer.birthYear > 0 ? String.valueOf(java.time.Year.now().getValue() - writer.birthYear + 1) : "");
			json.put("region", writer.region);
			json.put("label", label(post.category));
			json.put("content", post.content);
			json.put("distance", String.valueOf(Math.round(ProfileRoutes.distance(v.optDouble("latitude"), v.optDouble("longitude"), post.latitude, post.longitude) * 10) / 10.0));
			json.put("photoState", post.photo.isEmpty() ? "N" : "Y");
			json.put("photo", post.photo);
			array.put(json);
		}
		return array.toString();
	}

	private static synchronized String write(AppServer.User user, JSONObject v, AppServer.Request r) throws Exception {
		String content = URLDecoder.decode(v.optString("content"), "UTF-8").replace("''", "'");
		String category = v.optString("category");
		JSONObject reply = new JSONObject();
		Pattern banned = server.bannedWords.isEmpty() ? null : Pattern.compile(String.join("|", server.bannedWords));
		if (label(category) == null || content.isEmpty() || content.length() > 200
				|| (banned != null && banned.matcher(content).find())) {
			reply.put("result", "등록할 수 없는 내용입니다.");
			reply.put("close", false);
			return reply.toString();
		}
		Post post = new Post();
		post.idx = ++nextIdx;
		post.userId = user.userId;
		post.category = category;
		post.content = content;
		post.latitude = v.optDouble("latitude");
		post.longitude = v.optDouble("longitude");
		byte[] photo = r.files.get("uploadedfile");
		if (photo != null) {
			post.photo = "m" + post.idx + ".png";
			photos.put(post.photo, photo);
		}
		posts.add(post);
		reply.put("result", "등록되었습니다.");
		reply.put("point", user.point);
		reply.put("close", true);
		return reply.toString();
	}

	private static synchronized String delete(AppServer.User user, JSONObject v, AppServer.Request r) throws Exception {
		JSONObject reply = new JSONObject();
		for (Post post : posts) {
			if (String.valueOf(post.idx).equals(v.optString("idx"))) {
				if (!post.userId.equals(user.userId)) {
					reply.put("result", "fail");
					reply.put("msg", "본인의 게시물만 삭제할 수 있습니다.");
					return reply.toString();
				}
				posts.remove(post);
				photos.remove(post.photo);
				reply.put("result", "delete");
				return reply.toString();
			}
		}
		reply.put("result", "fail");
		reply.put("msg", "게시물이 존재하지 않습니다.");
		return reply.toString();
	}

	private static synchronized String myTalk(AppServer.User user, JSONObject v, AppServer.Request r) throws Exception {
		JSONObject reply = new JSONObject();
		for (int i = posts.size() - 1; i >= 0; i--) {
			Post post = posts.get(i);
			if (post.userId.equals(user.userId) && post.category.equals(v.optString("category"))) {
				reply.put("result", "success");
				reply.put("category", post.category);
				reply.put("content", post.content);
				return reply.toString();
			}
		}
		reply.put("result", "none");
		return reply.toString();
	}

	private static synchronized String report(AppServer.User user, JSONObject v, AppServer.Request r) throws Exception {
		JSONObject reply = new JSONObject();
		if (!server.users.containsKey(v.optString("targetid"))) {
			reply.put("result", "fail");
			reply.put("msg", "신고할 사용자가 없습니다.");
			return reply.toString();
		}
		Report report = new Report();
		report.userId = user.userId;
		report.targetId = v.optString("targetid");
		report.content = URLDecoder.decode(v.optString("content"), "UTF-8");
		report.reportContent = URLDecoder.decode(v.optString("reportContent"), "UTF-8");
		reports.add(report);
		reply.put("result", "success");
		return reply.toString();
	}
}
