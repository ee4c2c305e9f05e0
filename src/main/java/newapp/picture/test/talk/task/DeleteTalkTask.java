/*
 * Deletes one talk on the server and reports the outcome to the caller. doInBackground builds an
 * encrypted delete request on the worker thread. onPostExecute hands the raw response to
 * handleResult on the UI thread, which shows a toast, sets the deleted flag and then always
 * invokes the callback, so callers read isDeleted() from inside onResult.
 */
package newapp.picture.test.talk.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.common.net.CryptoHelper;
import com.common.net.HttpRequest;

import newapp.picture.test.AppConfig;
import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.common.base.UserSession;

import org.json.JSONObject;

public class DeleteTalkTask extends AsyncTask<Void, Void, String> {
	private Context context;
	
	private String talkId;
	private ResultCallback<DeleteTalkTask> callback;
	private boolean deleted = false;
	
	public DeleteTalkTask(Context context, String talkId, ResultCallback<DeleteTalkTask> callback) {
		this.context = context;
		this.talkId = talkId;
		this.callback = callback;
	}
	
	/**
	 * Returns the raw response body, or null when building, encrypting or sending the request
	 * throws. The payload is encrypted with the session's secret key, while the plain user id goes
	 * alongside it as t.
	 */
	protected String requestDelete(Void... params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "delete");
			json.put("userid", UserSession.getInstance(context).getUserId());
			json.put("idx", talkId);
			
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
			// Only the literal result value delete counts as success; any other value shows the
			// server's msg if one is present, and otherwise a fallback toast.
			if (resultState.equals("delete")) {
				Toast.makeText(context, "게시물을 삭제하였습니다.", Toast.LENGTH_SHORT).show();
				deleted = true;
			}
			else {
				if (json.has("msg")) {
					Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(context, "게시물 삭제 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch(Exception e) {
			// A null response from a failed request also ends up here, because it cannot be parsed
			// as a JSON object, so deleted stays false.
			e.printStackTrace();
			Toast.makeText(context, "게시물 삭제 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		
		if (callback != null) {
			callback.onResult(this);
		}
	}
	
	@Override
	protected String doInBackground(Void... params) {
		return requestDelete(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		handleResult(result);
	}

	public boolean isDeleted() {
		return deleted;
	}
}
