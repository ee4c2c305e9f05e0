/*
 * Tests the AdSync SDK's network layer against the local stub that AdSyncTestBase starts before
 * each test. It covers the XML API task's parsed values, its error-reply and unreachable-host
 * codes, ApiRequest's GET and POST callbacks, and an AES round trip. Each network test fills an
 * array slot from its callback and blocks in await, which runs the main looper until the slot is
 * set.
 */
package com.brabelor;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.brabelor.http.task.CXMLApiErrorCode;
import com.brabelor.http.task.CXMLApiParams;
import com.brabelor.http.task.CXMLApiTask;
import com.brabelor.lib.AES_Util;
import com.brabelor.lib.ApiRequest;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdSyncApiTest extends AdSyncTestBase {
	private final Context context = RuntimeEnvironment.getApplication();

	private CXMLApiParams getAd(String adNo) throws Exception {
		CXMLApiParams params = new CXMLApiParams();
		params.mFunction = "get_ad";
		params.setParameter("ad_no", adNo);
		// A one-slot array, because the lambda cannot assign a local; await polls it until the
		// listener has stored the reply.
		CXMLApiParams[] result = new CXMLApiParams[1];
		CXMLApiTask task = new CXMLApiTask(context);
		task.setOnNetResultListener(r -> result[0] = r);
		task.execute(params);
		await(() -> result[0] != null);
		return result[0];
	}

	@Test
	public void xmlApiReturnsParsedValues() throws Exception {
		CXMLApiParams r = getAd("2");
		assertTrue(r.isSuccess());
		assertEquals("com.example.runner", r.result_string("package_name"));
		assertEquals(500, (int) r.result_int("point"));
	}

	@Test
	public void xmlApiErrorReplyAndUnreachableHostGiveTheirCodes() throws Exception {
		// Ad "9" is one the stub answers with an error reply, so the code and message come from
		// the server.
		CXMLApiParams r = getAd("9");
		assertFalse(r.isSuccess());
		assertEquals(200, r.mErrorCode);
		assertEquals("no such ad", r.mErrorMsg);

		// Stopping the stub mid-test makes the host unreachable for the next call; stopServer
		// stops it again afterwards.
		server.stop();
		r = getAd("1");
		assertFalse(r.isSuccess());
		assertEquals(9999, r.mErrorCode);
		assertEquals(CXMLApiErrorCode.getErrorMsg(9999), r.mErrorMsg);
	}

	@Test
	public void apiRequestGetAndPostReachTheListener() throws Exception {
		JSONObject[] got = new JSONObject[2];
		ApiRequest api = new ApiRequest(context);
		api.requestApiGet("get_content", "?partner_id=p1&cust_id=c1&ad_type=1", r -> got[0] = r, null);
		api.requestApiPost("put_cpi", Collections.singletonMap("package_name", "com.example.puzzle"), r -> got[1] = r, null);
		await(() -> got[0] != null && got[1] != null);
		// The stub builds image URLs from its own host, so the expected value is derived from
		// server.host().
		assertEquals(server.host() + "/img/1.bmp", got[0].getString("img_url"));
		assertEquals(1, got[1].getInt("status"));
	}

	@Test
	public void aesRoundTrip() throws Exception {
		String enc = AES_Util.encrypt("cust-01");
		// Checks that the cipher text differs from the input, so the round trip below cannot pass
		// trivially.
		assertNotEquals("cust-01", enc);
		assertEquals("cust-01", AES_Util.decrypt(enc));
	}
}
