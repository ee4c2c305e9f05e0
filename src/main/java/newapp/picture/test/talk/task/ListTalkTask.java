/*
 * Loads one page of talks for a category from the server and merges it into a caller-owned
 * TalkList on the UI thread. The request carries the user id, the location held in AppConfig and
 * optional paging values, and the response is parsed as a JSON array with one object per talk. A
 * first page (lastIndex 0) replaces the list contents, later pages append to it, and the callback
 * fires after both success and failure.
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
import newapp.picture.test.talk.model.Talk;
import newapp.picture.test.talk.model.TalkList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches a page of talks into the shared TalkList passed in. The callback always runs;
 * isLoaded() and getCount() tell whether this call worked and how many rows it added.
 */
public class ListTalkTask extends AsyncTask<Void, Void, String> {

	private Context context;
	
	private TalkList talks;
	private String category;
	private int length;
	private int lastIndex;
	private ResultCallback<ListTalkTask> callback;
	
	private boolean loaded = false;
	
	private int count = 0;
	
	public ListTalkTask(Context context, TalkList talks, String category, int length, int lastIndex, ResultCallback<ListTalkTask> callback) {
		this.context = context;
		this.talks = talks;
		this.category = category;
		this.length = length;
		this.lastIndex = lastIndex;
		this.callback = callback;
	}

	protected String requestList(Void... params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "list");
			json.put("category", category);
			json.put("userid", UserSession.getInstance(context).getUserId());
			json.put("latitude", AppConfig.latitude);
			json.put("longitude", AppConfig.longitude);
			json.put("app", "youngtalk");
			
			// Zero or negative values are left out of the request, so the server receives no
			// length or lastIdx key at all for them.
			if (length > 0) {
				json.put("length", length);
			}
			
			if (lastIndex > 0) {
				json.put("lastIdx", lastIndex);
			}
			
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
			JSONArray jsonArray = new JSONArray(result);
			
			// Clearing happens only after the response parses as an array, so a failed first-page
			// load leaves the previous list intact. For example, lastIndex 0 with 20 rows replaces
			// the list, while lastIndex 57 appends those 20 rows to it.
			if (lastIndex == 0) {
				talks.clear();
			}
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				
				Talk talk = new Talk(json);
				talks.add(talk);
				// If a row fails to parse, the loop stops there: earlier rows stay in the list and
				// count reflects them, but loaded remains false.
				count++;
			}
			
			loaded = true;
		}
		catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "게시물을 불러오는 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		
		if (callback != null) {
			callback.onResult(this);
		}
	}
	
	@Override
	protected String doInBackground(Void... params) {
		return requestList(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		handleResult(result);
	}


	public boolean isLoaded() {
		return loaded;
	}
	
	public int getCount() {
		return count;
	}
}
