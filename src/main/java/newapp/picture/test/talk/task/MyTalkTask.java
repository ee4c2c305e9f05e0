/*
 * Fetches the signed-in user's own talk entry from the server. The request runs in doInBackground,
 * and onPostExecute parses the reply on the UI thread. It copies content and the profile-photo
 * flag only when result is success, shows a toast otherwise, and always calls the callback, whose
 * handler reads isLoaded() and getContent().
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

public class MyTalkTask extends AsyncTask<Object, Void, String> {
	private Context context;
	private ResultCallback<MyTalkTask> callback;
	
	private boolean loaded = false;
	
	/**
	 * Stays empty unless a successful reply was parsed; a success reply without a content key also
	 * leaves it empty.
	 */
	private String content = "";
	private boolean showProfilePhoto = false;
	
	public MyTalkTask(Context context, ResultCallback<MyTalkTask> callback) {
		this.context = context;
		this.callback = callback;
	}
	
	/**
	 * The params are ignored and only the user id is sent, encrypted with the session key. The
	 * result is the raw response, or null when anything in the request throws.
	 */
	protected String requestMyTalk(Object... params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "myTalk");
			json.put("userid", UserSession.getInstance(context).getUserId());
			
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
	
	@Override
	protected String doInBackground(Object... params) {
		return requestMyTalk(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		try {
			JSONObject json = new JSONObject(result);
			
			String state = json.getString("result");
			if (state.equals("success")) {
				content = json.optString("content", "");
				showProfilePhoto = json.optBoolean("isShowProfilePhoto", false);
				
				loaded = true;
			}
			else {
				if (json.has("msg")) {
					Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(context, "정보를 불러오는 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch(Exception e) {
			// Reached both for malformed JSON and for a null response, and neither case sets
			// loaded.
			e.printStackTrace();
			Toast.makeText(context, "정보를 불러오는 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		
		if (callback != null) {
			callback.onResult(this);
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	public String getContent() {
		return content;
	}
}
