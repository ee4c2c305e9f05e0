package com.brabelor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brabelor.http.CSyncApi;
import com.brabelor.lib.AdsyncDetail;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import stub.AdSyncServer;

/** Starts the AdSync stand-in and points the SDK's hosts at it. */
public abstract class AdSyncTestBase {
	protected AdSyncServer server;

	@Before
	public void startServer() {
		server = AdSyncServer.start();
		CSyncApi.API_HOST = CSyncApi.API_HOST_DEV = AdsyncDetail.HOME_HOST = server.host();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until done (network replies come from other threads). */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
