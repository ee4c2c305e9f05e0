package kr.dorvidex.adcast.module;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Fetches the Google advertising id in the background.
 * Pass a Context to execute() and read getGoogleAdId() in the finish listener.
 */

public class GoogleAdvertisingIdTask extends AsyncTask<Context, Void, String> {
	/* 광고 아이디 리턴을 위한 문자열 */
	private String googleAdId = null;

	/* task를 실행하기 전에 동작할 메서드 */
	private OnStartListener onStartListener;

	/* task가 끝난 후에 동작할 메서드 */
	private OnFinishListener onFinishListener;

	@Override
	protected String doInBackground(Context... params) {
		AdvertisingIdClient.Info adInfo = null;
		
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(params[0]);
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try{
			return adInfo.getId();
		} catch(NullPointerException e){
			e.printStackTrace();
			return null;
		}
	}

	public String getGoogleAdId() {
		return googleAdId;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		googleAdId = result;

		// run on finish listener
		if (onFinishListener != null) {
			onFinishListener.onFinish(this);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// run on start listener
		if (onStartListener != null) {
			onStartListener.onStart(this);
		}
	}

	public GoogleAdvertisingIdTask setOnFinishListener(
			OnFinishListener onFinishListener) {
		this.onFinishListener = onFinishListener;
		return this;
	}

	public GoogleAdvertisingIdTask setOnStartListener(
			OnStartListener onStartListener) {
		this.onStartListener = onStartListener;
		return this;
	}

	public interface OnStartListener {
		public void onStart(GoogleAdvertisingIdTask task);
	}

	public interface OnFinishListener {
		public void onFinish(GoogleAdvertisingIdTask task);
	}
}
