/*
 * Stand-in for the app server's around and profile parts, in memory: the around list (users of one
 * sex by distance or by last access, a page of 100 from "start"), the profile's photo check, the
 * profile change with an uploaded photo ("photo" part), the sex-change lock (one change a week),
 * and the profile photos and their thumbnails at the path of AppConfig.PHOTO_URL.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import newapp.picture.test.AppConfig;

public class ProfileRoutes {

	/** A user's profile photo; others see it only once it is confirmed. */
	public static class Photo {
		public byte[] data;
		public byte[] thumb;
		public String name;
		public String date;
		public boolean confirmed;
	}

	public static final long WEEK = 7L * 24 * 60 * 60 * 1000;
	public static final String SEX_LOCK_MSG = "성별 변경은 일주일에 한번만 가능합니다.";
	public static int pageSize = 100;
	private static final int THUMB_SIZE = 120;

	/** By user id. */
	public static final Map<String, Photo> photos = new ConcurrentHashMap<String, Photo>();
	/** By user id: when the user last logged in or used these routes (millis). */
	public static final Map<String, Long> lastAccess = new ConcurrentHashMap<String, Long>();
	/** By user id: when the user's sex last changed (millis). */
	public static final Map<String, Long> sexChanged = new ConcurrentHashMap<String, Long>();

	static void register(final AppServer s) throws Exception {
		final AppServer.Route login = s.routes.get("login/");
		s.routes.put("login/", (user, v, request) -> {
			String reply = login.handle(user, v, request);
			String userId = new JSONObject(reply).optString("userid");
			if (userId.length() > 0) {
				lastAccess.put(userId, System.currentTimeMillis());
			}
			return reply;
		});
		s.routes.put("around/list", (user, v, request) -> around(s, user, v));
		s.routes.put("profile/photoCheck", (user, v, request) -> photoCheck(s, user, v));
		s.routes.put("profile/modify", (user, v, request) -> modify(user, v, request));
		s.routes.put("sexCheck/", (user, v, request) -> sexCheck(user));
		s.pages.put(new URL(AppConfig.PHOTO_URL).getPath(), ProfileRoutes::photo);
	}

	private static String fail(String msg) throws Exception {
		return new JSONObject().put("result", "fail").put("msg", msg).toString();
	}

	private static String sexCode(String gender) {
		return gender.equals("남") ? "M" : gender.equals("여") ? "F" : "";
	}

	private static String format(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/** Great-circle distance in km. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Users with a profile and a location, of the type's sex, nearest or latest first. */
	private static String around(AppServer s, AppServer.User me, JSONObject v) throws Exception {
		String type = v.optString("type");
		if (!type.matches("(near|recent)[FM]")) {
			return fail("잘못된 요청입니다.");
		}
		lastAccess.put(me.userId, System.currentTimeMillis());
		final double lat = v.optDouble("latitude", 0);
		final double lon = v.optDouble("longitude", 0);
		me.latitude = lat;
		me.longitude = lon;
		String gender = type.endsWith("F") ? "여" : "남";
		List<AppServer.User> found = new ArrayList<AppServer.User>();
		for (AppServer.User u : s.users.values()) {
			if (u.nickname.length() > 0 && u.gender.equals(gender) && u.latitude > 0 && u.longitude > 0) {
				found.add(u);
			}
		}
		if (type.startsWith("near")) {
			found.sort(Comparator.comparingDouble(u -> distance(lat, lon, u.latitude, u.longitude)));
		} else {
			found.sort(Comparator.comparingLong((AppServer.User u) -> lastAccess.getOrDefault(u.userId, 0L)).reversed());
		}
		int start = Math.max(0, v.optInt("start", 0));
		JSONArray rows = new JSONArray();
		for (int i = start; i < found.size() && i < start + pageSize; i++) {
			AppServer.User u = found.get(i);
			Photo photo = photos.get(u.userId);
			Long access = lastAccess.get(u.userId);
			rows.put(new JSONObject()
					.put("userid", u.userId)
					.put("nickname", u.nickname)
					.put("sex", u.gender)
					.put("birthYear", u.birthYear)
					.put("intro", u.intro)
					.put("photoYN", photo != null ? "Y" : "N")
					.put("photoConfirmYN", photo != null && photo.confirmed ? "Y" : "N")
					.put("photoName", photo != null ? photo.name : "")
					.put("lastAccess", access != null ? format(access) : "")
					.put("latitude", u.latitude)
					.put("longitude", u.longitude));
		}
		return rows.toString();
	}

	private static String photoCheck(AppServer s, AppServer.User me, JSONObject v) throws Exception {
		lastAccess.put(me.userId, System.currentTimeMillis());
		AppServer.User u = s.users.get(v.optString("userid"));
		if (u == null) {
			return fail("회원 정보가 없습니다.");
		}
		Photo photo = photos.get(u.userId);
		return new JSONObject().put("result", "success")
				.put("photoYN", photo != null ? "Y" : "N")
				.put("photoConfirmYN", photo != null && photo.confirmed ? "Y" : "N")
				.put("photoDate", photo != null ? photo.date : "")
				.toString();
	}

	/** "M" or "F" (the sex that stays) while a change made within a week locks it, else "ok". */
	private static String sexCheck(AppServer.User me) throws Exception {
		lastAccess.put(me.userId, System.currentTimeMillis());
		Long changed = sexChanged.get(me.userId);
		if (changed != null && System.currentTimeMillis() - changed < WEEK && sexCode(me.gender).length() > 0) {
			return new JSONObject().put("result", sexCode(me.gender))
					.put("msg", SEX_LOCK_MSG + " (" + format(changed + WEEK) + " 이후 가능)").toString();
		}
		return new JSONObject().put("result", "ok").toString();
	}

	/** The caller's own profile: fields arrive URL-encoded; "photo" is an optional image part. */
	private static String modify(AppServer.User me, JSONObject v, AppServer.Request request) throws Exception {
		if (!me.userId.equals(v.optString("userid"))) {
			return fail("본인의 프로필만 수정할 수 있습니다.");
		}
		lastAccess.put(me.userId, System.currentTimeMillis());
		String nickname = URLDecoder.decode(v.optString("nickname", me.nickname), "UTF-8").trim();
		String sex = URLDecoder.decode(v.optString("sex", sexCode(me.gender)), "UTF-8");
		String intro = URLDecoder.decode(v.optString("intro", me.intro), "UTF-8").trim();
		int birthYear;
		try {
			birthYear = Integer.parseInt(URLDecoder.decode(v.optString("birthYear", "" + me.birthYear), "UTF-8"));
		} catch (NumberFormatException e) {
			return fail("나이를 확인해 주세요.");
		}
		if (nickname.length() < 2 || nickname.length() > 8) {
			return fail("닉네임을 2~8자 이내로 입력해 주세요.");
		}
		if (!sex.equals("M") && !sex.equals("F")) {
			return fail("성별을 선택해 주세요.");
		}
		if (intro.length() == 0) {
			return fail("한줄소개를 입력해주세요.");
		}
		String gender = sex.equals("M") ? "남" : "여";
		boolean sexChange = me.gender.length() > 0 && !me.gender.equals(gender);
		if (sexChange && new JSONObject(sexCheck(me)).getString("result").length() == 1) {
			return fail(SEX_LOCK_MSG);
		}
		byte[] data = request.files.get("photo");
		if (data != null) {
			Photo photo = new Photo();
			photo.data = data;
			photo.thumb = thumbnail(data);
			photo.name = request.fileNames.get("photo");
			photo.date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			photos.put(me.userId, photo);
			me.photoName = photo.name;
		}
		if (sexChange) {
			sexChanged.put(me.userId, System.currentTimeMillis());
		}
		me.nickname = nickname;
		me.gender = gender;
		me.birthYear = birthYear;
		me.intro = intro;
		return new JSONObject().put("result", "success")
				.put("nickname", nickname)
				.put("sex", gender)
				.put("birthYear", birthYear)
				.put("intro", intro)
				.toString();
	}

	/** The image scaled down to fit THUMB_SIZE, as PNG; an image ImageIO cannot read stays as it is. */
	static byte[] thumbnail(byte[] data) throws Exception {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		if (image == null) {
			return data;
		}
		double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(image.getWidth(), image.getHeight()));
		int w = Math.max(1, (int) (image.getWidth() * scale));
		int h = Math.max(1, (int) (image.getHeight() * scale));
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		thumb.createGraphics().drawImage(image.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "png", out);
		return out.toByteArray();
	}

	/** GET name=Base64(user id) [&type=thumbNail]: the user's photo, null (404) when there is none. */
	private static byte[] photo(AppServer.Request request) throws Exception {
		String name = request.params.get("name");
		if (name == null) {
			return null;
		}
		String userId;
		try {
			userId = new String(Base64.getDecoder().decode(name.replace(' ', '+').trim()), "UTF-8");
		} catch (IllegalArgumentException e) {
			return null;
		}
		Photo photo = photos.get(userId);
		if (photo == null) {
			return null;
		}
		return "thumbNail".equals(request.params.get("type")) ? photo.thumb : photo.data;
	}
}
