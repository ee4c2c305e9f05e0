/*
 * Exercises ProfileActivity under Robolectric against the stub servers: loading stored values,
 * field validation on confirm, saving to server and session, the first-run path on to
 * MainActivity, a refused sex change and photo upload. open empties AppState.loginStatus, builds
 * MainActivity, waits for login, clicks the profile button and hands the started intent to start.
 * start builds the activity and waits until the sex radio group is enabled, which is when the sex
 * check has finished. fill writes all four fields, and refused and saved press confirm, expecting
 * the screen either to stay open with a toast or to finish.
 */
package newapp.picture.test.profile;

import static newapp.picture.test.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import newapp.picture.test.AppConfig;
import newapp.picture.test.R;
import newapp.picture.test.around.AroundActivity;
import newapp.picture.test.around.AroundActivityTest;
import newapp.picture.test.common.PhotoActivity;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.data.AppState;
import newapp.picture.test.ui.MainActivity;
import stub.AppServer;
import stub.ProfileRoutes;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

	/**
	 * Kept so tests can read a user's server-side record by device id.
	 */
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = startServers();
	}

	/**
	 * Gives the server record an intro before the activity opens, so the load test can see it read
	 * back into intro_et.
	 */
	private AppServer.User login(String deviceId) throws Exception {
		AppServer.User user = loginAs(deviceId, "민수", "남");
		user.intro = "안녕하세요";
		return user;
	}

	/** Logs in from MainActivity, opens the profile with its button and waits for the sex check. */
	private ProfileActivity open() throws Exception {
		AppState.loginStatus = "";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> !AppState.loginStatus.equals(""));
		main.findViewById(R.id.main_profile).performClick();
		return start(shadowOf(main).getNextStartedActivity());
	}

	private ProfileActivity start(Intent intent) throws Exception {
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		// Returns only once sex_rg is enabled.
		waitFor(() -> profile.findViewById(R.id.sex_rg).isEnabled());
		return profile;
	}

	private static void fill(Activity a, String nickname, int sexId, int age, String intro) {
		((EditText) a.findViewById(R.id.nickname_et)).setText(nickname);
		((RadioGroup) a.findViewById(R.id.sex_rg)).check(sexId);
		((Spinner) a.findViewById(R.id.age_sp)).setSelection(Math.max(0, age - 19));
		((EditText) a.findViewById(R.id.intro_et)).setText(intro);
	}

	private static String refused(Activity a) {
		a.findViewById(R.id.confirm_btn).performClick();
		// A refused save must leave the activity open; the newest toast text is returned as the
		// reason.
		assertFalse(a.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}

	private static void saved(Activity a) throws Exception {
		a.findViewById(R.id.confirm_btn).performClick();
		// Saving involves a server request, so it waits for the activity to finish rather than
		// checking at once.
		waitFor(a::isFinishing);
	}

	@Test
	public void loadsStoredValuesAndRefusesBadFields() throws Exception {
		AppServer.User user = login("profile-load");
		ProfileActivity a = open();
		// The stored birth year is expected to be 2000; calcAge turns it into the age whose
		// spinner position, age - 19, is checked below.
		int age = AppHelper.calcAge(2000);
		assertEquals("민수", ((EditText) a.findViewById(R.id.nickname_et)).getText().toString());
		assertEquals(R.id.sex_m_rb, ((RadioGroup) a.findViewById(R.id.sex_rg)).getCheckedRadioButtonId());
		assertEquals(age - 19, ((Spinner) a.findViewById(R.id.age_sp)).getSelectedItemPosition());
		assertEquals("안녕하세요", ((EditText) a.findViewById(R.id.intro_et)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.profile_photo_fl).getVisibility());

		// One character is under the 2-8 nickname rule, and the next case, nine characters, is
		// over it.
		fill(a, "가", R.id.sex_m_rb, 25, "소개");
		assertEquals("닉네임을 2~8자 이내로 입력해 주세요.", refused(a));
		fill(a, "가나다라마바사아자", R.id.sex_m_rb, 25, "소개");
		assertEquals("닉네임을 2~8자 이내로 입력해 주세요.", refused(a));
		fill(a, "민수", R.id.sex_m_rb, 25, "소개");
		((RadioGroup) a.findViewById(R.id.sex_rg)).clearCheck();
		assertEquals("성별을 선택해 주세요.", refused(a));
		// Age 0 clamps to spinner position 0, which counts as no age chosen.
		fill(a, "민수", R.id.sex_m_rb, 0, "소개");
		assertEquals("나이를 선택해 주세요.", refused(a));
		// A single space counts as an empty intro.
		fill(a, "민수", R.id.sex_m_rb, 25, " ");
		assertEquals("한줄소개를 입력해주세요.", refused(a));
		// No refused attempt reached the server, so the intro stored by login is unchanged.
		assertEquals("안녕하세요", user.intro);
	}

	@Test
	public void validSaveUpdatesSessionAndServer() throws Exception {
		AppServer.User user = login("profile-save");
		ProfileActivity a = open();
		// Four characters including the space, within the 2-8 rule.
		fill(a, "민수 킴", R.id.sex_m_rb, 30, "반가워요 여러분");
		saved(a);
		assertEquals("프로필을 수정하였습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("민수 킴", user.nickname);
		// calcAge(30) is expected to equal the birth year sent for age 30.
		assertEquals(AppHelper.calcAge(30), user.birthYear);
		assertEquals("반가워요 여러분", user.intro);
		UserSession session = UserSession.getInstance(a);
		assertEquals("민수 킴", session.getNickname());
		assertEquals("남", session.getGender());
		assertEquals(30, session.getAge());
		assertEquals("반가워요 여러분", session.getIntro());
		// Editing an existing profile just finishes; no other screen is started.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void firstRunGoesOnToMain() throws Exception {
		// No loginAs call for this device, so MainActivity starts the profile screen on its own as
		// a first run.
		setDeviceId("profile-first");
		AppState.loginStatus = "";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> !AppState.loginStatus.equals(""));
		ProfileActivity a = start(shadowOf(main).getNextStartedActivity());
		// First run hides the photo frame and leaves the fields blank.
		assertEquals(View.GONE, a.findViewById(R.id.profile_photo_fl).getVisibility());
		assertEquals("", ((EditText) a.findViewById(R.id.nickname_et)).getText().toString());
		fill(a, "수지", R.id.sex_f_rb, 22, "처음이에요");
		saved(a);
		assertEquals("여", server.userByDevice("profile-first").gender);
		// On first run, saving goes on to MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lockedSexChangeIsReverted() throws Exception {
		AppServer.User user = login("profile-sex");
		// Records a sex change 24 hours ago for this user, so the server refuses another one.
		ProfileRoutes.sexChanged.put(user.userId, System.currentTimeMillis() - 24 * 3600 * 1000L);
		ProfileActivity a = open();
		RadioGroup sex = (RadioGroup) a.findViewById(R.id.sex_rg);
		sex.check(R.id.sex_f_rb);
		// The check is put back to male and the toast begins with the route's lock message.
		assertEquals(R.id.sex_m_rb, sex.getCheckedRadioButtonId());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(ProfileRoutes.SEX_LOCK_MSG));
	}

	@Test
	public void pickedPhotoIsUploadedAndShown() throws Exception {
		AppServer.User user = login("profile-photo");
		ProfileActivity a = open();
		// Tapping the photo requests an image with ACTION_PICK; the test answers with a 300x200
		// PNG written to the cache directory.
		a.findViewById(R.id.profile_photo_iv).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picture = new File(a.getCacheDir(), "picked.png");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Waits until the newest dialog, shown while the picked image is handled, is no longer
		// showing.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		saved(a);
		// After save, the route holds the uploaded bytes under the user's id.
		ProfileRoutes.Photo photo = ProfileRoutes.photos.get(user.userId);
		assertNotNull(photo);
		assertTrue(photo.data.length > 0);

		// once confirmed, others see it in the around list, and a tap on it opens PhotoActivity
		photo.confirmed = true;
		// A location and the nearM category are set so that this user appears in the around list;
		// the loop below walks rows until it finds the user's own entry.
		AppConfig.latitude = 37.5;
		AppConfig.longitude = 127.0;
		UserSession.getInstance(a).saveAroundCategory("nearM");
		AroundActivity around = AroundActivityTest.open();
		int mine = 0;
		while (!AroundActivityTest.adapter(around).getAroundItem(mine).userId.equals(user.userId)) {
			mine++;
		}
		ImageView thumb = (ImageView) AroundActivityTest.row(around, mine).findViewById(R.id.photo_iv);
		// The thumbnail is tapped only after it has a click listener.
		waitFor(thumb::hasOnClickListeners);
		thumb.performClick();
		Intent show = shadowOf(around).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), show.getComponent().getClassName());
		// The url extra must point under AppConfig.PHOTO_URL, and PhotoActivity must load a
		// drawable from it.
		assertTrue(show.getStringExtra("url").startsWith(AppConfig.PHOTO_URL));
		PhotoActivity photoActivity = Robolectric.buildActivity(PhotoActivity.class, show).setup().get();
		ImageView shown = (ImageView) photoActivity.findViewById(R.id.photoImage);
		waitFor(() -> shown.getDrawable() != null);
	}
}
