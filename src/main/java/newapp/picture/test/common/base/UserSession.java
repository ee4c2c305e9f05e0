/*
 * Wraps one private SharedPreferences file, "user_session", in a lazily created process-wide
 * singleton, with a getter and setter per stored value. Each setter writes through apply, so
 * getters see the change at once while the disk write happens in the background. Missing values
 * read as defaults: an empty string for text, 0 for numbers and true for the push flags.
 */
package newapp.picture.test.common.base;

import android.content.Context;
import android.content.SharedPreferences;

/** The logged-in user's values, kept in SharedPreferences. */
public class UserSession {

	private static UserSession instance;
	private final SharedPreferences prefs;

	private UserSession(Context context) {
		// The application context keeps the singleton from holding an Activity, and every caller
		// shares the one file.
		prefs = context.getApplicationContext().getSharedPreferences("user_session", Context.MODE_PRIVATE);
	}

	public static synchronized UserSession getInstance(Context context) {
		if (instance == null) {
			instance = new UserSession(context);
		}
		return instance;
	}

	private String get(String key) {
		// An unset key reads as "", so callers get a string to compare without a null check.
		return prefs.getString(key, "");
	}

	private void put(String key, String value) {
		// apply queues the disk write and returns at once, and a failed write is not reported
		// back.
		prefs.edit().putString(key, value).apply();
	}

	private int getInt(String key, int def) {
		return prefs.getInt(key, def);
	}

	private void putInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	private boolean getBoolean(String key) {
		// Defaults to true, so each push setting counts as on until the user turns it off.
		return prefs.getBoolean(key, true);
	}

	private void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public String getUserId() { return get("userId"); }
	/**
	 * Keys are the literal strings passed here, so renaming one loses the values saved under the
	 * old key.
	 */
	public void setUserId(String value) { put("userId", value); }

	/** The key the app server gave at login; requests are encrypted with it. */
	public String getSecretKey() { return get("secretKey"); }
	public void setSecretKey(String value) { put("secretKey", value); }

	public String getNickname() { return get("nickname"); }
	public void setNickname(String value) { put("nickname", value); }

	/** "남" or "여". */
	public String getGender() { return get("gender"); }
	public void setGender(String value) { put("gender", value); }

	public int getAge() { return getInt("age", 0); }
	public void setAge(int value) { putInt("age", value); }

	public String getRegion() { return get("region"); }
	public void setRegion(String value) { put("region", value); }

	public String getIntro() { return get("intro"); }
	public void setIntro(String value) { put("intro", value); }

	public int getLevel() { return getInt("level", 0); }
	public void setLevel(int value) { putInt("level", value); }

	/** Position of the chat region spinner. */
	public int getLocalIndex() { return getInt("localIndex", 0); }
	public void setLocalIndex(int value) { putInt("localIndex", value); }

	public void setRoomIndex(int value) { putInt("roomIndex", value); }

	/** Market board category. */
	public String getCategory() { return get("category"); }
	public void setCategory(String value) { put("category", value); }

	/** Talk board category. */
	public String getTalkCategory() { return get("talkCategory"); }
	public void setTalkCategory(String value) { put("talkCategory", value); }

	/** Around list category; "nearF" (the first button) until one is chosen. */
	public String getAroundCategory() { return prefs.getString("aroundCategory", "nearF"); }
	public void saveAroundCategory(String value) { put("aroundCategory", value); }

	public boolean isPushEnabled() { return getBoolean("pushEnabled"); }
	/**
	 * setPushEnabled(false) stores false explicitly, which is the only way past the true default.
	 */
	public void setPushEnabled(boolean value) { putBoolean("pushEnabled", value); }

	public boolean isPushSound() { return getBoolean("pushSound"); }
	public void setPushSound(boolean value) { putBoolean("pushSound", value); }

	public boolean isPushVibe() { return getBoolean("pushVibe"); }
	public void setPushVibe(boolean value) { putBoolean("pushVibe", value); }

	/** The user whose conversation is open (0 for none): a push for it is not shown. */
	public void setChatTarget(int value) { putInt("chatTarget", value); }

	public void setNewMessageCount(int value) { putInt("newMessageCount", value); }
}
