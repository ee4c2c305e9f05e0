/*
 * Drives AdsyncDetail under Robolectric with the same extras ChargeActivity sends. openPage builds
 * the activity, finds its WebView, checks the loaded URL, fetches that page from the stub and
 * collects its `app_cmd>` alert strings. alert feeds one such string to the web view's chrome
 * client as a script alert, which is how the page's commands reach the app. The tests check each
 * command's effect on toasts, preferences, started activities, the clipboard and the javascript
 * URLs loaded back. They also cover geolocation prompts and the package-added broadcast. install
 * registers a fake package with the shadow package manager.
 */
package com.brabelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.brabelor.lib.AdsyncDetail;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdsyncDetailTest extends AdSyncTestBase {
	private AdsyncDetail activity;
	private WebView webView;

	/** Opens AdsyncDetail as ChargeActivity does and returns the `app_cmd>` alerts of its page. */
	private List<String> openPage() throws Exception {
		Intent intent = new Intent().putExtra("com.brabelor.partner_id", "p1").putExtra("com.brabelor.cust_id", "c1")
				.putExtra("com.brabelor.market", "google").putExtra("com.brabelor.ad_no", "1");
		activity = Robolectric.buildActivity(AdsyncDetail.class, intent).setup().get();
		// Assumes the content view's first child is a LinearLayout whose first child is the
		// WebView.
		webView = (WebView) ((LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		String url = shadowOf(webView).getLastLoadedUrl();
		// The URL must point at the stub host with the intent's partner and customer ids, and end
		// with the title bar colour.
		assertTrue(url, url.startsWith(server.host() + "/partner/api_main.php?partner_id=p1&cust_id=c1"));
		assertTrue(url, url.endsWith("&title_bar_color=3f51b5"));
		String page;
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		List<String> commands = new ArrayList<>();
		// Captures the text between alert(' and the next quote, so alert('app_cmd>action=close')
		// yields app_cmd>action=close. A command containing a single quote would be cut short.
		Matcher m = Pattern.compile("alert\\('(app_cmd>[^']*)'\\)").matcher(page);
		while (m.find()) commands.add(m.group(1));
		return commands;
	}

	private void alert(String message) {
		ShadowWebView web = shadowOf(webView);
		// onJsAlert must return true, meaning the client handled the alert itself; the JsResult's
		// listener does nothing.
		assertTrue(web.getWebChromeClient().onJsAlert(webView, web.getLastLoadedUrl(), message, new JsResult(r -> { })));
	}

	private String command(List<String> commands, String action) {
		// Returns the first command with that action prefix; a missing one fails with the action
		// as the message.
		for (String c : commands) if (c.startsWith("app_cmd>action=" + action)) return c;
		throw new AssertionError(action);
	}

	@Test
	public void pageCommandsDoWhatUtilsSays() throws Exception {
		List<String> commands = openPage();
		alert(command(commands, "toast"));
		assertEquals("앱을 설치하고 포인트를 받으세요", ShadowToast.getTextOfLatestToast());

		alert(command(commands, "packadd"));
		SharedPreferences prefs = activity.getSharedPreferences("PackageList", 0);
		// packadd appends, so the newest package name is under index PL_size - 1; with PL_size 1
		// that is PN_0.
		assertEquals("com.example.puzzle", prefs.getString("PN_" + (prefs.getInt("PL_size", 0) - 1), null));

		alert(command(commands, "market"));
		assertEquals("market://details?id=com.example.puzzle", shadowOf(activity).getNextStartedActivity().getDataString());

		alert(command(commands, "installed"));
		// Before install the page is told false; after the fake install, the same command gives
		// true.
		assertEquals("javascript:confirm_coupon(false);", shadowOf(webView).getLastLoadedUrl());
		install("com.example.puzzle", "퍼즐 팡팡");
		alert(command(commands, "installed"));
		assertEquals("javascript:confirm_coupon(true);", shadowOf(webView).getLastLoadedUrl());

		alert(command(commands, "clipboard"));
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The expected text combines the ad number 1 and customer c1 passed in openPage.
		assertEquals("AS-1-c1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		alert(command(commands, "close"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void commandsWithoutTextLauncherOrPhoneStateGoOn() throws Exception {
		openPage();
		// The count is taken first, so the text-less toast and clipboard commands can be shown to
		// add no toast.
		int toasts = ShadowToast.shownToastCount();
		alert("app_cmd>action=toast");
		alert("app_cmd>action=clipboard");
		assertEquals(toasts, ShadowToast.shownToastCount());

		// The fake package has no launcher activity, so the intent command has nothing to start.
		install("com.example.puzzle", "퍼즐 팡팡"); // no launcher activity
		alert("app_cmd>action=intent&package_name=com.example.puzzle");
		assertNull(shadowOf(activity).getNextStartedActivity());

		// as from Android 10 on, where an app may not read the device id
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		alert("app_cmd>action=phone_number");
		alert("app_cmd>action=device_id");
		// Even without phone-state permission the page still gets a setDeviceID call rather than
		// nothing.
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:setDeviceID('"));
	}

	@Test
	public void onlyThePartnerPagesGetTheLocationAndBackLeavesTheFirstPage() throws Exception {
		openPage();
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		Boolean[] allowed = new Boolean[2];
		// Each callback stores its allow flag: the stub host's origin is allowed and an outside
		// origin is refused.
		chrome.onGeolocationPermissionsShowPrompt(server.host() + "/", (origin, allow, retain) -> allowed[0] = allow);
		chrome.onGeolocationPermissionsShowPrompt("https://www.example.com/", (origin, allow, retain) -> allowed[1] = allow);
		assertArrayEquals(new Boolean[] {true, false}, allowed);

		// On the first page, back finishes the activity instead of navigating the web view.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void installingAListedPackageReportsCpiAndToasts() throws Exception {
		alert(command(openPage(), "packadd"));
		install("com.example.puzzle", "퍼즐 팡팡");
		// the system's broadcast, to the receivers the manifest registers for it
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.puzzle"));
		// Calls every receiver the manifest registers for ACTION_PACKAGE_ADDED directly, as the
		// system would.
		for (BroadcastReceiver r : shadowOf(activity.getApplication()).getReceiversForIntent(added)) r.onReceive(activity, added);
		// The CPI report goes over the network, so the toast comes later and must be awaited.
		await(() -> "[퍼즐 팡팡] 설치확인/적립되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.reports().contains("cpi com.example.puzzle 1"));
		// After reporting, the package is dropped from the stored list, leaving PL_size at 0.
		assertEquals(0, activity.getSharedPreferences("PackageList", 0).getInt("PL_size", -1));
	}

	private void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// The label set here is the app name the install toast quotes.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}
}
