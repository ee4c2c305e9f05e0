/*
 * Exercises the chat feature end to end against the ChatServer. The app enters a regional room,
 * lists who is waiting there, sends and answers chat requests, and exchanges texts and photos with
 * the other party. Peer acts as the other clients over a raw socket that speaks the same line
 * protocol, with prefixes such as n:::, rq:::, QO:::, A:::, C::: and F:::. Its reader thread
 * queues every line received. pickRoom and enterRoom log in and walk from MainActivity through
 * ChatEnterActivity into ChatListActivity. Each later screen is built from the Intent the previous
 * one started.
 */
package newapp.picture.test.chat;

import static newapp.picture.test.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import newapp.picture.test.AppConfig;
import newapp.picture.test.R;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.ui.ChatActivity;
import newapp.picture.test.ui.ChatEnterActivity;
import newapp.picture.test.ui.ChatListActivity;
import newapp.picture.test.ui.ChatPhotoActivity;
import newapp.picture.test.ui.MainActivity;
import stub.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private ChatServer chat;

	/** A second chat client the test drives over a plain socket. */
	static class Peer implements Closeable {
		/**
		 * Connects to the host and port in AppConfig, the ones the app uses, so the peer joins the
		 * same ChatServer.
		 */
		final Socket socket = new Socket(AppConfig.chatHost, AppConfig.chatPort);
		/**
		 * Autoflush is on, so each println reaches the server at once.
		 */
		final PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

		Peer() throws Exception {
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			// A daemon thread drains the socket into lines, so the test thread can poll without
			// blocking. The thread ends when the socket closes or a read fails.
			Thread reader = new Thread(() -> {
				try {
					for (String line; (line = in.readLine()) != null;) lines.add(line);
				} catch (Exception e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		void send(String line) {
			out.println(line);
		}

		/** The next line starting with prefix (others are skipped), while the app runs. */
		String next(String prefix) throws Exception {
			// A one-element array lets the lambda store the match, because captured locals must be
			// effectively final.
			String[] found = new String[1];
			waitFor(() -> {
				// Lines are removed from the queue as they are checked, so a skipped line is gone
				// for every later call to next.
				for (String line; found[0] == null && (line = lines.poll()) != null;) {
					if (line.startsWith(prefix)) found[0] = line;
				}
				return found[0] != null;
			});
			return found[0];
		}

		/** Enters room index of local code as the app does, answering the key handshake. */
		void enter(String id, String nickname, String gender, int code, int index) throws Exception {
			// The enter line joins fields with ///: nickname, gender, 25 (shown as the age in the
			// app), the region code and room index, then the id and a device name built from it.
			send("n:::" + nickname + "///" + gender + "///25///android///1.0///" + code + "///" + index
					+ "///1///" + id + "///서울///dev" + id + "///");
			String sd = next("SD:::").substring(5);
			String end = "";
			// Builds the reply to SD::: from ten characters. A running sum k of the first ten
			// digits, mod 10, picks sd.charAt(10 + k) at each step. For example, digits 3 then 7
			// give k = 3 then 0, taking characters 13 then 10.
			for (int i = 0, k = 0; i < 10; i++) {
				k = (k + sd.charAt(i) - '0') % 10;
				end += sd.charAt(10 + k);
			}
			// The reply goes back Base64-encoded with the id appended. The WELCOME::: line
			// confirms entry, and e::: follows it.
			send(Base64.getEncoder().encodeToString(("simtalk.p01.Enter" + end + id).getBytes("UTF-8")));
			next("WELCOME:::");
			send("e:::");
		}

		public void close() throws java.io.IOException {
			socket.close();
		}
	}

	@Before
	public void setUp() throws Exception {
		startServers();
		chat = ChatServer.start();
	}

	@After
	public void tearDown() {
		// capacity is shared server state that fullRoomRefusesEntry lowers, so it is restored
		// after every test.
		chat.capacity = 30;
	}

	/** Logs in, opens the chat from MainActivity and picks the region (R.array.local position) and room. */
	private ChatEnterActivity pickRoom(String device, String nickname, String gender, int local, int room) throws Exception {
		loginAs(device, nickname, gender);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_chat).performClick();
		// The region index is reset to 0 before ChatEnterActivity is built, so a value saved by an
		// earlier test cannot carry over.
		UserSession.getInstance(main).setLocalIndex(0);
		ChatEnterActivity enter = Robolectric.buildActivity(ChatEnterActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// (int, boolean): Robolectric's setSelection(int) would call the listener a second time
		((Spinner) enter.findViewById(R.id.localspinner)).setSelection(local, false);
		Spinner rooms = enter.findViewById(R.id.roomspinner);
		// Six entries appear once the chosen region's rooms have loaded. A room's spinner position
		// is room + 1.
		waitFor(() -> rooms.getAdapter().getCount() == 6);
		rooms.setSelection(room + 1, false);
		return enter;
	}

	private ChatListActivity enterRoom(String device, String nickname, String gender, int local) throws Exception {
		ChatEnterActivity enter = pickRoom(device, nickname, gender, local, 0);
		// Entering waits on the server's answer, so the test polls with peek, which leaves the
		// Intent in place for the get below.
		waitFor(() -> shadowOf(enter).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(ChatListActivity.class, shadowOf(enter).getNextStartedActivity()).setup().get();
	}

	private static LinearLayout row(ChatListActivity list, int id) throws Exception {
		LinearLayout rows = list.findViewById(R.id.myLinear);
		// Each row of the waiting list uses the user's numeric id as its view id.
		waitFor(() -> rows.findViewById(id) != null);
		return rows.findViewById(id);
	}

	private static AlertDialog requestDialog() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The dialog hands the click to its listener through the main looper. */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitForToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String line(ChatActivity screen, int index) throws Exception {
		LinearLayout lines = screen.findViewById(R.id.chat_lines);
		// Chat lines are added as messages arrive, so the test waits until the line at index
		// exists.
		waitFor(() -> lines.getChildCount() > index);
		return ((TextView) lines.getChildAt(index)).getText().toString();
	}

	@Test
	public void enterSeeOtherRequestAcceptAndChat() throws Exception {
		try (Peer other = new Peer(); Peer third = new Peer()) {
			// Both peers are in the room before the app enters, so the app's list shows them.
			other.enter("9001", "지훈", "남", 0, 0);
			third.enter("9004", "은우", "남", 0, 0);
			ChatListActivity list = enterRoom("chat-a", "민지", "여", 1);
			String me = UserSession.getInstance(list).getUserId();
			assertEquals("서울1방", ((TextView) list.findViewById(R.id.localroom)).getText().toString());
			// The other clients hear the app's entry as an E::: line starting with its id.
			assertTrue(other.next("E:::" + me).startsWith("E:::" + me + ":::1///여///"));

			LinearLayout row = row(list, 9001);
			assertEquals("나", ((TextView) row(list, Integer.parseInt(me)).getChildAt(5)).getText().toString());
			// Three rows in total: the two peers and the app's own row, whose child 5 reads 나.
			assertEquals(3, ((LinearLayout) list.findViewById(R.id.myLinear)).getChildCount());
			assertEquals("지훈 (남25세)", ((TextView) ((LinearLayout) row.getChildAt(2)).getChildAt(0)).getText().toString());

			row.getChildAt(4).performClick();   // a note to the partner
			assertEquals("[???km]지훈 (남25세)1", ((TextView) requestDialog().findViewById(R.id.other)).getText().toString());
			requestDialog().dismiss();

			// Child 5 is the request button. Confirming its dialog sends QO::: with the app's id
			// to the partner.
			row.getChildAt(5).performClick();
			press(requestDialog(), DialogInterface.BUTTON_POSITIVE);
			assertEquals("QO:::" + me, other.next("QO:::"));
			waitForToast("[???km]지훈 (남25세)1 에게 대화요청 했습니다. 상대방 수락시 대화 시작.");

			// Reset so that requestDialog waits for the dialog the incoming rq::: opens, not the
			// one already handled.
			ShadowAlertDialog.reset();
			other.send("rq:::" + me + ":::▶");
			AlertDialog dialog = requestDialog();
			assertEquals("[???km]지훈 (남25세)1", ((TextView) dialog.findViewById(R.id.popup_content)).getText().toString());
			press(dialog, DialogInterface.BUTTON_POSITIVE);
			// Accepting answers A::: and starts ChatActivity, with the partner's fields joined by
			// /// in targetInfo.
			assertEquals("A:::" + me, other.next("A:::"));
			waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
			Intent intent = shadowOf(list).getNextStartedActivity();
			assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals("9001///지훈///남///25///???", intent.getStringExtra("targetInfo"));
			ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
			assertEquals("서울1방 [???km]지훈 (남25세)1", ((TextView) screen.findViewById(R.id.chat_title)).getText().toString());

			// texts both ways; an empty one is not sent
			EditText input = screen.findViewById(R.id.chat_input);
			// A whitespace-only text is not sent, so the first C::: the peer sees is the next
			// text.
			input.setText("  ");
			screen.findViewById(R.id.chat_send).performClick();
			input.setText("안녕::: 반가워");
			screen.findViewById(R.id.chat_send).performClick();
			assertEquals("C:::안녕::: 반가워", other.next("C:::"));
			// The app's own line is matched with \d+ for the age. The ::: typed inside the text is
			// kept as is.
			assertTrue(line(screen, 0).matches("\\[\\?\\?\\?km\\]민지 \\(여\\d+세\\) : 안녕::: 반가워"));
			other.send("c:::나도");
			assertEquals("[???km]지훈 (남25세)1: 나도", line(screen, 1));

			// a photo picked from the gallery goes up to the photo port, its name to the partner
			File picked = new File(screen.getFilesDir(), "picked.png");
			try (FileOutputStream out = new FileOutputStream(picked)) {
				Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			screen.findViewById(R.id.chat_photo).performClick();
			// Answers the gallery pick by returning the file's Uri as the result of the started
			// activity.
			shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
					Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
			// The partner receives only the name after P:::, and the server's photos map must
			// already hold that upload.
			String sent = other.next("P:::").substring(4);
			assertTrue(chat.photos.containsKey(sent));

			// the partner's photo line opens the photo
			chat.photos.put("peer.png", png());
			other.send("p:::peer.png");
			// Index 3, because the two texts and the app's own photo line come first.
			assertTrue(line(screen, 3).endsWith(": [사진]"));
			((LinearLayout) screen.findViewById(R.id.chat_lines)).getChildAt(3).performClick();
			Intent photo = shadowOf(screen).getNextStartedActivity();
			assertEquals("peer.png", photo.getStringExtra("filename"));
			ChatPhotoActivity shown = Robolectric.buildActivity(ChatPhotoActivity.class, photo).setup().get();
			waitFor(() -> ((ImageView) shown.findViewById(R.id.photoImage)).getDrawable() != null);

			// back ends the chat: the room hears both are free
			screen.onBackPressed();
			// Leaving frees both users. The third client hears F::: for each of them, and the
			// partner hears it for the app.
			assertEquals("F:::" + me, third.next("F:::"));
			assertEquals("F:::9001", third.next("F:::"));
			assertEquals("F:::" + me, other.next("F:::"));

			// back on the waiting list, a later request is shown too
			InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
			row(list, 9004);
			ShadowAlertDialog.reset();
			third.send("rq:::" + me + ":::▶");
			assertEquals("[???km]은우 (남25세)1", ((TextView) requestDialog().findViewById(R.id.popup_content)).getText().toString());
		}
	}

	@Test
	public void partnerLeavingEndsTheChat() throws Exception {
		try (Peer other = new Peer()) {
			other.enter("9005", "서준", "남", 12, 0);
			ChatListActivity list = enterRoom("chat-g", "지아", "여", 12);
			String me = UserSession.getInstance(list).getUserId();
			row(list, 9005);
			other.send("rq:::" + me + ":::▶");
			press(requestDialog(), DialogInterface.BUTTON_POSITIVE);
			waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
			ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
			// An x::: from the partner ends the chat: a notice line appears and the send button is
			// disabled.
			other.send("x:::");
			assertEquals("상대방이 대화를 종료했습니다.", line(screen, 0));
			assertFalse(screen.findViewById(R.id.chat_send).isEnabled());
		}
	}

	@Test
	public void waitingListShowsServerNotice() throws Exception {
		enterRoom("chat-f", "예준", "남", 1);
		// A notice sent to room 서울1 reaches the waiting list as a toast.
		chat.notice("서울1", "잠시 후 서버 점검이 있습니다.");
		waitForToast("잠시 후 서버 점검이 있습니다.");
	}

	@Test
	public void rejectedRequests() throws Exception {
		try (Peer other = new Peer()) {
			other.enter("9002", "수진", "여", 4, 0);
			ChatListActivity list = enterRoom("chat-b", "현우", "남", 7);
			String me = UserSession.getInstance(list).getUserId();
			LinearLayout row = row(list, 9002);

			row.getChildAt(5).performClick();
			press(requestDialog(), DialogInterface.BUTTON_POSITIVE);
			other.next("QO:::");
			// rj::: refuses the app's request, and the app shows the refusal as a toast.
			other.send("rj:::" + me);
			waitForToast("▶▶▶[???km]수진 (여25세)1 이(가) 대화를 거절했습니다.");

			ShadowAlertDialog.reset();
			other.send("rq:::" + me + ":::▶");
			AlertDialog dialog = requestDialog();
			// Refusing answers JO:::. A second request from the same peer is then refused without
			// any dialog, hence the reset and the assertNull below.
			press(dialog, DialogInterface.BUTTON_NEGATIVE);
			assertEquals("JO:::" + me, other.next("JO:::"));
			// asked again: refused at once, no dialog
			ShadowAlertDialog.reset();
			other.send("rq:::" + me + ":::▶");
			assertEquals("JO:::" + me, other.next("JO:::"));
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
	}

	@Test
	public void menOnlyRoomRefusesAWoman() throws Exception {
		// Region position 14 is a men-only room, so a woman gets this toast and no list activity
		// starts.
		ChatEnterActivity enter = pickRoom("chat-c", "유나", "여", 14, 0);
		waitForToast("남자만 입장가능한 방입니다.");
		assertNull(shadowOf(enter).peekNextStartedActivity());
	}

	@Test
	public void fullRoomRefusesEntry() throws Exception {
		chat.capacity = 1;
		try (Peer other = new Peer()) {
			other.enter("9003", "도윤", "남", 14, 0);
			ChatEnterActivity enter = pickRoom("chat-d", "서연", "여", 16, 0);
			// The peer already fills the one place, so entry is refused with a toast and no list
			// activity starts.
			waitForToast("전국1방 정원이 다 찼습니다.");
			assertNull(shadowOf(enter).peekNextStartedActivity());
		}
	}

	private ChatPhotoActivity downloadPhoto(String name) throws Exception {
		chat.photos.put(name, png());
		loginAs("chat-e", "하준", "남");
		ChatPhotoActivity photo = Robolectric.buildActivity(ChatPhotoActivity.class,
				new Intent().putExtra("filename", name)).setup().get();
		waitFor(() -> ((ImageView) photo.findViewById(R.id.photoImage)).getDrawable() != null);
		return photo;
	}

	@Test
	public void chatPhotoDownloadsAndSaves() throws Exception {
		ChatPhotoActivity photo = downloadPhoto("chat-photo.png");
		photo.findViewById(R.id.savebutton).performClick();
		assertEquals("사진이 sdcard/yTalk폴더에 저장 되었습니다.", ShadowToast.getTextOfLatestToast());
		// Saving writes the photo under yTalk in external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "yTalk/chat-photo.png").length() > 0);
	}

	@Test
	public void leavingChatPhotoBeforeItIsShown() throws Exception {
		chat.photos.put("left.png", png());
		loginAs("chat-e", "하준", "남");
		ActivityController<ChatPhotoActivity> photo = Robolectric.buildActivity(ChatPhotoActivity.class,
				new Intent().putExtra("filename", "left.png")).create().start().resume();
		Thread.sleep(1000);   // downloaded and decoded, not yet shown: the main looper has not run
		// The pause comes before the main looper has run. After idling, the activity must be
		// finishing rather than showing the photo.
		photo.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(photo.get().isFinishing());
	}

	@Test
	public void chatPhotoNameOutsideTheFolderIsRefused() throws Exception {
		// This name would step out of the yTalk folder. Saving must fail with a toast and create
		// no file outside that folder.
		ChatPhotoActivity photo = downloadPhoto("../escaped.png");
		photo.findViewById(R.id.savebutton).performClick();
		assertEquals("사진저장 실패", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "escaped.png").exists());
	}
}
