/*
 * The app server's note routes (action "note"), part of the AppServer stand-in, in memory: send
 * a text or photo note (costs AppConfig.pointCost points), the user's conversations and notes,
 * read, read all, delete (for both sides), report; and the note photos at /photo.php
 * (name = Base64 of the stored name, "&type=thumbNail" for a small copy). Also "point/charge",
 * which adds the points of a paid purchase.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import newapp.picture.test.AppConfig;

public class NoteRoutes {

	public static class Note {
		public int idx;
		public String from, to, msg, msgType, category, regDate;
		public boolean read;
	}

	private static NoteRoutes instance;

	public final List<Note> notes = new ArrayList<Note>();
	/** Each report: the reporter, the reported user, the infos sent and the conversation. */
	public final List<JSONObject> reports = new ArrayList<JSONObject>();
	public final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();
	/** Points each product adds once paid. */
	public final Map<String, Integer> products = new LinkedHashMap<String, Integer>();
	private int nextIdx = 1;
	private AppServer server;

	public static NoteRoutes get() {
		return instance;
	}

	static void register(AppServer s) {
		NoteRoutes r = new NoteRoutes();
		r.server = s;
		r.products.put("point_300", 300);
		r.products.put("point_1000", 1000);
		s.routes.put("note/send", r::send);
		s.routes.put("note/photo", r::send);
		s.routes.put("note/list", r::list);
		s.routes.put("note/read", r::read);
		s.routes.put("note/readAll", r::read);
		s.routes.put("note/delete", r::delete);
		s.routes.put("note/report", r::report);
		s.routes.put("point/charge", r::charge);
		s.pages.put("/photo.php", r::photo);
		instance = r;
	}

	private static String fail(String msg) throws Exception {
		return new JSONObject().put("result", "fail").put("msg", msg).toString();
	}

	private synchronized String send(AppServer.User user, JSONObject v, AppServer.Request request) throws Exception {
		if (!user.status.equals("ok")) {
			return fail("쪽지를 보낼 수 없는 상태입니다.");
		}
		AppServer.User target = server.users.get(v.optString("targetid"));
		if (target == null || target == user) {
			return fail("받는 회원이 없습니다.");
		}
		String msg = v.optString("msg").trim();
		boolean photo = v.optString("actionType").equals("photo");
		if (photo) {
			byte[] file = request.files.get("photo");
			if (file == null) {
				return fail("사진이 없습니다.");
			}
			msg = "note" + nextIdx + "_" + request.fileNames.get("photo");
		} else if (msg.isEmpty() || msg.length() > 500) {
			return fail("쪽지는 1~500자로 쓸 수 있습니다.");
		}
		if (user.point < AppConfig.pointCost) {
			return new JSONObject().put("result", "point").put("point", user.point).toString();
		}
		user.point -= AppConfig.pointCost;
		if (photo) {
			photos.put(msg, request.files.get("photo"));
		}
		Note note = new Note();
		note.idx = nextIdx++;
		note.from = user.userId;
		note.to = target.userId;
		note.msg = msg;
		note.msgType = photo ? "photo" : "text";
		note.category = v.optString("category");
		note.regDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		notes.add(note);
		return new JSONObject().put("result", "success").put("idx", note.idx).put("msg", note.msg)
				.put("regDate", note.regDate).put("point", user.point).toString();
	}

	/** The user's conversations, newest note last in each, and all their notes. */
	private synchronized String list(AppServer.User user, JSONObject v, AppServer.Request request) throws Exception {
		Map<String, JSONObject> rows = new LinkedHashMap<String, JSONObject>();
		JSONArray all = new JSONArray();
		for (Note note : notes) {
			String other = note.from.equals(user.userId) ? note.to : note.to.equals(user.userId) ? note.from : null;
			if (other == null) {
				continue;
			}
			all.put(new JSONObject().put("idx", note.idx).put("userid", note.from).put("targetid", note.to)
					.put("msg", note.msg).put("msgType", note.msgType).put("regDate", note.regDate));
			JSONObject row = rows.get(other);
			if (row == null) {
				AppServer.User u = server.users.get(other);
				row = new JSONObject().put("targetid", other).put("targetNickname", u.nickname)
						.put("targetSex", u.gender.equals("남") ? "M" : "F").put("targetBirthYear", u.birthYear)
						.put("distance", distance(user, u)).put("unConfirmCnt", 0);
				rows.put(other, row);
			}
			row.put("msg", note.msgType.equals("photo") ? "(사진)" : note.msg).put("regDate", note.regDate);
			if (note.to.equals(user.userId) && !note.read) {
				row.put("unConfirmCnt", row.getInt("unConfirmCnt") + 1);
			}
		}
		return new JSONObject().put("result", "success").put("list", new JSONArray(rows.values())).put("notes", all).toString();
	}

	private static String distance(AppServer.User a, AppServer.User b) {
		return Math.round(ProfileRoutes.distance(a.latitude, a.longitude, b.latitude, b.longitude)) + "km";
	}

	/** Marks read the notes to the user from targetid, or all of them (readAll). */
	private synchronized String read(AppServer.User user, JSONObject v, AppServer.Request request) throws Exception {
		String from = v.optString("actionType").equals("readAll") ? null : v.optString("targetid");
		for (Note note : notes) {
			if (note.to.equals(user.userId) && (from == null || note.from.equals(from))) {
				note.read = true;
			}
		}
		return new JSONObject().put("result", "success").toString();
	}

	/** Deletes the notes between the user and each of targetids, for both sides. */
	private synchronized String delete(AppServer.User user, JSONObject v, AppServer.Request request) throws Exception {
		JSONArray targets = v.getJSONArray("targetids");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < targets.length(); i++) {
			ids.add(targets.getString(i));
		}
		notes.removeIf(n -> (n.from.equals(user.userId) && ids.contains(n.to)) || (n.to.equals(user.userId) && ids.contains(n.from)));
		return new JSONObject().put("result", "success").toString();
	}

	private synchronized String report(AppServer.User user, JSONObject v, AppServer.Request request) throws Exception {
		String target = v.optString("targetid");
		if (!server.users.containsKey(target)) {
			return fail("신고할 회원이 없습니다.");
		}
		JSONArray talk = new JSONArray();
		for (Note note : notes) {
			if ((note.from.equals(user.userId) && note.to.equals(target)) || (note.to.equals(user.userId) && note.from.equals(target))) {
				talk.put(note.from + ": " + note.msg);
			}
		}
		reports.add(new JSONObject().put("userid", user.userId).put("targetid", target)
				.put("senderInfo", v.optString("senderInfo")).put("receiverInfo", v.optString("receiverInfo")).put("notes", talk));
		return new JSONObject().put("result", "success").toString();
	}

	/** Adds a paid product's points; the app calls it only after the billing said paid. */
	private synchronized String charge(AppServer.User user, JSONObject v, AppServer.Request request) throws Exception {
		Integer points = products.get(v.optString("productId"));
		if (points == null) {
			return fail("없는 상품입니다.");
		}
		user.point += points;
		return new JSONObject().put("result", "success").put("point", user.point).toString();
	}

	private byte[] photo(AppServer.Request request) throws Exception {
		// the query's "+" of Base64 arrives as a space
		String name = new String(Base64.getDecoder().decode(request.params.get("name").replace(' ', '+')), "UTF-8");
		byte[] bytes = photos.get(name);
		if (bytes == null || !"thumbNail".equals(request.params.get("type"))) {
			return bytes;
		}
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
		if (image == null || image.getWidth() <= 120) {
			return bytes;
		}
		int height = Math.max(1, image.getHeight() * 120 / image.getWidth());
		BufferedImage small = new BufferedImage(120, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.drawImage(image, 0, 0, 120, height, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, "png", out);
		return out.toByteArray();
	}
}
