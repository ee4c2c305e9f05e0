/*
 * Tests the around screen, which lists users near the logged-in one by category, against the
 * AppServer. setUp logs in a fresh user and fixes this device's position in AppConfig. user() adds
 * people at a given distance north with a given last-access time. open() reaches AroundActivity
 * through MainActivity's button and waits for its loading dialog to close, and adapter and row
 * read the AroundAdapter and build its rows. The tests cover paging by distance, switching
 * category while a page loads, row recycling, ordering by last access with sending a note, and the
 * message shown when there is no location.
 */
package newapp.picture.test.around;

import static newapp.picture.test.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import newapp.picture.test.AppConfig;
import newapp.picture.test.R;
import newapp.picture.test.around.adapter.AroundAdapter;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.data.AppState;
import newapp.picture.test.ui.MainActivity;
import stub.AppServer;
import stub.NoteRoutes;
import stub.ProfileRoutes;

@RunWith(RobolectricTestRunner.class)
public class AroundActivityTest {

	private AppServer server;
	private AppServer.User me;

	@Before
	public void setUp() throws Exception {
		server = startServers();
		// only this test's users have a location, so only they are around
		for (AppServer.User u : server.users.values()) {
			u.latitude = 0;
		}
		me = loginAs("around-me", "지훈", "남");
		// This device's position; user() places every other user relative to it along the same
		// meridian.
		AppConfig.latitude = 37.5;
		AppConfig.longitude = 127.0;
	}

	private AppServer.User user(String nickname, String gender, int km, int minutesAgo) {
		AppServer.User u = server.addUser("around-" + nickname);
		u.nickname = nickname;
		u.gender = gender;
		u.birthYear = 2001;
		u.intro = nickname + " 소개";
		// One degree of latitude is taken as 111.195 km, so km / 111.195 degrees north puts the
		// user km away. For example, km = 5 gives about 0.045 degrees.
		u.latitude = 37.5 + km / 111.195;
		u.longitude = 127.0;
		// Last access is set minutesAgo minutes before now, in milliseconds. The L suffix keeps
		// the product in long.
		ProfileRoutes.lastAccess.put(u.userId, System.currentTimeMillis() - minutesAgo * 60000L);
		return u;
	}

	/** Opens the around screen from MainActivity's button and waits for its first load. */
	public static AroundActivity open() throws Exception {
		AppState.loginStatus = "";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> !AppState.loginStatus.equals(""));
		main.findViewById(R.id.main_around).performClick();
		AroundActivity around = Robolectric.buildActivity(AroundActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		loaded();
		return around;
	}

	/**
	 * A load counts as finished once no dialog is showing, either because none was created or
	 * because the latest one was closed.
	 */
	public static void loaded() throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	public static AroundAdapter adapter(AroundActivity around) {
		ListView list = (ListView) around.findViewById(R.id.around_lv);
		// The list has header or footer views, so the AroundAdapter is unwrapped from the
		// HeaderViewListAdapter.
		return (AroundAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	public static View row(AroundActivity around, int position) {
		// Passes no convertView, so each call inflates and binds a new row for the item at
		// position.
		return adapter(around).getView(position, null, (ListView) around.findViewById(R.id.around_lv));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void listsWomenByDistanceInPages() throws Exception {
		// The category is saved in UserSession before opening, so the screen starts on the nearF
		// category.
		UserSession.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).saveAroundCategory("nearF");
		// Adds 101 women from 101 km down to 1 km, in reverse of the expected order, so the list
		// order must come from the server's sorting. 남0 is a man and must not appear.
		for (int km = 101; km >= 1; km--) {
			user("여" + km, "여", km, km);
		}
		user("남0", "남", 0, 0);

		AroundActivity around = open();
		AroundAdapter adapter = adapter(around);
		// The first page holds 100 of the 101 women, nearest first.
		assertEquals(100, adapter.getCount());
		for (int i = 0; i < 100; i++) {
			assertEquals("여" + (i + 1), adapter.getAroundItem(i).nickname);
		}
		View first = row(around, 0);
		// The expected age is the current year minus 2000, which is one more than the current year
		// minus the birth year 2001 set in user().
		assertEquals("여1 (여" + (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 2000) + "세)",
				text(first, R.id.profile_tv));
		assertEquals("여1 소개", text(first, R.id.intro_tv));
		assertEquals("1km", text(first, R.id.distance_tv));
		assertEquals("쪽지\n쓰기", text(first, R.id.action_btn));

		// the footer asks for the next page with "start" = 100
		View footer = around.findViewById(R.id.footer_btn);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		loaded();
		assertEquals(101, adapter.getCount());
		assertEquals("여101", adapter.getAroundItem(100).nickname);
		assertEquals(View.GONE, footer.getVisibility());
		// After the screen has loaded, the server holds this device's latitude for me.
		assertEquals(37.5, me.latitude, 0.0001);
	}

	@Test
	public void switchingCategoryWhileAPageLoads() throws Exception {
		UserSession.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).saveAroundCategory("nearF");
		for (int km = 101; km >= 1; km--) {
			user("여" + km, "여", km, km);
		}
		AroundActivity around = open();
		// The footer's next-page request is still pending when the category changes to recent
		// women. Because minutesAgo equals km, that category sorts women the same way, so the same
		// first 100 are expected. A later footer click must then add exactly 여101 and no duplicate
		// page.
		around.findViewById(R.id.footer_btn).performClick();
		around.findViewById(R.id.category_recent_f).performClick();
		loaded();
		AroundAdapter adapter = adapter(around);
		assertEquals(100, adapter.getCount());
		around.findViewById(R.id.footer_btn).performClick();
		loaded();
		assertEquals(101, adapter.getCount());
		assertEquals("여101", adapter.getAroundItem(100).nickname);
	}

	@Test
	public void recycledRowOpensNoOtherUsersPhoto() throws Exception {
		UserSession.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).saveAroundCategory("nearF");
		ProfileRoutes.Photo photo = new ProfileRoutes.Photo();
		photo.data = photo.thumb = png();
		photo.name = "p.png";
		photo.confirmed = true;
		// Only 여P, the nearer woman, has a confirmed photo, so row 0 is hers and row 1 is 여N, who
		// has none.
		ProfileRoutes.photos.put(user("여P", "여", 1, 1).userId, photo);
		user("여N", "여", 2, 2);
		AroundActivity around = open();
		View view = row(around, 0);
		// Waits until row 0's photo has a click listener before that view is reused.
		waitFor(view.findViewById(R.id.photo_iv)::hasOnClickListeners);
		// Row 0's view is rebound to 여N. Tapping its photo must start no activity, since 여N has no
		// photo.
		adapter(around).getView(1, view, (ListView) around.findViewById(R.id.around_lv)).findViewById(R.id.photo_iv).performClick();
		assertNull(shadowOf(around).getNextStartedActivity());
	}

	@Test
	public void listsMenByLastAccess() throws Exception {
		// 남A, seen 30 minutes ago, must come before 남B, seen 120 minutes ago, even though 남B is
		// nearer. 여A must not be listed under men.
		user("남A", "남", 5, 30);
		user("남B", "남", 1, 120);
		user("여A", "여", 1, 1);

		AroundActivity around = open();
		around.findViewById(R.id.category_recent_m).performClick();
		loaded();
		AroundAdapter adapter = adapter(around);
		assertEquals(3, adapter.getCount());
		// I logged in just now
		assertEquals(me.userId, adapter.getAroundItem(0).userId);
		assertEquals("남A", adapter.getAroundItem(1).nickname);
		assertEquals("남B", adapter.getAroundItem(2).nickname);
		assertEquals("나", text(row(around, 0), R.id.action_btn));
		assertEquals("남A 소개\n30분 전 접속", text(row(around, 1), R.id.intro_tv));
		// Choosing a category also stores it in UserSession as recentM.
		assertEquals("recentM", UserSession.getInstance(around).getAroundCategory());

		// a note to another user goes through MessagePopup to the note server
		row(around, 1).findViewById(R.id.action_btn).performClick();
		// The action button opens an AlertDialog with a message field, and its positive button
		// sends the note.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.message)).setText("안녕하세요");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String to = adapter.getAroundItem(1).userId;
		// The note is sent in the background, so the test polls the note routes for one from me to
		// that user in the Around category.
		waitFor(() -> NoteRoutes.get().notes.stream().anyMatch(n -> n.from.equals(me.userId) && n.to.equals(to)
				&& n.msg.equals("안녕하세요") && n.category.equals("Around")));
	}

	@Test
	public void showsLocationMessageWithoutLocation() throws Exception {
		user("여Z", "여", 1, 1);
		// With this device's latitude at 0, the list stays empty and the header shows the location
		// message.
		AppConfig.latitude = 0;
		AroundActivity around = open();
		assertEquals(0, adapter(around).getCount());
		assertTrue(((TextView) around.findViewById(R.id.header_tv)).getText().toString()
				.contains("위치정보를 받아오지 못하였습니다"));
	}
}
