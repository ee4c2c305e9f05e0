package newapp.picture.test.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.common.net.CryptoHelper;
import com.common.net.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import newapp.picture.test.AppConfig;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.message.popup.MessagePopup;

/**
 * Notes between the owner (the logged-in user, by user id) and the other users: the local chat
 * and chatList tables and the note actions of the app server (noteUrl). A note is written to chat
 * at once with regDate "0" (shown as "전송중..") and gets the server's number and date once it is
 * sent. Requests run one after another on one thread; their results are written on the main
 * thread, so every table write happens there.
 */
public class ChatListManager {

	private static final ExecutorService worker = Executors.newSingleThreadExecutor();
	/** A pull waits in the queue at most once: the 3-second timers must not pile them up. */
	private static final AtomicBoolean pullQueued = new AtomicBoolean();

	private final Context context;
	private final String ownerId;
	private final SQLiteDatabase db;

	private String senderInfo = "";
	private String receiverInfo = "";
	private String category = "Message";
	private String msgType = "text";
	private String message = "";
	private String imagePath;
	private long pendingIdx = -1;

	private interface Reply {
		void onReply(JSONObject json) throws Exception;
	}

	public ChatListManager(Context context, String ownerId) {
		this.context = context;
		this.ownerId = ownerId;
		this.db = ChatDatabaseHelper.open(context);
	}

	/** "id///nickname///..." of the sender. */
	public void setSenderInfo(String info) {
		senderInfo = info;
	}

	/** "id///nickname///gender///age///..." of the receiver; the id is the target. */
	public void setReceiverInfo(String info) {
		receiverInfo = info;
	}

	/** MessagePopup's name for the sender info. */
	public void setUserName(String info) {
		setSenderInfo(info);
	}

	/** MessagePopup's name for the receiver info. */
	public void setCategoryId(String info) {
		setReceiverInfo(info);
	}

	/** A text note from the menu named by category ("Chat", "Talk", "Market", "Around"). */
	public void setMessage(String category, String content) {
		this.category = category;
		this.msgType = "text";
		this.message = content;
	}

	/** Adds an own note of the type ("text" or "photo") to chat, not yet sent. */
	public void addMessage(String type, String content) {
		msgType = type;
		message = content;
		ContentValues values = new ContentValues();
		values.put("userid", ownerId);
		values.put("targetid", targetId());
		values.put("msg", content);
		values.put("msgType", type);
		values.put("regDate", "0");
		pendingIdx = db.insert("chat", null, values);
	}

	public void setImagePath(String path) {
		imagePath = path;
	}

	/** Sends the note set by setMessage (MessagePopup): shown as sent, then confirmed. */
	public void send() {
		addMessage("text", message);
		post(false);
	}

	public void sendText() {
		post(false);
	}

	public void sendPhoto() {
		post(true);
	}

	private String targetId() {
		return receiverInfo.split("///")[0];
	}

	private void post(final boolean photo) {
		final long idx = pendingIdx;
		JSONObject v = new JSONObject();
		try {
			v.put("targetid", targetId());
			v.put("msgType", msgType);
			v.put("msg", message);
			v.put("category", category);
			v.put("senderInfo", senderInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		request(photo ? "photo" : "send", v, photo ? imagePath : null, new Reply() {
			public void onReply(JSONObject json) throws Exception {
				String result = json == null ? "" : json.optString("result");
				if (result.equals("success")) {
					ContentValues values = new ContentValues();
					values.put("serverIdx", json.getInt("idx"));
					values.put("msg", json.getString("msg"));
					values.put("regDate", json.getString("regDate"));
					// A sync may have brought the same note in already.
					db.delete("chat", "serverIdx=?", new String[] { json.getString("idx") });
					db.update("chat", values, "idx=?", new String[] { String.valueOf(idx) });
					AppState.point = json.getInt("point");
					if (!category.equals("Message")) {
						AppState.draftMessage = "";
						Toast.makeText(context, "쪽지를 보냈습니다.", Toast.LENGTH_SHORT).show();
					}
					return;
				}
				db.delete("chat", "idx=?", new String[] { String.valueOf(idx) });
				if (result.equals("point")) {
					AppState.point = json.getInt("point");
					MessagePopup.showChargeFailedDialog(context);
				} else {
					Toast.makeText(context, json != null && json.has("msg") ? json.getString("msg") : "쪽지를 보내지 못하였습니다.", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/** Brings the notes of the user's conversations from the server into chat. */
	public void markRead(String userId) {
		pull(userId);
	}

	/** Brings the user's conversations (chatList) and their notes (chat) from the server. */
	public void syncChatList(String userId) {
		pull(userId);
	}

	private void pull(final String userId) {
		if (!userId.equals(UserSession.getInstance(context).getUserId()) || !pullQueued.compareAndSet(false, true)) {
			return;
		}
		request("list", new JSONObject(), null, new Reply() {
			public void onReply(JSONObject json) throws Exception {
				// a reply for a user who has since logged out is dropped
				if (json == null || !json.optString("result").equals("success") || !userId.equals(UserSession.getInstance(context).getUserId())) {
					return;
				}
				db.beginTransaction();
				try {
					db.delete("chatList", null, null);
					JSONArray list = json.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject row = list.getJSONObject(i);
						ContentValues values = new ContentValues();
						for (String key : new String[] { "targetid", "targetNickname", "targetSex", "distance", "msg", "regDate" }) {
							values.put(key, row.getString(key));
						}
						values.put("targetBirthYear", row.getInt("targetBirthYear"));
						values.put("unConfirmCnt", row.getInt("unConfirmCnt"));
						db.insert("chatList", null, values);
					}
					// Notes gone from the server (deleted by either side) leave; new ones come in.
					JSONArray notes = json.getJSONArray("notes");
					Set<String> kept = new HashSet<String>();
					Cursor cursor = db.rawQuery("select serverIdx from chat where serverIdx is not null", null);
					Set<String> local = new HashSet<String>();
					while (cursor.moveToNext()) {
						local.add(cursor.getString(0));
					}
					cursor.close();
					for (int i = 0; i < notes.length(); i++) {
						JSONObject note = notes.getJSONObject(i);
						String serverIdx = note.getString("idx");
						kept.add(serverIdx);
						if (!local.contains(serverIdx)) {
							ContentValues values = new ContentValues();
							values.put("serverIdx", note.getInt("idx"));
							for (String key : new String[] { "userid", "targetid", "msg", "msgType", "regDate" }) {
								values.put(key, note.getString(key));
							}
							db.insert("chat", null, values);
						}
					}
					for (String serverIdx : local) {
						if (!kept.contains(serverIdx)) {
							db.delete("chat", "serverIdx=?", new String[] { serverIdx });
						}
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		});
	}

	/**
	 * The conversation with targetId has been read: no unread count, the newest note as its
	 * preview; a conversation without notes leaves the list.
	 */
	public void updateUnread(String targetId, boolean empty) {
		if (empty) {
			db.delete("chatList", "targetid=?", new String[] { targetId });
		} else {
			ContentValues values = new ContentValues();
			values.put("unConfirmCnt", 0);
			Cursor cursor = db.rawQuery("select msg, msgType, regDate from chat where (userid=? or targetid=?) and regDate not like '0%' order by idx desc limit 1",
					new String[] { targetId, targetId });
			if (cursor.moveToFirst()) {
				values.put("msg", cursor.getString(1).equals("photo") ? "(사진)" : cursor.getString(0));
				values.put("regDate", cursor.getString(2));
			}
			cursor.close();
			db.update("chatList", values, "targetid=?", new String[] { targetId });
		}
		JSONObject v = new JSONObject();
		try {
			v.put("targetid", targetId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		request("read", v, null, null);
	}

	/** All conversations read. */
	public void confirmAllChats() {
		ContentValues values = new ContentValues();
		values.put("unConfirmCnt", 0);
		db.update("chatList", values, null, null);
		request("readAll", new JSONObject(), null, null);
	}

	/** Deletes the conversation with targetId, here and for the other user. */
	public void deleteChat(String userId, String targetId) {
		delete(new JSONArray().put(targetId));
	}

	/** Deletes every conversation except those with friends. */
	public void deleteAllChats(String userId) {
		JSONArray targets = new JSONArray();
		Cursor cursor = db.rawQuery("select targetid from chatList where targetid not in (select targetid from friend where type='friend')", null);
		while (cursor.moveToNext()) {
			targets.put(cursor.getString(0));
		}
		cursor.close();
		delete(targets);
	}

	private void delete(JSONArray targets) {
		for (int i = 0; i < targets.length(); i++) {
			String target = targets.optString(i);
			db.delete("chat", "userid=? or targetid=?", new String[] { target, target });
			db.delete("chatList", "targetid=?", new String[] { target });
		}
		JSONObject v = new JSONObject();
		try {
			v.put("targetids", targets);
		} catch (Exception e) {
			e.printStackTrace();
		}
		request("delete", v, null, null);
	}

	/** Reports the receiver; the server keeps the whole conversation with the report. */
	public void report() {
		JSONObject v = new JSONObject();
		try {
			v.put("targetid", targetId());
			v.put("senderInfo", senderInfo);
			v.put("receiverInfo", receiverInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		request("report", v, null, new Reply() {
			public void onReply(JSONObject json) throws Exception {
				boolean done = json != null && json.optString("result").equals("success");
				Toast.makeText(context, done ? "신고가 접수되었습니다." : "신고 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Sends action "note" / actionType as the logged-in user; the reply comes on the main thread. */
	private void request(final String actionType, final JSONObject v, final String file, final Reply reply) {
		final UserSession session = UserSession.getInstance(context);
		final String userId = session.getUserId();
		final String key = session.getSecretKey();
		final Handler main = new Handler(Looper.getMainLooper());
		worker.execute(new Runnable() {
			public void run() {
				JSONObject json = null;
				if (actionType.equals("list")) {
					pullQueued.set(false);
				}
				try {
					v.put("action", "note");
					v.put("actionType", actionType);
					v.put("userid", userId);
					HttpRequest http = new HttpRequest(context);
					http.setUrl(AppConfig.noteUrl);
					http.setPost(file != null);
					http.addParam("v", CryptoHelper.encode(new CryptoHelper(key).encrypt(v.toString())));
					http.addParam("t", userId);
					if (file != null) {
						http.addFile("photo," + new File(file).getName(), new FileInputStream(file));
					}
					http.execute();
					json = new JSONObject(http.getResponse());
				} catch (Exception e) {
					e.printStackTrace();
				}
				final JSONObject result = json;
				if (reply != null) {
					main.post(new Runnable() {
						public void run() {
							try {
								reply.onReply(result);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		});
	}
}
