/*
 * Stand-in for the app server's talk board (action "talk"), in memory: list by category (all,
 * 5km / 10km / 20km from the sender's location, my) with length/lastIdx paging, write (with an
 * optional photo part "uploadedfile"), delete (own posts only), myTalk and report; the post photos
 * (/talkPhoto.php?idx=) and the write screen's notice page (/webview/talkNotice.php).
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TalkRoutes {

	public static class Post {
		public int id;
		public String userId;
		public String content;
		public double latitude;
		public double longitude;
		public boolean showProfilePhoto;
		public byte[] photo;
	}

	public static class Report {
		public String userId;
		public String targetId;
		public String content;
		public String reportContent;
	}

	/** Newest last; guarded by the list itself. */
	public static final List<Post> posts = new ArrayList<Post>();
	public static final List<Report> reports = new ArrayList<Report>();
	private static int nextId = 0;

	static void register(AppServer s) {
		s.routes.put("talk/list", TalkRoutes::list);
		s.routes.put("talk/write", TalkRoutes::write);
		s.routes.put("talk/delete", TalkRoutes::delete);
		s.routes.put("talk/myTalk", TalkRoutes::myTalk);
		s.routes.put("talk/report", TalkRoutes::report);
		s.pages.put("/talkPhoto.php", request -> {
			synchronized (posts) {
				Post post = find(request.params.get("idx"));
				return post == null ? null : post.photo;
			}
		});
		s.pages.put("/webview/talkNotice.php", request -> ("<html><body>"
				+ "<p>토크는 1~200자로 쓸 수 있고, 사진은 한 장 첨부할 수 있습니다.</p>"
				+ "<p>부적합한 내용이나 사진은 삭제되고 이용이 제한됩니다.</p>"
				+ "</body></html>").getBytes("UTF-8"));
	}

	private static String list(AppServer.User user, JSONObject v, AppServer.Request request) throws Exception {
		String category = v.optString("category");
		double latitude = v.optDouble("latitude", 0);
		double longitude = v.optDouble("longitude", 0);
		int length = v.optInt("length", 20);
		int lastIdx = v.optInt("lastIdx", 0);
		double limit = category.equals("5km") ? 5 : category.equals("10km") ? 10 : category.equals("20km") ? 20 : -1;
		JSONArray array = new JSONArray();
		synchronized (posts) {
			for (int i = posts.size() - 1; i >= 0 && array.length() < length; i--) {
				Post post = posts.get(i);
				double distance = ProfileRoutes.distance(latitude, longitude, post.latitude, post.longitude);
				if ((lastIdx > 0 && post.id >= lastIdx)
						|| (category.equals("my") && !post.userId.equals(user.userId))
						|| (limit > 0 && distance > limit)) {
					continue;
				}
				AppServer.User author = AppServer.get().users.get(post.userId);
				boolean hasPhoto = author.photoName.length() > 0;
				JSONObject json = new JSONObject();
				json.put("id", String.valueOf(post.id));
				json.put("userId", post.userId);
				json.put("name", author.nickname);
				json.put("gender", author.gender);
				json.put("age", String.valueOf(author.birthYear > 0 ? Calendar.getInstance().get(Calendar.YEAR) - author.birthYear + 1 : 0));
				json.put("region", author.region);
				json.put("distance", String.format(java.util.Locale.US, "%.1f", distance));
				json.put("content", post.content);
				json.put("photoStatus", post.photo != null ? "Y" : "N");
				json.put("photoUri", post.photo != null ? newapp.picture.test.AppConfig.baseUrl + "/talkPhoto.php?idx=" + post.id : "");
				json.put("showProfileYn", post.showProfilePhoto ? "Y" : "N");
				json.put("profilePhotoYn", hasPhoto ? "Y" : "N");
				json.put("profileConfirmYn", hasPhoto ? "Y" : "N");
				json.put("photoDate", "");
				array.put(json);
			}
		}
		return array.toString();
	}

	private static String write(AppServer.User user, JSONObject v, AppServer.Request request) throws Exception {
		Post post = new Post();
		post.userId = user.userId;
		// The app doubles single quotes for the SQL literal; stored, they are single again.
		post.content = URLDecoder.decode(v.getString("content"), "UTF-8").replace("''", "'");
		post.latitude = v.optDouble("latitude", 0);
		post.longitude = v.optDouble("longitude", 0);
		post.showProfilePhoto = v.optString("showProfilePhotoYN").equals("Y");
		post.photo = request.files.get("uploadedfile");
		user.latitude = post.latitude;
		user.longitude = post.longitude;
		synchronized (posts) {
			post.id = ++nextId;
			posts.add(post);
		}
		return new JSONObject().put("result", "게시물이 등록되었습니다.").toString();
	}

	private static String delete(AppServer.User user, JSONObject v, AppServer.Request request) throws Exception {
		JSONObject json = new JSONObject();
		synchronized (posts) {
			Post post = find(v.optString("idx"));
			if (post == null) {
				json.put("result", "fail").put("msg", "존재하지 않는 게시물입니다.");
			} else if (!post.userId.equals(user.userId)) {
				json.put("result", "fail").put("msg", "본인의 게시물만 삭제할 수 있습니다.");
			} else {
				posts.remove(post);
				json.put("result", "delete");
			}
		}
		return json.toString();
	}

	private static String myTalk(AppServer.User user, JSONObject v, AppServer.Request request) throws Exception {
		JSONObject json = new JSONObject().put("result", "success");
		synchronized (posts) {
			for (int i = posts.size() - 1; i >= 0; i--) {
				Post post = posts.get(i);
				if (post.userId.equals(user.userId)) {
					json.put("content", post.content);
					json.put("isShowProfilePhoto", post.showProfilePhoto);
					break;
				}
			}
		}
		return json.toString();
	}

	private static String report(AppServer.User user, JSONObject v, AppServer.Request request) throws Exception {
		Report report = new Report();
		report.userId = user.userId;
		report.targetId = v.getString("targetid");
		report.content = URLDecoder.decode(v.getString("content"), "UTF-8");
		report.reportContent = URLDecoder.decode(v.getString("reportContent"), "UTF-8");
		if (!AppServer.get().users.containsKey(report.targetId)) {
			return new JSONObject().put("result", "fail").put("msg", "존재하지 않는 사용자입니다.").toString();
		}
		synchronized (reports) {
			reports.add(report);
		}
		return new JSONObject().put("result", "success").toString();
	}

	private static Post find(String idx) {
		for (Post post : posts) {
			if (String.valueOf(post.id).equals(idx)) {
				return post;
			}
		}
		return null;
	}
}
