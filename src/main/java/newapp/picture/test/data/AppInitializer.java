package newapp.picture.test.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * The friend and block lists. They are kept on this device only (the friend table), so
 * deleting the app clears them; they are read into memory whenever the note database opens.
 * Each change returns the text to show, or "" when there was nothing to change.
 */
public class AppInitializer {

	private static final Set<String> friends = new HashSet<String>();
	private static final Set<String> blocked = new HashSet<String>();

	/** Reads both lists from the friend table (ChatDatabaseHelper calls it on open). */
	static synchronized void load(SQLiteDatabase db) {
		friends.clear();
		blocked.clear();
		Cursor cursor = db.rawQuery("select targetid, type from friend", null);
		while (cursor.moveToNext()) {
			(cursor.getString(1).equals("friend") ? friends : blocked).add(cursor.getString(0));
		}
		cursor.close();
	}

	public static synchronized boolean isFriend(String targetId) {
		return friends.contains(targetId);
	}

	public static synchronized boolean isBlocked(String targetId) {
		return blocked.contains(targetId);
	}

	public static String addFriend(Context context, String targetId) {
		return change(context, targetId, "friend", true) ? "친구로 등록하였습니다." : "";
	}

	public static String removeFriend(Context context, String targetId) {
		return change(context, targetId, "friend", false) ? "친구에서 삭제하였습니다." : "";
	}

	public static String block(Context context, String targetId) {
		return change(context, targetId, "block", true) ? "차단하였습니다." : "";
	}

	public static String unblock(Context context, String targetId) {
		return change(context, targetId, "block", false) ? "차단을 해제하였습니다." : "";
	}

	private static synchronized boolean change(Context context, String targetId, String type, boolean add) {
		Set<String> set = type.equals("friend") ? friends : blocked;
		if (set.contains(targetId) == add) {
			return false;
		}
		SQLiteDatabase db = ChatDatabaseHelper.open(context);
		if (add) {
			ContentValues values = new ContentValues();
			values.put("targetid", targetId);
			values.put("type", type);
			db.insert("friend", null, values);
			set.add(targetId);
		} else {
			db.delete("friend", "targetid=? and type=?", new String[] { targetId, type });
			set.remove(targetId);
		}
		return true;
	}
}
