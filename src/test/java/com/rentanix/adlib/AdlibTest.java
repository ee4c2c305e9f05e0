/*
 * Tests the Adlib SDK's ExAdManager and RequestHandler against a local stub server. Rec records
 * every outcome, a JSONObject for an ad or an int code, in arrival order, and await(n) waits for
 * the n-th one. The ExAdManager singleton and the static NETWORK_INTERVAL array outlive each test.
 * tearDown therefore releases the manager and copies the saved intervals back.
 */
package com.rentanix.adlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.rentanix.adlib.dynamicad.AdListener;
import com.rentanix.adlib.dynamicad.DynamicAdManager;
import com.rentanix.adlib.dynamicad.RequestHandler;
import com.rentanix.adlib.exad.ExAdListener;
import com.rentanix.adlib.exad.ExAdManager;
import com.rentanix.adlib.platform.PlatformConfig;
import com.rentanix.adlib.util.HttpRequester;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.AdlibServer;

@RunWith(RobolectricTestRunner.class)
public class AdlibTest {
    static class Rec implements ExAdListener, AdListener {
        final List<Object> got = new ArrayList<Object>();
        public void onAdReceived(JSONObject data) { got.add(data); }
        public void onAdFailed(int code) { got.add(code); }

        /** Runs the main looper until the n-th outcome arrives, and returns it. */
        Object await(int n) throws InterruptedException {
            // Up to 500 rounds of idling the main looper with 10 ms sleeps, about five seconds.
            // The exact-count assertion then also fails if extra outcomes arrived.
            for (int i = 0; i < 500 && got.size() < n; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (got.size() < n) Thread.sleep(10);
            }
            assertEquals(n, got.size());
            return got.get(n - 1);
        }
    }

    AdlibServer server;
    Rec rec = new Rec();
    /**
     * Copied when the test instance is created, before any test edits the shared array.
     */
    final int[] intervals = PlatformConfig.NETWORK_INTERVAL.clone();

    @Before public void setUp() throws Exception { server = AdlibServer.start(); }

    @After public void tearDown() {
        server.stop();
        ExAdManager.getInstance().release();
        // Writes the saved values back into the same array object that PlatformConfig holds.
        System.arraycopy(intervals, 0, PlatformConfig.NETWORK_INTERVAL, 0, intervals.length);
    }

    JSONObject params(String url) throws Exception {
        return new JSONObject().put("adListener", rec).put("url", url).put("mediaKey", "m1")
                .put("type", 1).put("prod", 2).put("width", 320);
    }

    void request(String url) throws Exception { ExAdManager.getInstance().requestAd(params(url)); }

    /**
     * Starting and at once stopping a stub yields a URL on which nothing listens.
     */
    String deadUrl() throws Exception {
        AdlibServer dead = AdlibServer.start();
        dead.stop();
        return dead.url();
    }

    @Test public void requestAdReceivesAd() throws Exception {
        server.ads.put("m1", "<a>ad</a>");
        request(server.url());
        JSONObject data = (JSONObject) rec.await(1);
        assertEquals("<a>ad</a>", data.getJSONObject("ad").getString("adm"));
    }

    @Test public void noAdThrottlesUntilIntervalPasses() throws Exception {
        // With a 1-second interval, the first request gets no ad (200) and the immediate second is
        // throttled (201). After sleeping 1.1 s, with an ad now stored, the third succeeds.
        server.interval = 1;
        request(server.url());
        assertEquals(200, rec.await(1));
        request(server.url());
        assertEquals(201, rec.await(2));
        Thread.sleep(1100);
        server.ads.put("m1", "<a>ad</a>");
        request(server.url());
        assertTrue(rec.await(3) instanceof JSONObject);
    }

    @Test public void connectionErrorStepsThroughRetryIntervals() throws Exception {
        String url = deadUrl();
        // Retry step 0 waits 0 s and step 1 waits 3600 s, so the third request below is throttled.
        PlatformConfig.NETWORK_INTERVAL[0] = 0;
        PlatformConfig.NETWORK_INTERVAL[1] = 3600;
        request(url);
        assertEquals(300, rec.await(1));
        // A short pause so the 0-second retry step has surely passed.
        Thread.sleep(5);
        request(url); // retry 0 (0 s) has passed: sent, fails, moves on to retry 1
        assertEquals(300, rec.await(2));
        request(url); // retry 1 (3600 s) has not
        assertEquals(201, rec.await(3));
    }

    @Test public void badBodyGives400() throws Exception {
        // The /status endpoint returns a body that is not an ad reply, which the test expects to
        // give 400.
        request(server.url().replace("/ad", "/status"));
        assertEquals(400, rec.await(1));
    }

    @Test public void missingParameterGives100() throws Exception {
        JSONObject p = params(server.url());
        // With mediaKey removed, the test expects code 100 from requestAd.
        p.remove("mediaKey");
        ExAdManager.getInstance().requestAd(p);
        assertEquals(100, rec.await(1));
    }

    @Test public void requestHandlerDeliversAndRecords() throws Exception {
        DynamicAdManager manager = DynamicAdManager.getInstance();
        JSONObject request = new JSONObject().put("adListener", rec);
        server.ads.put("d1", "<b>dyn</b>");
        Uri.Builder query = new Uri.Builder().appendQueryParameter("key", "d1");
        // Drives RequestHandler directly through HttpRequester, without ExAdManager; a delivered
        // ad carries a count of 1.
        new HttpRequester(new RequestHandler(manager, request, "d1"))
                .request(server.url(), query, HttpRequester.Method.POST);
        assertEquals(1, ((JSONObject) rec.await(1)).getInt("count"));

        new HttpRequester(new RequestHandler(manager, request, "d2"))
                .request(deadUrl(), query, HttpRequester.Method.POST);
        assertEquals(300, rec.await(2));
        // A failed request also leaves its code in the manager's cache under the handler's key.
        assertEquals(300, manager.cache.get("d2").code);
    }
}
