/*
 * Drives MainActivity's login under Robolectric against the stub app server, which keeps its users
 * by device id from one start to the next. Each test starts the activity once or twice for a
 * device, and changes that device's stub user between starts to steer the next login. The tests
 * then check where the login leads: the profile screen on a first run, the hub's welcome text and
 * session on success, a permission request before the location is read, and the texts for refused
 * logins.
 */
package newapp.picture.test.ui;

import static newapp.picture.test.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import newapp.picture.test.AppConfig;
import newapp.picture.test.R;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.data.AppState;
import stub.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private AppServer server;

	@Before
	public void setUp() throws Exception {
		server = startServers();
	}

	/**
	 * Builds, starts and resumes a fresh MainActivity as this device, then blocks until the
	 * background login has set a status.
	 */
	private MainActivity start(String deviceId) throws Exception {
		setDeviceId(deviceId);
		// Cleared first so that waitFor waits for this login's status, not one left by an earlier
		// start.
		AppState.loginStatus = "";
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> !AppState.loginStatus.equals(""));
		return activity;
	}

	private String status(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.main_status)).getText().toString();
	}

	@Test
	public void firstRunGoesToProfile() throws Exception {
		MainActivity activity = start("first-device");
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals("newapp.picture.test.profile.ProfileActivity", next.getComponent().getClassName());
		assertEquals("first", next.getStringExtra("action"));
		assertTrue(activity.isFinishing());
		assertEquals(server.userByDevice("first-device").userId, UserSession.getInstance(activity).getUserId());
	}

	@Test
	public void loginFillsSessionLocationAndOpensScreens() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.5);
		here.setLongitude(127.0);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);
		// The first start makes the stub create this device's user; the fields below then give it
		// a profile, so the second start reaches the hub.
		start("hub-device");
		AppServer.User user = server.userByDevice("hub-device");
		user.nickname = "민수";
		user.gender = "남";
		user.point = 70;

		MainActivity activity = start("hub-device");
		assertEquals("ok", AppState.loginStatus);
		// The nickname 민수 and 70 points set above give "민수님 환영합니다. (70P)".
		assertEquals("민수님 환영합니다. (70P)", status(activity));
		assertEquals("남", UserSession.getInstance(app).getGender());
		assertEquals(user.key, UserSession.getInstance(app).getSecretKey());
		assertEquals(37.5, AppConfig.latitude, 0.0001);
		assertEquals(127.0, AppConfig.longitude, 0.0001);

		// getNextStartedActivity removes the intent it returns, so each click's screen is read on
		// its own.
		activity.findViewById(R.id.main_talk).performClick();
		assertEquals("newapp.picture.test.talk.TalkActivity",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.main_charge).performClick();
		assertEquals("newapp.picture.test.ui.ChargeActivity",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void asksForTheLocationAndReadsItOnceAllowed() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String permission = android.Manifest.permission.ACCESS_FINE_LOCATION;
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(35.1);
		here.setLongitude(129.0);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Zeroed so the later check shows that the latitude was read only after the grant.
		AppConfig.latitude = 0;
		MainActivity activity = start("asking-device");
		assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(0, AppConfig.latitude, 0);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
		// Result 0 is PackageManager.PERMISSION_GRANTED, which makes the activity read the
		// simulated location.
		activity.onRequestPermissionsResult(0, new String[] { permission }, new int[] { 0 });
		assertEquals(35.1, AppConfig.latitude, 0.0001);
	}

	@Test
	public void refusedLoginShowsWhy() throws Exception {
		start("refused-device");
		AppServer.User user = server.userByDevice("refused-device");
		user.nickname = "지수";
		// Status "nok" gives the plain not-logged-in text.
		user.status = "nok";
		assertEquals("로그인 되지 않았습니다.", status(start("refused-device")));
		assertEquals("nok", AppState.loginStatus);

		// Status "noe" adds the limit date in parentheses at the end of the text.
		user.status = "noe";
		user.limitUntil = "2026-12-31";
		assertTrue(status(start("refused-device")).endsWith("일시적으로 이용이 제한되었습니다.(2026-12-31까지)"));
		assertEquals("noe", AppState.loginStatus);
	}
}
