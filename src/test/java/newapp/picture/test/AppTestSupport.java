package newapp.picture.test;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import com.brabelor.http.CSyncApi;
import com.brabelor.lib.AdsyncDetail;

import kr.dorvidex.adcast.module.Net;
import kr.dorvidex.adcast.ui.ApplyAdActivity;
import newapp.picture.test.data.AppState;
import newapp.picture.test.ui.MainActivity;
import stub.AdCastServer;
import stub.AdSyncServer;
import stub.AppServer;
import stub.ChatServer;

/** Shared by the app's tests: the servers in stubs/ and waiting for background work. */
public class AppTestSupport {

	private static AdCastServer adCast;
	private static AdSyncServer adSync;

	/** Starts the servers in stubs/ once, and points the ad SDKs' addresses at their stand-ins. */
	public static AppServer startServers() throws Exception {
		// the user allowed the location (MainActivity asks for it otherwise)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ChatServer.start();
		if (adCast == null) {
			adCast = AdCastServer.start();
			adSync = AdSyncServer.start();
		}
		Net.BASE_URL = adCast.url();
		ApplyAdActivity.URL = adCast.url() + "/?view=applyAd&device=android";
		CSyncApi.API_HOST = CSyncApi.API_HOST_DEV = AdsyncDetail.HOME_HOST = adSync.host();
		return AppServer.start();
	}

	/** Makes this device log in as a new user, or as the given one. */
	public static void setDeviceId(String deviceId) {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, deviceId);
	}

	/**
	 * Logs in from MainActivity as the user of this device id, giving the user a profile first
	 * (so the start reaches the hub), and returns that user. UserSession and AppState then hold it.
	 */
	public static AppServer.User loginAs(String deviceId, String nickname, String gender) throws Exception {
		AppServer server = startServers();
		AppServer.User user = server.userByDevice(deviceId);
		if (user == null) {
			user = server.addUser(deviceId);
		}
		user.nickname = nickname;
		user.gender = gender;
		user.birthYear = 2000;
		setDeviceId(deviceId);
		AppState.loginStatus = "";
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> !AppState.loginStatus.equals(""));
		return user;
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** A small PNG, as a photo that the servers hold. */
	public static byte[] png() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}
}
