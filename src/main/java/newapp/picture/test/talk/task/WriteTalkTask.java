/*
 * Posts a new talk, with optional image files, to the server while a cancellable progress dialog
 * is shown. onPreExecute creates the dialog on the UI thread, doInBackground sends the encrypted
 * payload and file streams, and onPostExecute passes the response to handleResult. handleResult
 * shows a toast, records the server's close flag and point total, dismisses the dialog and calls
 * back. Cancelling from the dialog goes through onCancelled instead, which only dismisses the
 * dialog and calls back, so isSucceeded() stays false.
 */
package newapp.picture.test.talk.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.common.net.CryptoHelper;
import com.common.net.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import newapp.picture.test.AppConfig;
import newapp.picture.test.data.AppState;
import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.common.base.UserSession;

import org.json.JSONObject;

public class WriteTalkTask extends AsyncTask<Void, Void, String> {

	private Context context;
	
	private String content;
	private boolean showProfilePhotoYN;
	/**
	 * Each key becomes the order suffix of an upload part name, and LinkedHashMap keeps the parts
	 * in insertion order.
	 */
	private LinkedHashMap<String, File> files;
	private ResultCallback<WriteTalkTask> callback;
	private ProgressDialog progressDialog;
	
	private boolean succeeded = false;
	private boolean close = false;
	
	public WriteTalkTask(Context context, String content, boolean showProfilePhotoYN, LinkedHashMap<String, File> files, ResultCallback<WriteTalkTask> callback) {
		this.context = context;
		this.content = content;
		this.showProfilePhotoYN = showProfilePhotoYN;
		this.files = files;
		this.callback = callback;
	}
	
	protected String requestWrite(Void... params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "write");
			json.put("userid", UserSession.getInstance(context).getUserId());
			json.put("content", URLEncoder.encode(content, "UTF-8"));
			json.put("latitude", AppConfig.latitude);
			json.put("longitude", AppConfig.longitude);
			// The flag is sent only when true, as the string Y; otherwise the key is absent from
			// the payload.
			if (showProfilePhotoYN) {
				json.put("showProfilePhotoYN", "Y");
			}
			
			String v = CryptoHelper.encode(new CryptoHelper(UserSession.getInstance(context).getSecretKey()).encrypt(json.toString()));
			
			HttpRequest http = new HttpRequest(context);
			http.setUrl(AppConfig.apiUrl);
			http.setPost(true);
			http.addParam("v", v);
			http.addParam("t", UserSession.getInstance(context).getUserId());
			
			if (files != null && files.size() > 0) {
				for (Map.Entry<String, File> entry : files.entrySet()) {
					String order = entry.getKey();
					File file = entry.getValue();
					
					// For a key of 1 the part is named uploadedfile,1. A missing file makes
					// FileInputStream throw, and the whole request then yields null.
					http.addFile("uploadedfile," + order, new FileInputStream(file));
				}
			}
			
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
			
				// Any reply that parses as a JSON object counts as success. The toast shows the
				// server's result text or, when there is none, a default message.
				Toast.makeText(context, json.optString("result", "게시물이 등록되었습니다."), Toast.LENGTH_SHORT).show();
				close = json.optBoolean("close", false);
				if (json.has("point")) {
					// The point total in the shared AppState is overwritten only when the reply
					// includes it.
					AppState.point = json.getInt("point");
				}
				succeeded = true;
		}
		catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "게시물 등록 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		if (callback != null) {
			callback.onResult(this);
		}
	}
	
	@Override
	protected String doInBackground(Void... params) {
		return requestWrite(params);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		if (callback != null) {
			callback.onResult(this);
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		handleResult(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("데이터를 서버로 전송중입니다.");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel(true) may interrupt the running request, and AsyncTask then calls
				// onCancelled rather than onPostExecute.
				WriteTalkTask.this.cancel(true);
			}
		});
		
		progressDialog.show();
	}

	public boolean isSucceeded() {
		return succeeded;
	}
}
