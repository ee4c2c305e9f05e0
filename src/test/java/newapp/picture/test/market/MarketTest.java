/*
 * Drives the market screens end to end against a stub server started in setUp. Posts are seeded by
 * calling the stub's market/write route directly. MarketActivity is reached through MainActivity's
 * market button, and MarketWriteActivity is built from the intent the list screen starts for a
 * result. Rows are read from the adapter wrapped inside the ListView's header/footer adapter.
 * Tests change AppConfig.pageSize, the banned-word list and the write route, and tearDown puts all
 * three back so later tests see the defaults.
 */
package newapp.picture.test.market;

import static newapp.picture.test.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import newapp.picture.test.AppConfig;
import newapp.picture.test.R;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.data.AppState;
import newapp.picture.test.market.adapter.MarketAdapter;
import newapp.picture.test.market.model.Market;
import newapp.picture.test.ui.MainActivity;
import stub.AppServer;
import stub.MarketRoutes;
import stub.NoteRoutes;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

	private AppServer server;
	private AppServer.User me;
	private AppServer.User other;
	private Intent writeRequest;
	private AppServer.Route writeRoute;

	@Before
	public void setUp() throws Exception {
		server = startServers();
		// MarketRoutes keeps posts and reports in static collections that outlive a single test,
		// so they are emptied before each one.
		MarketRoutes.posts.clear();
		MarketRoutes.reports.clear();
		other = loginAs("market-other", "영희", "여");
		me = loginAs("market-me", "철수", "남");
		// The route is kept so that a test can replace it, and tearDown can put it back.
		writeRoute = server.routes.get("market/write");
	}

	@After
	public void tearDown() {
		// Resets the page size that pagesByLastIdx lowers to 2.
		AppConfig.pageSize = 20;
		server.bannedWords.clear();
		server.routes.put("market/write", writeRoute);
	}

	private void post(AppServer.User user, String category, String content) throws Exception {
		JSONObject v = new JSONObject().put("category", category).put("content", content)
				.put("latitude", 37.5).put("longitude", 127.0);
		// Calls the handler directly as the given user, bypassing the app, so posts exist before
		// any screen opens; every seeded post gets the same coordinates.
		server.routes.get("market/write").handle(user, v, new AppServer.Request());
	}

	/** Logs in as me from MainActivity and opens the market from its button on the given category. */
	private MarketActivity open(String category) throws Exception {
		UserSession.getInstance(RuntimeEnvironment.getApplication()).setCategory(category);
		// Blanking the status first means the wait below only passes once MainActivity's own login
		// has set it again.
		AppState.loginStatus = "";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> !AppState.loginStatus.equals(""));
		main.findViewById(R.id.main_market).performClick();
		// Built from the intent MainActivity asked to start, so the screen gets whatever extras
		// the market button adds.
		return Robolectric.buildActivity(MarketActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static MarketAdapter adapter(MarketActivity m) {
		ListView list = (ListView) m.findViewById(R.id.marketListView);
		// The list carries a footer (the more button used in pagesByLastIdx), so getAdapter
		// returns a HeaderViewListAdapter and the MarketAdapter must be unwrapped.
		return (MarketAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Joins each market's content with a trailing ';' in adapter order; for example, three posts
	 * give "tablet;novel;phone;", so one string checks both order and count.
	 */
	private static String rows(MarketActivity m) {
		StringBuilder rows = new StringBuilder();
		for (Market market : adapter(m).getMarkets()) {
			rows.append(market.content).append(';');
		}
		return rows.toString();
	}

	private static Button action(MarketActivity m, int position) {
		ListView list = (ListView) m.findViewById(R.id.marketListView);
		// Builds a fresh row without a recycled view, so the button reflects the market now at
		// that position.
		return (Button) adapter(m).getView(position, null, list).findViewById(R.id.action_btn);
	}

	private MarketWriteActivity write(MarketActivity m) {
		m.findViewById(R.id.write_btn).performClick();
		// The request intent is kept in a field so that MarketActivity can later be handed the
		// write screen's result against it.
		writeRequest = shadowOf(m).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(MarketWriteActivity.class, writeRequest).setup().get();
	}

	private static void send(MarketWriteActivity w, String content) {
		((EditText) w.findViewById(R.id.et_talk)).setText(content);
		w.findViewById(R.id.bt_send).performClick();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Answers the gallery pick with a 40x30 PNG written to the cache dir; the wait covers the
	 * attach label changing once the image has been taken in.
	 */
	private static void attachPhoto(MarketWriteActivity w) throws Exception {
		w.findViewById(R.id.bt_gallery).performClick();
		Intent pick = shadowOf(w).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = new File(w.getCacheDir(), "pick.png");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(w).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));
		TextView attach = (TextView) w.findViewById(R.id.tv_attach);
		waitFor(() -> attach.getText().toString().equals("사진첨부: 첨부됨"));
	}

	/** The send fails: the user is told and the send dialog closes. */
	private static void sendFails(MarketWriteActivity w) throws Exception {
		// Resetting first stops the wait from being satisfied by the error toast of an earlier
		// call.
		ShadowToast.reset();
		send(w, "lost");
		waitFor(() -> "게시물 등록 중 오류가 발생하였습니다.1".equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void listsPostsOfTwoUsersByCategoryAndAll() throws Exception {
		post(me, "mobile", "phone");
		post(other, "book", "novel");
		post(other, "mobile", "tablet");
		MarketActivity m = open("all");
		// Newest first across both users: the three posts come back in reverse posting order.
		waitFor(() -> rows(m).equals("tablet;novel;phone;"));

		m.findViewById(R.id.category_mobile_btn).performClick();
		waitFor(() -> rows(m).equals("tablet;phone;"));
		assertEquals("mobile", UserSession.getInstance(m).getCategory());
		// Row 0 is another user's post and row 1 is my own, so the action button offers a note for
		// one and delete for the other.
		assertEquals("쪽지쓰기", action(m, 0).getText().toString());
		assertEquals("삭제", action(m, 1).getText().toString());

		m.findViewById(R.id.category_all_btn).performClick();
		waitFor(() -> rows(m).equals("tablet;novel;phone;"));
	}

	@Test
	public void pagesByLastIdx() throws Exception {
		// With two rows per page, the first load shows c and b, and the footer button fetches the
		// remaining post.
		AppConfig.pageSize = 2;
		post(me, "etc", "a");
		post(other, "etc", "b");
		post(me, "etc", "c");
		MarketActivity m = open("etc");
		waitFor(() -> rows(m).equals("c;b;"));
		ListView list = (ListView) m.findViewById(R.id.marketListView);
		// The footer is the last item of the wrapping adapter, one position past the markets.
		Button more = (Button) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
				.findViewById(R.id.footer_btn);
		assertEquals(View.VISIBLE, more.getVisibility());

		more.performClick();
		waitFor(() -> rows(m).equals("c;b;a;"));
		// Once all three posts are shown, the footer button is hidden.
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void writingRefusesEmptyLongAndBannedContent() throws Exception {
		server.bannedWords.add("사기");
		MarketWriteActivity w = write(open("book"));
		send(w, "");
		assertEquals("내용의 길이는 1~200자 입니다.", toast());
		// new char[201] gives 201 NUL characters, replaced with 'x' to make the content one past
		// the 1 to 200 range the toast names.
		send(w, new String(new char[201]).replace('\0', 'x'));
		assertEquals("내용의 길이는 1~200자 입니다.", toast());
		// Content containing a word from the server's banned list gets a different toast, and no
		// post is stored.
		send(w, "사기 아님");
		assertEquals("부적합 내용입니다.", toast());
		assertFalse(w.isFinishing());
		assertTrue(MarketRoutes.posts.isEmpty());

		// The write screen's WebView loads a notice page; fetching that URL from the stub checks
		// that it serves the expected market text.
		String notice = shadowOf((WebView) w.findViewById(R.id.webView)).getLastLoadedUrl();
		assertTrue(new String(new URL(notice).openStream().readAllBytes(), "UTF-8").contains("장터"));
	}

	@Test
	public void writesWithAndWithoutPhotoAndReturnsCategory() throws Exception {
		post(other, "mobile", "case");
		MarketActivity m = open("mobile");
		waitFor(() -> rows(m).equals("case;"));

		MarketWriteActivity w = write(m);
		// Picks book although the list was on mobile; the result intent must carry the category
		// just chosen.
		w.findViewById(R.id.category_book_rb).performClick();
		send(w, "old 'books'");
		waitFor(w::isFinishing);
		assertEquals("등록되었습니다.", toast());
		Intent result = shadowOf(w).getResultIntent();
		assertEquals("book", result.getStringExtra("category"));
		// Separately built activities do not pass results to each other under Robolectric, so the
		// result is delivered by hand with the saved request.
		shadowOf(m).receiveResult(writeRequest, Activity.RESULT_OK, result);
		waitFor(() -> rows(m).equals("old 'books';"));
		// Receiving the result switches both the list and the stored category to the category just
		// written to.
		assertEquals("book", UserSession.getInstance(m).getCategory());

		// the screen opens on my post of the category; a photo goes up with the next post
		MarketWriteActivity w2 = write(m);
		EditText content = (EditText) w2.findViewById(R.id.et_talk);
		// The prefill arrives asynchronously, hence the wait before typing anything new.
		waitFor(() -> content.getText().toString().equals("old 'books'"));
		attachPhoto(w2);
		send(w2, "shelf");
		waitFor(w2::isFinishing);
		shadowOf(m).receiveResult(writeRequest, Activity.RESULT_OK, shadowOf(w2).getResultIntent());
		waitFor(() -> rows(m).equals("shelf;old 'books';"));
		Market withPhoto = adapter(m).getMarket(0);
		assertEquals("Y", withPhoto.photoState);
		// posts.get(2) is the third stored post (case, old 'books', shelf); its photo key must map
		// to non-empty stored bytes.
		assertTrue(MarketRoutes.photos.get(MarketRoutes.posts.get(2).photo).length > 0);
		assertEquals("N", adapter(m).getMarket(1).photoState);
	}

	@Test
	public void failedSendsAreReported() throws Exception {
		// The write route now answers with an empty string, which the app must report as a failed
		// send.
		server.routes.put("market/write", (user, v, r) -> "");
		MarketWriteActivity w = write(open("etc"));
		String url = w.serverUrl;
		// an empty reply, then no server at the address; without and then with a photo
		sendFails(w);
		// Sends to port 1 on the loopback address instead of the stub, so the send fails at the
		// connection.
		w.serverUrl = "http://127.0.0.1:1/market.php";
		sendFails(w);
		attachPhoto(w);
		sendFails(w);
		// Restoring the URL while the empty-reply route is still in place gives the fourth
		// failure, this time with a photo attached.
		w.serverUrl = url;
		sendFails(w);
		// None of the four failures closes the write screen or stores a post.
		assertFalse(w.isFinishing());
		assertTrue(MarketRoutes.posts.isEmpty());
	}

	@Test
	public void deletesOwnPost() throws Exception {
		post(me, "etc", "mine");
		post(other, "etc", "theirs");
		MarketActivity m = open("etc");
		waitFor(() -> rows(m).equals("theirs;mine;"));
		action(m, 1).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(m).equals("theirs;"));
		assertEquals("게시물을 삭제하였습니다.", toast());
		assertEquals(1, MarketRoutes.posts.size());
	}

	@Test
	public void notesAndReportsAnothersPost() throws Exception {
		post(other, "etc", "bike");
		MarketActivity m = open("etc");
		waitFor(() -> rows(m).equals("bike;"));
		action(m, 0).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Choosing the report category turns the dialog's send into a report, stored with
		// reporter, target, reason and a summary of the post.
		dialog.findViewById(R.id.category_report_tv).performClick();
		((EditText) dialog.findViewById(R.id.message)).setText("fake item");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "게시물을 신고하였습니다.".equals(toast()));
		MarketRoutes.Report report = MarketRoutes.reports.get(0);
		assertEquals(me.userId, report.userId);
		assertEquals(other.userId, report.targetId);
		assertEquals("fake item", report.reportContent);
		// The summary starts with # and the post idx, followed by the content line and the author
		// line with category, in that order.
		assertTrue(report.content.startsWith("#" + MarketRoutes.posts.get(0).idx + "\n내용: bike\n작성자: [기타] 영희"));

		action(m, 0).performClick();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.message)).setText("still for sale?");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> {
			// Holds the NoteRoutes instance's monitor while streaming its notes list, which
			// another thread may be writing to.
			synchronized (NoteRoutes.get()) {
				return NoteRoutes.get().notes.stream().anyMatch(n -> n.msg.equals("still for sale?")
						&& n.from.equals(me.userId) && n.to.equals(other.userId) && n.category.equals("Market"));
			}
		});
	}
}
