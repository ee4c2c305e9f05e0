/*
 * Before each test this base starts a fresh AdCastServer and points the SDK's static Net.BASE_URL
 * and ApplyAdActivity.URL at it. It also clears Config.GOOGLE_AD_ID and builds a plain host
 * Activity with a fixed ANDROID_ID. After each test it stops the server. Subclasses call find to
 * locate views by class and text, and await to run the main looper while background work finishes.
 */
package kr.dorvidex.adcast;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import kr.dorvidex.adcast.module.Config;
import kr.dorvidex.adcast.module.Net;
import kr.dorvidex.adcast.ui.ApplyAdActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import stub.AdCastServer;

/** Starts the AdCast stand-in, points the SDK at it, and waits on the main looper. */
public abstract class AdCastTestBase {
    protected AdCastServer server;
    protected Activity host;

    @Before
    public void startServer() {
        server = AdCastServer.start();
        Net.BASE_URL = server.url();
        ApplyAdActivity.URL = server.url() + "/?view=applyAd&device=android";
        // This is a static field, so clearing it keeps an ad id set by an earlier test from
        // carrying into this one.
        Config.GOOGLE_AD_ID = null;
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // a device's own id, which Robolectric's device lacks
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The first view of the given class (and text, when given) under root. */
    protected static <T extends View> T find(View root, Class<T> type, String text) {
        // A non-null text is only valid with a TextView type, because the cast here throws for any
        // other view. A null text matches any view of the type.
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
            return type.cast(root);
        }
        // The search is depth-first with children in index order, so the first match in layout
        // order is returned.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Polls up to 1000 times, idling the main looper before each check and sleeping 10 ms after
     * each miss. Background threads therefore get about 10 seconds before the test fails.
     */
    protected static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
