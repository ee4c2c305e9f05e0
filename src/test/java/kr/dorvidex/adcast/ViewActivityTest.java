/*
 * Follows the install-type ad 101 from its list row into ViewActivity, checking the join and
 * completion flows against the server's recorded actions and per-user statuses. openInstallAd
 * leaves the built ViewActivity in the view field, which the tests use to read started Intents and
 * to reach the package manager. The detail screen refreshes status from the server. So before
 * asserting, the tests count the actions already sent and wait for a newer status request.
 */
package kr.dorvidex.adcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import kr.dorvidex.adcast.module.Config;
import kr.dorvidex.adcast.ui.ListActivity;
import kr.dorvidex.adcast.ui.ViewActivity;
import kr.dorvidex.adcast.ui.adapter.AdListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest extends AdCastTestBase {
    private ViewActivity view;

    /** Opens the ad list and taps the row of the ad 101 ("install"). */
    private View openInstallAd() {
        AdCastSession.showAdList(host);
        ListActivity list = Robolectric.buildActivity(ListActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ListView listView = find(list.getWindow().getDecorView(), ListView.class, null);
        AdListAdapter adapter = (AdListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        await(() -> adapter.getCount() > 0);
        // Every test depends on 101 being the first row, so this assertion fails early if the
        // server's order changes.
        assertEquals("101", adapter.getItem(0).getAdId());
        // getView builds the row, and clicking it makes the list start ViewActivity. That Intent
        // is then read from the list's shadow.
        adapter.getView(0, null, listView).performClick();
        view = Robolectric.buildActivity(ViewActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        return view.getWindow().getDecorView();
    }

    /**
     * Waits until more than before actions have been recorded and the latest one is status. A
     * status request made before the count was taken therefore cannot satisfy the wait. For
     * example, before = 1 skips the first recorded action.
     */
    private void waitForStatusRefresh(int before) {
        await(() -> server.actions().size() > before && server.actions().get(server.actions().size() - 1).equals("status"));
    }

    @Test
    public void joinsThenCompletesOnlyWhenInstalled() {
        View root = openInstallAd();
        waitForStatusRefresh(1);
        // Counting the actions now lets the wait below ignore the status request the screen has
        // already made.
        int sent = server.actions().size();
        find(root, Button.class, "참여하기").performClick();
        waitForStatusRefresh(sent);
        assertEquals("do", server.status(Config.USER_ID, "101"));
        // Joining opens the app's store page through an ACTION_VIEW Intent with a market: URI,
        // after which the button reads 참여중.
        Intent opened = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.adcast.sample.game", opened.getDataString());
        await(() -> find(root, Button.class, "참여중") != null);

        sent = server.actions().size();
        find(root, Button.class, "적립하기").performClick();
        // While the package is not installed, completing shows this toast, sends no complete
        // action, and leaves the status at do.
        await(() -> ShadowToast.showedToast("적립 조건을 만족하지 못하였습니다. 어플을 설치하고 다시 시도해주세요."));
        assertFalse(server.actions().contains("complete"));
        assertEquals("do", server.status(Config.USER_ID, "101"));

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.adcast.sample.game";
        // The package is installed through the activity's own package manager, so the install
        // check passes on the next tap.
        shadowOf(view.getPackageManager()).installPackage(installed);
        find(root, Button.class, "적립하기").performClick();
        await(() -> ShadowToast.showedToast("참여 완료처리 되었습니다. 실제 포인트 지급까지 몇 분 정도 소요될 수 있습니다."));
        assertEquals("done", server.status(Config.USER_ID, "101"));
        await(() -> find(root, Button.class, "참여완료") != null);
        // After completion the button reads 참여완료 and is disabled.
        assertFalse(find(root, Button.class, "참여완료").isEnabled());
    }

    @Test
    public void joinsWithoutThePhoneStatePermission() {
        // as from Android 10 on, where an app may not read the device id
        shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        View root = openInstallAd();
        waitForStatusRefresh(1);
        int sent = server.actions().size();
        find(root, Button.class, "참여하기").performClick();
        waitForStatusRefresh(sent);
        assertEquals("do", server.status(Config.USER_ID, "101"));
        // Even without the phone-state permission, the join is recorded and the store page opens.
        assertEquals("market://details?id=com.adcast.sample.game", shadowOf(view).getNextStartedActivity().getDataString());
    }

    @Test
    public void joinOfAnAdDoneElsewhereShowsItsCodesToast() {
        View root = openInstallAd();
        waitForStatusRefresh(1);
        // Marking the ad done on the server after the screen loaded makes the join meet an
        // already-completed ad. The app then shows the toast and starts no store page.
        server.setStatus(Config.USER_ID, "101", "done");
        find(root, Button.class, "참여하기").performClick();
        await(() -> ShadowToast.showedToast("이미 참여 완료한 광고입니다."));
        assertEquals(null, shadowOf(view).getNextStartedActivity());
    }
}
