/*
 * Runs the talk board (TalkActivity) and its write screen (TalkWriteActivity) under Robolectric
 * against the stub servers, with posts, reports and banned words cleared and the location set to
 * 37.5, 127.0 before each test. open logs in, picks the all category in UserSession, builds
 * MainActivity, presses the talk button and waits until the header has text or talks are loaded.
 * The list view wraps TalkAdapter in a HeaderViewListAdapter, so the helpers unwrap it for talk
 * data, read the header and footer as the first and last adapter views and offset row indexes by
 * the header count. write fills and submits the write screen and, when it finished, passes
 * RESULT_OK to the board through receiveResult so the board reloads.
 */
package newapp.picture.test.talk;

import static newapp.picture.test.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import newapp.picture.test.AppConfig;
import newapp.picture.test.R;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.data.AppState;
import newapp.picture.test.talk.adapter.TalkAdapter;
import newapp.picture.test.talk.model.TalkList;
import newapp.picture.test.ui.MainActivity;
import stub.AppServer;
import stub.NoteRoutes;
import stub.TalkRoutes;

@RunWith(RobolectricTestRunner.class)
public class TalkActivityTest {

	/**
	 * Kept to edit banned words and to look up users by device id.
	 */
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = startServers();
		TalkRoutes.posts.clear();
		TalkRoutes.reports.clear();
		server.bannedWords.clear();
		// pageSize and the location are static AppConfig fields, so setUp and tearDown both reset
		// them; one test drops pageSize to 2 to force paging.
		AppConfig.pageSize = 20;
		at(37.5, 127.0);
	}

	@After
	public void tearDown() {
		AppConfig.pageSize = 20;
		// 0, 0 is the location the last test treats as missing.
		at(0, 0);
	}

	private static void at(double latitude, double longitude) {
		AppConfig.latitude = latitude;
		AppConfig.longitude = longitude;
	}

	/** Logs in as the user and opens the board from MainActivity's button. */
	private TalkActivity open(String device, String nickname, String gender) throws Exception {
		loginAs(device, nickname, gender);
		UserSession.getInstance(RuntimeEnvironment.getApplication()).setTalkCategory("all");
		AppState.loginStatus = "";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> !AppState.loginStatus.equals(""));
		main.findViewById(R.id.main_talk).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		TalkActivity talk = Robolectric.buildActivity(TalkActivity.class, intent).setup().get();
		// A board with no talks only fills the header, so either condition ends the wait.
		waitFor(() -> !header(talk).getText().toString().isEmpty() || talks(talk).size() > 0);
		return talk;
	}

	private static ListView list(TalkActivity talk) {
		return (ListView) talk.findViewById(R.id.talk_lv);
	}

	private static TalkAdapter adapter(TalkActivity talk) {
		// The list's adapter is the header wrapper, so TalkAdapter is reached through
		// getWrappedAdapter.
		return (TalkAdapter) ((HeaderViewListAdapter) list(talk).getAdapter()).getWrappedAdapter();
	}

	private static TalkList talks(TalkActivity talk) {
		return adapter(talk).getTalks();
	}

	private static TextView header(TalkActivity talk) {
		// Position 0 of the wrapping adapter is the header view, whose header_tv shows messages
		// such as the missing-location notice.
		return (TextView) list(talk).getAdapter().getView(0, null, list(talk)).findViewById(R.id.header_tv);
	}

	private static View footer(TalkActivity talk) {
		ListView list = list(talk);
		// The last position is the footer holding the more button, visible while further pages
		// remain.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.footer_btn);
	}

	/** Clicks a category and waits for the list to hold count talks. */
	private static void category(TalkActivity talk, int button, int count) throws Exception {
		talk.findViewById(button).performClick();
		// The caller passes the count the category should show given the posts made so far and the
		// page size.
		waitFor(() -> talks(talk).size() == count);
	}

	/** Opens the write screen from the board. */
	private static TalkWriteActivity writeScreen(TalkActivity talk) throws Exception {
		talk.findViewById(R.id.write_ll).performClick();
		// The board starts the write screen for a result; that intent is used to build
		// TalkWriteActivity.
		Intent intent = shadowOf(talk).getNextStartedActivityForResult().intent;
		TalkWriteActivity write = Robolectric.buildActivity(TalkWriteActivity.class, intent).setup().get();
		// Drains the main looper so work posted during creation runs before the caller types.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return write;
	}

	/** Writes text on the write screen; true when the screen closed with RESULT_OK. */
	private static boolean write(TalkActivity talk, TalkWriteActivity write, String text) throws Exception {
		((EditText) write.findViewById(R.id.content_et)).setText(text);
		// Clears toasts first so a non-null latest toast means this submit produced it.
		ShadowToast.reset();
		write.findViewById(R.id.submit_btn).performClick();
		// Finishing means the post was accepted; a toast means it was refused.
		waitFor(() -> write.isFinishing() || ShadowToast.getLatestToast() != null);
		if (write.isFinishing()) {
			assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
			// The board gets the write screen's result only through receiveResult here, which
			// triggers its reload.
			shadowOf(talk).receiveResult(new Intent(talk, TalkWriteActivity.class), Activity.RESULT_OK, null);
		}
		return write.isFinishing();
	}

	private static View row(TalkActivity talk, int index) {
		ListView list = list(talk);
		// Row indexes skip the header views.
		return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
	}

	@Test
	public void twoUsersPostAndTheBoardFiltersAndPages() throws Exception {
		// The first user posts at 37.5, 127.0.
		TalkActivity mine = open("talk-a", "하나", "여");
		assertTrue(write(mine, writeScreen(mine), "안녕하세요 it's me"));
		waitFor(() -> talks(mine).size() == 1);

		// The second user posts from 37.6, 127.0, about 11 km north (0.1 degree of latitude),
		// outside 5 km of the first user.
		at(37.6, 127.0);
		TalkActivity other = open("talk-b", "두리", "남");
		assertTrue(write(other, writeScreen(other), "멀리서 인사"));
		waitFor(() -> talks(other).size() == 2);
		TalkWriteActivity again = writeScreen(other);
		EditText content = (EditText) again.findViewById(R.id.content_et);
		// The write screen prefills the user's last post; waiting for it keeps the prefill from
		// overwriting the new text.
		waitFor(() -> content.getText().toString().equals("멀리서 인사"));
		// A second post by the same user, giving three posts in all.
		assertTrue(write(other, again, "세번째"));

		at(37.5, 127.0);
		// With pageSize 2 and three posts, the all category shows two and a footer for the third.
		AppConfig.pageSize = 2;
		TalkActivity board = open("talk-a", "하나", "여");
		// category_my holds only the first user's single post.
		category(board, R.id.category_my, 1);
		assertEquals("안녕하세요 it's me", talks(board).get(0).content);
		// The 20 km list is capped at two by the page size; within 5 km only the first user's own
		// post, at 0 km, remains.
		category(board, R.id.category_20km, 2);
		category(board, R.id.category_5km, 1);
		assertEquals("하나", talks(board).get(0).name);
		String info = ((TextView) row(board, 0).findViewById(R.id.info_tv)).getText().toString();
		// The info line ends with name, age and distance; a user's own post is 0km away.
		assertTrue(info, info.endsWith("하나 " + talks(board).get(0).age + " 0km"));

		category(board, R.id.category_all, 2);
		// Newest first, so the third post heads the list.
		assertEquals("세번째", talks(board).get(0).content);
		assertEquals(View.VISIBLE, footer(board).getVisibility());
		// The footer loads the next page, appending the oldest post as item three, after which it
		// hides since nothing remains.
		footer(board).performClick();
		waitFor(() -> talks(board).size() == 3);
		assertEquals("안녕하세요 it's me", talks(board).get(2).content);
		assertEquals(View.GONE, footer(board).getVisibility());
	}

	@Test
	public void writingRefusesBadLengthsAndBannedWords() throws Exception {
		// Adds a word that posts must not contain.
		server.bannedWords.add("바보");
		TalkActivity talk = open("talk-c", "세라", "여");
		TalkWriteActivity write = writeScreen(talk);
		// Empty and 201-character texts fall outside 1-200; the screen stays open after each
		// refusal, so the same write screen is reused.
		assertFalse(write(talk, write, ""));
		assertEquals("내용의 길이는 1~200자 입니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(write(talk, write, new String(new char[201]).replace('\0', '가')));
		assertEquals("내용의 길이는 1~200자 입니다.", ShadowToast.getTextOfLatestToast());
		// Contains the banned word, refused with the unsuitable-content toast.
		assertFalse(write(talk, write, "너는 바보야"));
		assertEquals("부적합 내용입니다.", ShadowToast.getTextOfLatestToast());
		// None of the three attempts stored a post.
		assertTrue(TalkRoutes.posts.isEmpty());
	}

	@Test
	public void postWithAPhotoShowsIt() throws Exception {
		TalkActivity talk = open("talk-g", "사진", "여");
		TalkWriteActivity write = writeScreen(talk);
		// A 40x30 PNG in the cache stands in for the gallery pick.
		File picked = new File(write.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picked);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Only the camera request's EXTRA_OUTPUT uri is checked, which must carry the app's
		// provider authority; the photo itself comes through the gallery.
		write.findViewById(R.id.attach_camera_btn).performClick();
		Uri output = shadowOf(write).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("newapp.picture.test.provider", output.getAuthority());
		write.findViewById(R.id.attach_gallery_btn).performClick();
		// Answers the gallery request with the PNG's file uri.
		shadowOf(write).receiveResult(shadowOf(write).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		TextView status = (TextView) write.findViewById(R.id.attach_photo_tv);
		// The attach label changes once the picked image is taken in.
		waitFor(() -> status.getText().toString().equals("사진첨부: 첨부됨"));
		assertTrue(write(talk, write, "사진 있어요"));
		waitFor(() -> talks(talk).size() == 1);

		assertNotNull(TalkRoutes.posts.get(0).photo);
		// photoStatus Y means the row shows photo_iv and hides photo_check_tv.
		assertEquals("Y", talks(talk).get(0).photoStatus);
		View row = row(talk, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.photo_iv).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.photo_check_tv).getVisibility());
		// Fetches the thumbnail over HTTP; the stub must answer 200 with a body as long as the
		// stored photo bytes.
		HttpURLConnection photo = (HttpURLConnection) new URL(talks(talk).get(0).getPhotoUri() + "&type=thumbNail").openConnection();
		assertEquals(200, photo.getResponseCode());
		assertEquals(TalkRoutes.posts.get(0).photo.length, photo.getContentLength());
	}

	@Test
	public void deletesOwnPostAndReportsAnothers() throws Exception {
		// Two users each post, so the second user's board lists their own post first and the other
		// one below it.
		TalkActivity first = open("talk-d", "다온", "남");
		assertTrue(write(first, writeScreen(first), "내 글"));
		TalkActivity talk = open("talk-e", "이루", "여");
		assertTrue(write(talk, writeScreen(talk), "지울 글"));
		waitFor(() -> talks(talk).size() == 2);

		View own = row(talk, 0);
		// On the user's own row action_btn reads delete; confirming the dialog removes the post
		// from server and list.
		TextView delete = (TextView) own.findViewById(R.id.action_btn);
		assertEquals("삭제", delete.getText().toString());
		delete.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> talks(talk).size() == 1);
		assertEquals(1, TalkRoutes.posts.size());
		assertEquals("내 글", TalkRoutes.posts.get(0).content);

		View others = row(talk, 0);
		// On another user's row the same button opens the note dialog.
		TextView note = (TextView) others.findViewById(R.id.action_btn);
		assertEquals("쪽지쓰기", note.getText().toString());
		note.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing the report category makes the positive button file a report naming the author,
		// with the typed text as reportContent and the post text in content.
		dialog.findViewById(R.id.category_report_tv).performClick();
		((EditText) dialog.findViewById(R.id.message)).setText("광고글입니다");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> TalkRoutes.reports.size() == 1);
		TalkRoutes.Report report = TalkRoutes.reports.get(0);
		assertEquals(server.userByDevice("talk-d").userId, report.targetId);
		assertEquals("광고글입니다", report.reportContent);
		assertTrue(report.content.contains("내용: 내 글"));

		// Notes left by other tests are cleared, then the same button sends an ordinary note to
		// the post's author.
		NoteRoutes.get().notes.clear();
		note.performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.message)).setText("반가워요");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> NoteRoutes.get().notes.size() == 1);
		assertEquals(report.targetId, NoteRoutes.get().notes.get(0).to);
		assertEquals("반가워요", NoteRoutes.get().notes.get(0).msg);
	}


	@Test
	public void distanceCategoryWithoutLocationShowsTheMessage() throws Exception {
		// 0, 0 counts as no location: a distance category shows the missing-location notice in the
		// header right after the click and loads nothing.
		at(0, 0);
		TalkActivity talk = open("talk-f", "하루", "남");
		talk.findViewById(R.id.category_10km).performClick();
		assertTrue(header(talk).getText().toString().contains("위치정보를 받아오지 못하였습니다"));
		assertEquals(0, talks(talk).size());
	}
}
