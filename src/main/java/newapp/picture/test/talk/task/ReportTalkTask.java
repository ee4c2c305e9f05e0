/*
 * Sends a report against another talk to the server and shows the outcome as a toast. The request
 * built on the worker thread carries the target id plus URL-encoded copies of the talk text and
 * the reporter's reason. handleResult on the UI thread sets reported only for a success result and
 * then always calls the callback.
 */
package newapp.picture.test.talk.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.common.net.CryptoHelper;
import com.common.net.HttpRequest;

import java.net.URLEncoder;

import newapp.picture.test.AppConfig;
import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.common.base.UserSession;

import org.json.JSONObject;

public class ReportTalkTask extends AsyncTask<Void, Void, String> {

	private Context context;

	private String targetId;
	private String content;
	private String reportContent;
	private ResultCallback<ReportTalkTask> callback;

	private boolean reported = false;

	public ReportTalkTask(Context context, String targetId, String content, String reportContent, ResultCallback<ReportTalkTask> callback) {
		this.context = context;
		this.targetId = targetId;
		this.content = content;
		this.reportContent = reportContent;
		this.callback = callback;
	}

	protected String requestReport(Void... params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "report");
			json.put("userid", UserSession.getInstance(context).getUserId());
			json.put("targetid", targetId);
			// Both texts are URL-encoded as UTF-8 before being placed in the JSON, so a null
			// content or reportContent throws here and the task returns a null response.
			json.put("content", URLEncoder.encode(content, "UTF-8"));
			json.put("reportContent", URLEncoder.encode(reportContent, "UTF-8"));

			String v = CryptoHelper.encode(new CryptoHelper(UserSession.getInstance(context).getSecretKey()).encrypt(json.toString()));

			HttpRequest http = new HttpRequest(context);
			http.setUrl(AppConfig.apiUrl);
			http.setPost(true);
			http.addParam("v", v);
			http.addParam("t", UserSession.getInstance(context).getUserId());
			http.execute();

			return http.getResponse();
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	protected void handleResult(String result) {
		super.onPostExecute(result);

		try {
			JSONObject json = new JSONObject(result);

			String resultState = json.getString("result");
			if (resultState.equals("success")) {
				// The literal 0 passed as the duration equals Toast.LENGTH_SHORT.
				Toast.makeText(context, "게시물을 신고하였습니다.", 0).show();
				reported = true;
			}
			else {
				// A server-provided msg takes precedence over the generic fallback text.
				if (json.has("msg")) {
					Toast.makeText(context, json.getString("msg"), 0).show();
				}
				else {
					Toast.makeText(context, "게시물 신고 중 오류가 발생하였습니다.2", 0).show();
				}
			}
		}
		catch(Exception e) {
			// Malformed JSON and a null response from a failed request both land here, leaving
			// reported false.
			e.printStackTrace();
			Toast.makeText(context, "게시물 신고 중 오류가 발생하였습니다.1", 0).show();
		}

		if (callback != null) {
			callback.onResult(this);
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		return requestReport(params);
	}

	@Override
	protected void onPostExecute(String result) {
		handleResult(result);
	}

}
