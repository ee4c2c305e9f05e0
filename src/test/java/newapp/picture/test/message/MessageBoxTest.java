/*
 * Runs stub users through the message box and the conversation screen. Users are switched by
 * logging in again with another device id. Notes are sent through MessagePopup's dialog, and
 * conversations open from the intent that a row click starts. Most waits go through until, which
 * moves the main-looper clock forward on every check so timed callbacks fire. Assertions read both
 * the screens and the NoteRoutes store, so each step is checked on the device side and the server
 * side.
 */
package newapp.picture.test.message;

import static newapp.picture.test.AppTestSupport.*;
import static newapp.picture.test.message.NotePopupTest.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Callable;

import newapp.picture.test.AppConfig;
import newapp.picture.test.R;
import newapp.picture.test.message.model.MessageListItem;
import newapp.picture.test.message.popup.MessagePopup;
import newapp.picture.test.ui.MainActivity;
import stub.AppServer;
import stub.NoteRoutes;
import stub.ProfileRoutes;

/** The message box (MessageListActivity) and the conversation (MessageActivity), two users. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest {

	private AppServer.User a, b;

	@Before
	public void setUp() throws Exception {
		startServers();
		NoteRoutes.get().notes.clear();
		NoteRoutes.get().reports.clear();
		b = loginAs("box-b", "나래", "남");
		b.point = 100;
	}

	/** FileProvider keeps the roots of the first files dir it saw, and each test has its own. */
	@After
	public void tearDown() throws Exception {
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// Reflection is needed because sCache is private and static; clearing it makes the next
		// lookup build the roots again.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/** Runs the 3-second timers until the condition holds. */
	private static void until(Callable<Boolean> condition) throws Exception {
		waitFor(() -> {
			// Each check advances the main looper by three seconds, so callbacks delayed within
			// that window run before the condition is tested.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			return condition.call();
		});
	}

	private static void note(MainActivity main, AppServer.User to, String text) throws Exception {
		// The last argument packs the target's user id and nickname with fixed extra fields,
		// joined by ///.
		MessagePopup.showSendDialog(main, to.nickname, "Around", "", "", to.userId + "///" + to.nickname + "///M///26///1km");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.message)).setText(text);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// Toasts are reset after the sent toast appears, so the next note's wait cannot pass
		// early.
		waitFor(() -> "쪽지를 보냈습니다.".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work the click posted to the main looper before the caller checks its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ActivityController<MessageListActivity> box(MainActivity main) throws Exception {
		main.findViewById(R.id.main_message).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(MessageListActivity.class, intent).setup();
	}

	private static ListView list(Activity box) {
		return (ListView) box.findViewById(R.id.message_list_lv);
	}

	private static MessageListItem row(Activity box, int i) {
		// List position 0 is a header, so row i sits at position i + 1.
		return (MessageListItem) list(box).getItemAtPosition(i + 1);
	}

	private static ActivityController<MessageActivity> open(Activity box, int i) {
		// A null view still reaches the item click listener, which starts MessageActivity.
		list(box).performItemClick(null, i + 1, 0);
		Intent intent = shadowOf(box).getNextStartedActivity();
		return Robolectric.buildActivity(MessageActivity.class, intent).setup();
	}

	private static String last(MessageActivity chat) {
		MessageActivity.ChatMessage m = chat.chatData.get(chat.chatData.size() - 1);
		// Joins type, message and regDate with ':' so one string checks all three; for example, a
		// note just typed reads "1:두 번째 쪽지:전송중.." until the server replies.
		return m.type + ":" + m.message + ":" + m.regDate;
	}

	private static void type(MessageActivity chat, String text) {
		((EditText) chat.findViewById(R.id.edit_text_out)).setText(text);
		chat.findViewById(R.id.button_send).performClick();
	}

	private static void menu(MessageActivity chat, int item) {
		chat.findViewById(R.id.menu).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(item).performClick();
	}

	private static String label(Activity box, int i) {
		ListView lv = list(box);
		// Renders row i fresh and returns its friend label, where friend and block marks appear.
		return ((TextView) lv.getAdapter().getView(i + 1, null, lv).findViewById(R.id.friend_tv)).getText().toString();
	}

	@Test
	public void twoUsersExchangeNotesBothWays() throws Exception {
		MainActivity main = login("box-a", "가영", "여");
		// Fetches the stub user for device box-a only after the app has logged in with it.
		a = AppServer.get().userByDevice("box-a");
		note(main, b, "안녕하세요");

		ActivityController<MessageListActivity> box = box(main);
		// Two adapter items: the header and the single conversation with b.
		until(() -> list(box.get()).getAdapter().getCount() == 2);
		assertEquals(b.userId + " 나래 0 안녕하세요", row(box.get(), 0).targetId + " " + row(box.get(), 0).nickname + " " + row(box.get(), 0).unreadCount + " " + row(box.get(), 0).lastMessage);
		ActivityController<MessageActivity> chat = open(box.get(), 0);
		assertTrue(last(chat.get()).startsWith("1:안녕하세요:"));
		type(chat.get(), "두 번째 쪽지");
		// Calls the screen's handler directly with what 0, so the typed note shows at once, still
		// marked as sending.
		chat.get().handler.handleMessage(android.os.Message.obtain(chat.get().handler, 0));
		assertEquals("1:두 번째 쪽지:전송중..", last(chat.get()));
		until(() -> !last(chat.get()).endsWith("전송중.."));
		File photo = new File(chat.get().getCacheDir(), "p.png");
		Files.write(photo.toPath(), new byte[] { 7, 8, 9 });
		// The three bytes are stored as-is; the third note's msg becomes the key that the URL
		// below is built from.
		chat.get().sendPhoto(photo.getAbsolutePath());
		until(() -> NoteRoutes.get().notes.size() == 3 && last(chat.get()).startsWith("3:" + NoteRoutes.get().notes.get(2).msg + ":"));
		// The photo URL is the server URL followed by the Base64 of the stored note text, with
		// &type=thumbNail appended; the bytes must come back unchanged.
		String url = AppConfig.serverUrl + Base64.getEncoder().encodeToString(NoteRoutes.get().notes.get(2).msg.getBytes());
		assertArrayEquals(new byte[] { 7, 8, 9 }, new URL(url + "&type=thumbNail").openStream().readAllBytes());
		chat.pause();
		box.pause();

		// the other user's box after a sync, and the conversation both ways
		main = login("box-b", "나래", "남");
		ActivityController<MessageListActivity> boxB = box(main);
		// b must see three unread notes from a: two texts and the photo.
		until(() -> list(boxB.get()).getAdapter().getCount() == 2 && row(boxB.get(), 0).unreadCount == 3);
		assertEquals(a.userId + " (사진)", row(boxB.get(), 0).targetId + " " + row(boxB.get(), 0).lastMessage);
		ActivityController<MessageActivity> chatB = open(boxB.get(), 0);
		until(() -> chatB.get().chatData.size() == 4);
		// On the receiving side the photo item has type 4, where the sender's item had 3, with the
		// same note text.
		assertTrue(last(chatB.get()).startsWith("4:" + NoteRoutes.get().notes.get(2).msg + ":"));
		type(chatB.get(), "답장입니다");
		// Opening the conversation marks a's notes as read on the server; the wait checks the
		// photo note.
		until(() -> NoteRoutes.get().notes.size() == 4 && NoteRoutes.get().notes.get(2).read);
		chatB.pause();
		until(() -> row(boxB.get(), 0).unreadCount == 0 && row(boxB.get(), 0).lastMessage.equals("답장입니다"));
		boxB.pause();

		// all read, then delete one conversation: gone for both
		main = login("box-a", "가영", "여");
		ActivityController<MessageListActivity> boxA = box(main);
		// a has exactly one unread note: b's reply.
		until(() -> list(boxA.get()).getAdapter().getCount() == 2 && row(boxA.get(), 0).unreadCount == 1);
		boxA.get().findViewById(R.id.confirm_all_btn).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The row count drops to zero right after the dialog click, before any server round trip
		// is awaited.
		assertEquals(0, row(boxA.get(), 0).unreadCount);
		until(() -> NoteRoutes.get().notes.get(3).read);
		ActivityController<MessageActivity> chatA = open(boxA.get(), 0);
		until(() -> chatA.get().chatData.size() == 5);
		chatA.get().findViewById(R.id.delete).performClick();
		// The neutral button of the delete dialog removes the conversation and closes the screen.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(chatA.get().isFinishing());
		// The notes are gone on the server for both users, and only the header item remains, with
		// header_tv shown.
		until(() -> NoteRoutes.get().notes.isEmpty() && list(boxA.get()).getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, boxA.get().findViewById(R.id.header_tv).getVisibility());
	}

	@Test
	public void friendsBlocksReportAndDeleteAll() throws Exception {
		AppServer.User c = loginAs("box-c", "다솜", "여");
		// c gets a confirmed profile photo so its row shows one; b has none.
		ProfileRoutes.Photo photo = new ProfileRoutes.Photo();
		photo.data = photo.thumb = png();
		photo.name = "c.png";
		photo.confirmed = true;
		ProfileRoutes.photos.put(c.userId, photo);
		MainActivity main = login("box-a", "가영", "여");
		a = AppServer.get().userByDevice("box-a");
		note(main, b, "비와 쪽지");
		note(main, c, "씨와 쪽지");
		ActivityController<MessageListActivity> box = box(main);
		until(() -> list(box.get()).getAdapter().getCount() == 3);
		// The order of b's and c's rows is not fixed, so bi is b's row index and 1 - bi is c's.
		int bi = row(box.get(), 0).targetId.equals(b.userId) ? 0 : 1;

		// a row that showed c's photo, reused for b (no photo), does not open c's photo
		ListView lv = list(box.get());
		// Position 2 - bi is c's row, rendered once so its photo check starts.
		lv.getAdapter().getView(2 - bi, null, lv);
		until(() -> row(box.get(), 1 - bi).photoChecked);
		// Rendering c's row again after the check gives a view whose photo gets a click listener,
		// awaited on the next line.
		View recycled = lv.getAdapter().getView(2 - bi, null, lv);
		waitFor(recycled.findViewById(R.id.photo_iv)::hasOnClickListeners);
		// Passes that same view as convertView for b's row at position 1 + bi.
		lv.getAdapter().getView(1 + bi, recycled, lv).findViewById(R.id.photo_iv).performClick();
		assertNull(shadowOf(box.get()).getNextStartedActivity());

		ActivityController<MessageActivity> chat = open(box.get(), 1 - bi);
		menu(chat.get(), R.id.pop_friend);
		assertEquals("친구로 등록하였습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("♥친구", ((TextView) chat.get().findViewById(R.id.friend)).getText().toString());
		chat.pause();
		chat = open(box.get(), bi);
		menu(chat.get(), R.id.pop_block);
		assertEquals("※차단", ((TextView) chat.get().findViewById(R.id.friend)).getText().toString());
		chat.get().findViewById(R.id.menu).performClick();
		// With b blocked, the menu's block item now reads as unblock; its text is the second child
		// of the item layout.
		assertEquals("차단해제", ((TextView) ((LinearLayout) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pop_block)).getChildAt(1)).getText().toString());

		// Empty and 501-character notes are refused locally with toasts; 501 is one past the
		// 500-character limit.
		type(chat.get(), "");
		assertEquals("메세지를 입력해주세요.", ShadowToast.getTextOfLatestToast());
		type(chat.get(), "a".repeat(501));
		assertEquals("쪽지는 500자 이내로 쓸 수 있습니다.", ShadowToast.getTextOfLatestToast());
		chat.get().findViewById(R.id.report).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> NoteRoutes.get().reports.size() == 1);
		// The report targets b and carries the conversation as a JSON array of "sender id: text"
		// strings.
		assertEquals(b.userId + " [\"" + a.userId + ": 비와 쪽지\"]", NoteRoutes.get().reports.get(0).getString("targetid") + " " + NoteRoutes.get().reports.get(0).get("notes"));
		chat.pause();

		assertEquals("※차단", label(box.get(), bi));
		assertEquals("♥친구", label(box.get(), 1 - bi));
		// The toggle shows friends only, leaving c; the second click shows everyone again.
		box.get().findViewById(R.id.friend_toggle_btn).performClick();
		assertEquals(1, list(box.get()).getAdapter().getCount() - 1);
		assertEquals(c.userId, row(box.get(), 0).targetId);
		box.get().findViewById(R.id.friend_toggle_btn).performClick();

		// delete all keeps the friend's notes
		box.get().findViewById(R.id.delete_all_btn).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Delete-all keeps c, a friend, in the list at once; on the server only the note to c
		// remains.
		assertEquals(c.userId, row(box.get(), 0).targetId);
		until(() -> NoteRoutes.get().notes.size() == 1);
		assertEquals(c.userId, NoteRoutes.get().notes.get(0).to);

		// the camera cancelled, then a gallery pick: the picked image is sent
		chat = open(box.get(), 0);
		menu(chat.get(), R.id.pop_camera);
		// The cancelled camera result has no data and must send nothing, as the later count of two
		// shows.
		shadowOf(chat.get()).receiveResult(shadowOf(chat.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		File picked = new File(chat.get().getCacheDir(), "picked.png");
		Files.write(picked.toPath(), png());
		menu(chat.get(), R.id.pop_gallery);
		// The picked PNG is sent as a second note to c.
		shadowOf(chat.get()).receiveResult(shadowOf(chat.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		until(() -> NoteRoutes.get().notes.size() == 2);
	}
}
