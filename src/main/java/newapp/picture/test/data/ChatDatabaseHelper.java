package newapp.picture.test.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local note tables. chat holds the notes of every conversation (regDate "0" while an own
 * note is not sent yet; serverIdx is the server's number once it is), chatList one row per
 * conversation partner, friend the friend and block lists (type "friend" or "block").
 */
public class ChatDatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "chat.db";
	private static final int DB_VERSION = 1;

	private static ChatDatabaseHelper shared;

	public ChatDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/** One helper per application, for the writers (ChatListManager, AppInitializer). */
	static synchronized SQLiteDatabase open(Context context) {
		Context app = context.getApplicationContext();
		if (shared == null || shared.app != app) {
			shared = new ChatDatabaseHelper(app);
			shared.app = app;
		}
		return shared.getWritableDatabase();
	}

	private Context app;

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table chat (idx integer primary key autoincrement, serverIdx integer, userid text, targetid text, msg text, msgType text, regDate text)");
		db.execSQL("create table chatList (targetid text primary key, targetNickname text, targetSex text, targetBirthYear integer, distance text, unConfirmCnt integer, msg text, regDate text)");
		db.execSQL("create table friend (targetid text, type text, primary key (targetid, type))");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		AppInitializer.load(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists chat");
		db.execSQL("drop table if exists chatList");
		db.execSQL("drop table if exists friend");
		onCreate(db);
	}
}
