package newapp.picture.test.around.model;

import org.json.JSONObject;

/**
 * One user of the around list, read from a row of the server's JSON array.
 */
public class AroundItem {
	public String userId;
	public String nickname;
	/** "남" or "여". */
	public String gender;
	/** Year of birth. */
	public int birth;
	public String intro;
	public String photoYn;
	public String photoConfirmYn;
	public String photoName;
	/** "yyyy-MM-dd HH:mm:ss" */
	public String lastAccess;
	public double latitude;
	public double longitude;

	public AroundItem(JSONObject json) throws Exception {
		userId = json.getString("userid");
		nickname = json.getString("nickname");
		gender = json.getString("sex");
		birth = json.getInt("birthYear");
		intro = json.optString("intro", "");
		photoYn = json.optString("photoYN", "N");
		photoConfirmYn = json.optString("photoConfirmYN", "N");
		photoName = json.optString("photoName", "");
		lastAccess = json.optString("lastAccess", "");
		latitude = json.getDouble("latitude");
		longitude = json.getDouble("longitude");
	}
}
