/*
 * Places a BannerView in a plain activity and runs it against the AdSync stub. requestApi should
 * fill the image URL, report an open and resize the view, and a click should open the market and
 * report. After the stub's landing is turned off, a second request's click starts nothing.
 */
package com.brabelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brabelor.lib.AES_Util;
import com.brabelor.lib.BannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerViewTest extends AdSyncTestBase {

	@Test
	public void requestApiShowsTheBannerAndAClickReports() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		BannerView banner = new BannerView(activity);
		// The initial height of 10 is only a placeholder; the assertion below expects the banner
		// to replace it.
		root.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
		activity.setContentView(root);
		banner.init();
		banner.requestApi(1, "p1", "c1", "ad-id", false);

		// The image URL and the open report arrive separately, so both are awaited.
		await(() -> banner.getImageURL() != null && server.reports().contains("open 1"));
		assertEquals(server.host() + "/img/1.bmp", banner.getImageURL());
		// The stub records the customer id as sent; decrypting it shows the '+' in the cipher text
		// survived the request.
		assertEquals("c1", AES_Util.decrypt(server.customer())); // its cipher text has a '+'
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		// The height keeps a 320:50 ratio to the screen width: 320 px gives 50, and 480 px gives
		// 75.
		assertEquals(50 * screenWidth / 320, banner.getLayoutParams().height);

		banner.performClick();
		assertEquals("market://details?id=com.example.puzzle",
				shadowOf(activity).getNextStartedActivity().getDataString());
		await(() -> server.reports().contains("click 1"));

		server.setLanding(false);
		banner.requestApi(1, "p1", "c1", "ad-id", false);
		await(() -> server.reports().contains("open 2"));
		banner.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
