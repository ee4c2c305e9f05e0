/*
 * Fetches one page of nearby users and appends it to a list owned by the caller. onPreExecute
 * shows a progress dialog whose cancel button cancels the task, and doInBackground sends an
 * encrypted request. onPostExecute parses the JSON array into the list on the UI thread, then
 * calls the listener. A cancelled task skips parsing, and onCancelled calls the listener with
 * isLoaded still false.
 */
package newapp.picture.test.around.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.common.net.CryptoHelper;
import com.common.net.HttpRequest;

import newapp.picture.test.AppConfig;
import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.around.model.AroundItem;
import newapp.picture.test.around.model.AroundItemList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AroundListTask extends AsyncTask<Void, Void, String> {
	private Context context;
	private ProgressDialog progressDialog;
	
	private AroundItemList items;
	private String category;
	private int offset;
	
	private boolean loaded = false;
	private int loadedCount = 0;
	
	private ResultCallback<AroundListTask> listener;
	
	public AroundListTask(Context context, 
			AroundItemList items, 
			String category, int offset, 
			ResultCallback<AroundListTask> listener) {
		
		this.context = context;
		this.items = items;
		this.category = category;
		this.offset = offset;
		this.listener = listener;
	}
	
	/**
	 * Builds the request JSON, encrypts it with the session's secret key, encodes it and posts it
	 * along with the user id; start is sent only after the first page. Any exception yields null.
	 */
	protected String fetchList(Void... params) {
		try {
			JSONObject xJson = new JSONObject();
			xJson.put("action", "around");
			xJson.put("actionType", "list");
			xJson.put("type", category);
			xJson.put("userid", UserSession.getInstance(context).getUserId());
			xJson.put("latitude", AppConfig.latitude);
			xJson.put("longitude", AppConfig.longitude);
			if (offset > 0) {
				xJson.put("start", offset);
			}
			
			// encrypt and encode the request body
			String xString = xJson.toString();
			xString = new CryptoHelper(UserSession.getInstance(context).getSecretKey()).encrypt(xString);
			xString = CryptoHelper.encode(xString);
			
			HttpRequest xPost = new HttpRequest(context);
			xPost.setUrl(AppConfig.aroundUrl);
			xPost.setPost(true);
			xPost.addParam("v", xString);
			xPost.addParam("t", UserSession.getInstance(context).getUserId());
			xPost.execute();
			xString = xPost.getResponse();
			
			return xString;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * A null or non-array response throws before the list is touched, so old rows stay. The list
	 * is cleared only for offset 0, and only once the response has parsed as an array.
	 */
	protected void parseResult(String xString) {
		super.onPostExecute(xString);
		
		try {
			JSONArray jsonArray = new JSONArray(xString);
			
			if (offset == 0) items.clear();
			
			for (int i=0; i<jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				
				AroundItem item = new AroundItem(jsonObject);
				items.add(item);
				
				// Counts rows actually added; the caller advances its offset by this.
				loadedCount++;
			}
			// Reached only after every element was added.
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "목록을 불러오는 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		
		// The dialog is dismissed and the listener called on success and on failure alike.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		if (listener != null) {
			listener.onResult(this);
		}
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public int getLoadedCount() {
		return loadedCount;
	}

	@Override
	protected String doInBackground(Void... params) {
		return fetchList(params);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		if (listener != null) {
			listener.onResult(this);
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		parseResult(result);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("목록을 불러오는 중 입니다.");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "취소", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AroundListTask.this.cancel(true);
				}
		});
		progressDialog.show();
	}
}
