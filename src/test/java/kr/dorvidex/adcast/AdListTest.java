/*
 * Drives the ad list screen that AdCastSession.showAdList starts. Each test takes the Intent the
 * host Activity started and builds ListActivity from it. It then reads the AdListAdapter that sits
 * behind the ListView's header adapter. The tests check item order and filtering per tab, the URL
 * of the apply-ad page, and that the list still loads when the package manager reports the store
 * package as installed.
 */
package kr.dorvidex.adcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.dorvidex.adcast.module.Config;
import kr.dorvidex.adcast.ui.ApplyAdActivity;
import kr.dorvidex.adcast.ui.ListActivity;
import kr.dorvidex.adcast.ui.adapter.AdListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdListTest extends AdCastTestBase {

    /**
     * Collects ad ids in adapter order, so whole lists can be compared in one assertion.
     */
    private static List<String> ids(AdListAdapter adapter) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) ids.add(adapter.getItem(i).getAdId());
        return ids;
    }

    @Test
    public void listShowsPreAndDoItemsAndTabsFilter() {
        AdCastSession.showAdList(host, "무료 충전");
        server.setStatus(Config.USER_ID, "103", "do");
        server.setStatus(Config.USER_ID, "101", "done");
        Intent started = shadowOf(host).getNextStartedActivity();
        ListActivity activity = Robolectric.buildActivity(ListActivity.class, started).setup().get();
        android.view.View root = activity.getWindow().getDecorView();
        // The ListView has header or footer views, so its adapter is a HeaderViewListAdapter and
        // the AdListAdapter must be unwrapped from it.
        AdListAdapter adapter = (AdListAdapter) ((HeaderViewListAdapter) find(root, ListView.class, null)
                .getAdapter()).getWrappedAdapter();

        await(() -> adapter.getCount() > 0);
        // the first tab holds "pre" and "do" items, "do" first
        assertEquals(Arrays.asList("103", "102", "104", "105"), ids(adapter));
        // Tab buttons are found by their label. Each click reloads the adapter, which is why an
        // await comes before each comparison.
        find(root, Button.class, "참여진행").performClick();
        await(() -> adapter.getCount() == 1);
        assertEquals(Arrays.asList("103"), ids(adapter));
        find(root, Button.class, "참여완료").performClick();
        // Waits on the exact ids rather than the count, because the previous tab also held one
        // item and a count check could pass before the reload.
        await(() -> ids(adapter).equals(Arrays.asList("101")));

        find(root, Button.class, "광고등록신청").performClick();
        ApplyAdActivity apply = Robolectric.buildActivity(ApplyAdActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView page = find(apply.getWindow().getDecorView(), WebView.class, null);
        // The WebView must load exactly the URL the base class stored in ApplyAdActivity.URL.
        assertEquals(ApplyAdActivity.URL, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void listLoadsOnAPhoneWithThePlayStore() {
        // Play services' client then gets as far as reading the manifest's version tag
        PackageInfo store = new PackageInfo();
        // Registers the store's package name with Robolectric's package manager, so the device
        // reports it as installed.
        store.packageName = "com.android.vending";
        shadowOf(host.getPackageManager()).installPackage(store);
        AdCastSession.showAdList(host, "무료 충전");
        ListActivity activity = Robolectric.buildActivity(ListActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ListView list = find(activity.getWindow().getDecorView(), ListView.class, null);

        // The ListView's adapter counts header and footer rows too, so only a count above both
        // means ads have arrived.
        await(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        assertTrue(server.actions().contains("list"));
    }
}
