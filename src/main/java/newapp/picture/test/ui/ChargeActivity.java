/*
 * Shows the point total and raises it in two ways. Each product button starts a store purchase.
 * Only a paid result starts ChargeTask, which posts the encrypted charge request off the main
 * thread. Its onPostExecute runs on the UI thread, puts the server's new total in the shared
 * AppState.point and redraws it through showPoint. The two offerwall buttons instead hand the user
 * id, read once at creation, to the AdCast and AdSync screens.
 */
package newapp.picture.test.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brabelor.lib.AdsyncDetail;
import com.common.net.CryptoHelper;
import com.common.net.HttpRequest;

import org.json.JSONObject;

import billing.Billing;
import kr.dorvidex.adcast.AdCastSession;
import newapp.picture.test.AppConfig;
import newapp.picture.test.R;
import newapp.picture.test.common.BaseActivity;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.data.AppState;

/**
 * Shows the user's points. A product is bought through the store's billing; only a paid purchase
 * adds its points at the app server ("point/charge"). Free points come from the two offerwalls,
 * AdCast's ad list and AdSync's page, with the user id as the user's mark.
 */
public class ChargeActivity extends BaseActivity {

	/**
	 * BUTTONS and PRODUCTS are parallel arrays: index i pairs a button with the product it buys.
	 * PRODUCTS needs at least as many entries as BUTTONS, since the loop in onCreate runs over
	 * BUTTONS.length and reads PRODUCTS[i].
	 */
	private static final int[] BUTTONS = { R.id.charge_300, R.id.charge_1000 };
	private static final String[] PRODUCTS = { "point_300", "point_1000" };
	/** The app's partner id at AdSync. */
	public static String adsyncPartnerId = "newapp";

	private TextView pointText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge);
		pointText = (TextView) findViewById(R.id.charge_point);
		showPoint();
		for (int i = 0; i < BUTTONS.length; i++) {
			// Copied into a final local so each anonymous listener captures its own product;
			// tapping charge_1000 buys "point_1000".
			final String product = PRODUCTS[i];
			findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Billing.purchase(product, new Billing.Listener() {
						public void onResult(String productId, boolean paid) {
							if (paid) {
								// The product id reported back by billing is the one sent to the
								// server, not the captured one.
								new ChargeTask().execute(productId);
							} else {
								Toast.makeText(ChargeActivity.this, "결제되지 않았습니다.", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
		}
		// Read once here, so both offerwall listeners send the id that was in the session when the
		// screen was created.
		final String userId = UserSession.getInstance(this).getUserId();
		findViewById(R.id.charge_adcast).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AdCastSession.setUserPayload(userId);
				AdCastSession.showAdList(ChargeActivity.this, "무료 충전");
			}
		});
		findViewById(R.id.charge_adsync).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ChargeActivity.this, AdsyncDetail.class)
						.putExtra("com.brabelor.partner_id", adsyncPartnerId).putExtra("com.brabelor.cust_id", userId)
						.putExtra("com.brabelor.market", "google").putExtra("com.brabelor.ad_no", ""));
			}
		});
	}

	private void showPoint() {
		// Called at creation and again after a successful charge; it only reflects AppState.point
		// as it stands at that moment.
		pointText.setText("현재포인트: " + AppState.point + "P");
	}

	/** Adds the paid product's points at the app server. */
	private class ChargeTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				UserSession session = UserSession.getInstance(ChargeActivity.this);
				JSONObject json = new JSONObject();
				json.put("action", "point");
				json.put("actionType", "charge");
				json.put("userid", session.getUserId());
				json.put("productId", params[0]);
				HttpRequest http = new HttpRequest(ChargeActivity.this);
				http.setUrl(AppConfig.apiUrl);
				// The JSON body is encrypted with the session's secret key and then encoded into
				// "v"; "t" carries the user id as plain text alongside it.
				http.addParam("v", CryptoHelper.encode(new CryptoHelper(session.getSecretKey()).encrypt(json.toString())));
				http.addParam("t", session.getUserId());
				http.execute();
				return http.getResponse();
			} catch (Exception e) {
				e.printStackTrace();
				// A null result reaches onPostExecute, where parsing it throws and the generic
				// error toast is shown.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				// Any other result, or a reply missing "result" or "point", ends at the error
				// toast below, because getString and getInt throw into the catch.
				if (json.getString("result").equals("success")) {
					// The server's total replaces the local value; nothing is added to it here.
					AppState.point = json.getInt("point");
					showPoint();
					Toast.makeText(ChargeActivity.this, "포인트가 충전되었습니다.", Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(ChargeActivity.this, "충전 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
		}
	}
}
