package newapp.picture.test;

import static newapp.picture.test.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import newapp.picture.test.data.AppState;
import newapp.picture.test.ui.MainActivity;
import stub.AppServer;

/**
 * The program's start (README): starts the servers in stubs/, launches MainActivity under
 * Robolectric, prints the texts on each screen it reaches and saves a PNG of it under target/.
 * Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * (-Dnickname=NAME: this device's user already has a profile, so the start reaches the hub).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AppServer server = startServers();
		String device = System.getProperty("device", "my-phone");
		String nickname = System.getProperty("nickname");
		if (nickname != null) {
			// a user who made a profile earlier: the start reaches the hub
			AppServer.User user = server.addUser(device);
			user.nickname = nickname;
			user.gender = System.getProperty("gender", "남");
			user.birthYear = 2000;
		}
		setDeviceId(device);
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> !AppState.loginStatus.equals(""));
		show(activity, "main");
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			Class<?> screen = Class.forName(next.getComponent().getClassName());
			show(Robolectric.buildActivity(screen.asSubclass(Activity.class), next).setup().get(), "next");
		}
	}

	private static void show(Activity activity, String name) throws Exception {
		System.out.println("== " + activity.getClass().getSimpleName());
		View root = activity.getWindow().getDecorView();
		print(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screen-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file.getAbsolutePath());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
