/*
 * Runs the app's startup sequence. onCreate wires the screen buttons, stores the device id and
 * push id in shared static state, reads the last known location and starts login. login runs the
 * HTTP call on a worker thread and posts the raw response back to the main looper. There onLogin
 * fills UserSession and AppState, connects to the chat server, and then either sends a user
 * without a nickname to ProfileActivity or shows the welcome line. A failed request or an
 * unparsable reply leaves loginStatus as "nok" and shows an error instead.
 */
package newapp.picture.test.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.common.net.HttpRequest;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

import java.util.regex.Pattern;

import newapp.picture.test.AppConfig;
import newapp.picture.test.R;
import newapp.picture.test.around.AroundActivity;
import newapp.picture.test.common.BaseActivity;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.data.AppState;
import newapp.picture.test.market.MarketActivity;
import newapp.picture.test.message.MessageListActivity;
import newapp.picture.test.profile.ProfileActivity;
import newapp.picture.test.talk.TalkActivity;

/**
 * The launcher: logs in at the app server with the device id, fills UserSession and AppState,
 * reads the device location into AppConfig, connects to the chat server and opens each screen.
 * A user without a nickname has not made a profile yet: the first run goes to ProfileActivity.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	/** The push registration id, sent with the chat enter request. */
	public static String registrationId = "";
	public static final AppManager appManager = new AppManager();

	/** Whether the user has asked to enter a chat room. */
	public static class AppManager {
		private boolean ready;

		public void setReady(boolean ready) {
			this.ready = ready;
		}
	}

	/** The screen each button opens. */
	private static final int[] BUTTONS = { R.id.main_chat, R.id.main_message, R.id.main_talk,
			R.id.main_market, R.id.main_around, R.id.main_profile, R.id.main_charge };
	/**
	 * Parallel to BUTTONS: the button at index i opens SCREENS[i], so main_charge, at index 6,
	 * opens ChargeActivity. Both arrays must keep the same order and length.
	 */
	private static final Class<?>[] SCREENS = { ChatEnterActivity.class, MessageListActivity.class,
			TalkActivity.class, MarketActivity.class, AroundActivity.class, ProfileActivity.class,
			ChargeActivity.class };

	/**
	 * The same object as this, kept in a field so the anonymous Thread and Runnable can reach it.
	 */
	private final Context context = this;
	private TextView statusText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		statusText = (TextView) findViewById(R.id.main_status);
		for (int id : BUTTONS) {
			findViewById(id).setOnClickListener(this);
		}

		// Must be set before login(), because the login request sends it.
		AppState.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		registrationId = GCMRegistrar.getRegistrationId(context);
		readLocation();
		login();
	}

	private void readLocation() {
		String permission = android.Manifest.permission.ACCESS_FINE_LOCATION;
		// Without the permission, API 23 and later ask for it and read the location again from
		// onRequestPermissionsResult. Older versions just leave AppConfig's coordinates unchanged.
		if (checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
			if (Build.VERSION.SDK_INT >= 23) {
				requestPermissions(new String[] { permission }, 0);
			}
			return;
		}
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// GPS is tried before the network provider, and the first non-null fix wins. If both
		// return null, the previous latitude and longitude stay.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null) {
				AppConfig.latitude = location.getLatitude();
				AppConfig.longitude = location.getLongitude();
				return;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// Only the first result is checked, and requestCode is ignored; readLocation asks for just
		// one permission, with code 0.
		if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
			readLocation();
		}
	}

	private void login() {
		statusText.setText("로그인 중..");
		// The request runs off the main thread, and its outcome is posted to the main looper
		// because onLogin changes views.
		new Thread() {
			public void run() {
				String response = null;
				try {
					HttpRequest http = new HttpRequest(context);
					http.setUrl(AppConfig.loginUrl);
					http.addParam("deviceId", AppState.deviceId);
					http.addParam("registrationId", registrationId);
					http.execute();
					response = http.getResponse();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Stays null when the request threw, so onLogin still runs and reports the
				// failure.
				final String result = response;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						onLogin(result);
					}
				});
			}
		}.start();
	}

	private void onLogin(String response) {
		try {
			// A null or malformed response throws here, and the catch marks the login as "nok".
			JSONObject json = new JSONObject(response);
			AppState.loginStatus = json.getString("result");
			AppState.limitUntil = json.optString("limitUntil");
			// Only "nok" stops here; any other status, such as "noe", goes on to fill the session.
			if (AppState.loginStatus.equals("nok")) {
				statusText.setText("로그인 되지 않았습니다.");
				return;
			}
			UserSession session = UserSession.getInstance(context);
			session.setUserId(json.getString("userid"));
			session.setSecretKey(json.getString("key"));
			session.setNickname(json.optString("nickname"));
			session.setGender(json.optString("sex"));
			// A missing or zero birthYear gives age 0 instead of passing 0 to calcAge.
			session.setAge(json.optInt("birthYear") > 0 ? AppHelper.calcAge(json.optInt("birthYear")) : 0);
			session.setRegion(json.optString("region"));
			session.setIntro(json.optString("intro"));
			session.setLevel(json.optInt("level"));
			AppState.point = json.optInt("point");
			String banned = json.optString("bannedWords");
			// An empty value clears the pattern. A value that is not a valid regex throws
			// PatternSyntaxException, and the catch then treats the whole login as failed.
			AppState.bannedWordPattern = banned.length() > 0 ? Pattern.compile(banned) : null;
		} catch (Exception e) {
			e.printStackTrace();
			AppState.loginStatus = "nok";
			statusText.setText("서버에 연결할 수 없습니다.");
			return;
		}

		// Runs before the nickname check, so a first-run user heading to ProfileActivity is
		// connected too.
		if (AppState.serverReply.equals("")) {
			AppState.connect(AppConfig.chatHost, AppConfig.chatPort);
		}

		UserSession session = UserSession.getInstance(context);
		if (session.getNickname().length() == 0) {
			startActivity(new Intent(context, ProfileActivity.class).putExtra("action", "first"));
			// Finishing the launcher keeps back on the profile screen from returning to it.
			finish();
			return;
		}
		String text = session.getNickname() + "님 환영합니다. (" + AppState.point + "P)";
		if (AppState.loginStatus.equals("noe")) {
			text += "\n일시적으로 이용이 제한되었습니다.(" + AppState.limitUntil + "까지)";
		}
		statusText.setText(text);
	}

	@Override
	public void onClick(View v) {
		// There is no break, but the ids are distinct, so at most one screen starts per click.
		for (int i = 0; i < BUTTONS.length; i++) {
			if (BUTTONS[i] == v.getId()) {
				startActivity(new Intent(context, SCREENS[i]));
			}
		}
	}
}
