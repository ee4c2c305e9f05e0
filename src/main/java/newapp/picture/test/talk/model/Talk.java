package newapp.picture.test.talk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One talk post as the server's list sends it. A missing required field throws, so the list task
 * stops at that entry.
 */
public class Talk {
	public String id;
	public String userId;
	public String name;
	public String gender;
	public String age;
	public String region;
	/** Kilometres from the reader, as a decimal string. */
	public String distance;
	public String content;
	/** "Y" a post photo, "C" a photo being checked, "N" none. */
	public String photoStatus;
	public String photoUri;
	public String showProfileYn;
	public String profilePhotoYn;
	public String profileConfirmYn;
	public String photoDate;

	public Talk(JSONObject json) throws JSONException {
		id = json.getString("id");
		userId = json.getString("userId");
		name = json.getString("name");
		gender = json.getString("gender");
		age = json.getString("age");
		region = json.getString("region");
		distance = json.getString("distance");
		content = json.getString("content");
		photoStatus = json.optString("photoStatus", "N");
		photoUri = json.optString("photoUri", "");
		showProfileYn = json.optString("showProfileYn", "N");
		profilePhotoYn = json.optString("profilePhotoYn", "N");
		profileConfirmYn = json.optString("profileConfirmYn", "N");
		photoDate = json.optString("photoDate", "");
	}

	public String getGender() {
		return gender;
	}

	public String getRegion() {
		return region;
	}

	public String getPhotoUri() {
		return photoUri;
	}
}
