/*
 * Runs one CXMLApiParams request on a background thread, posts it with Apache HttpClient and
 * returns either a newly parsed reply or a CXMLApiError whose code names the failure. On the main
 * thread, onPostExecute hands the result to the registered listener; with no listener the result
 * is dropped. The task registers itself with CXMLApiTaskManager when it starts. When a failed
 * result arrives and an Activity was supplied, a dialog appears that ends the process once
 * confirmed. Call setOnNetResultListener before execute so the result is delivered.
 */
package com.brabelor.http.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.brabelor.http.execption.ParsingException;
import com.brabelor.http.util.RedLog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;

public class CXMLApiTask extends AsyncTask< CXMLApiParams, Void, CXMLApiParams> {

	private static final String TAG = CXMLApiTask.class.getSimpleName();
	private DefaultHttpClient mConnection;
	
	private Context mContext;
	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout.
	 */
	private final int TIME_OUT = 10000;
	private onXMLApiResultListener 	mListener;
	/**
	 * Written RUNNING on the worker thread and FINISHED on the main thread; volatile so each
	 * thread reads the latest value. It is null until the task starts.
	 */
	private volatile Status mTaskStatus;
	/**
	 * Only checked for null; when set, a failed result triggers the closing alert.
	 */
	private Activity act = null;

	public interface onXMLApiResultListener{
		void onXMLApiResultEvent(CXMLApiParams params);		
	}

	public CXMLApiTask(Context c) {
		mContext = c;
	}
	
	public CXMLApiTask(Activity a, Context c) {
		mContext = c;
		act = a;
	}
	
	private void AlertNetwork(){
		// 알림창
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("네트워크지연");
		builder.setMessage("현재 서버 연결이 원활하지 않습니다. 잠시후 다시 시도해주세요.");
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	
	        	// 유저에게 팝업창 알린 후 종료
	        	dialog.dismiss();  
	        	// Confirming the dialog ends the whole app process, not just the screen.
	        	android.os.Process.killProcess(android.os.Process.myPid());
	        }
	    });
        builder.show();	
	}

	@Override
	protected CXMLApiParams doInBackground(CXMLApiParams... params) {
		
		mTaskStatus = Status.RUNNING;
		
		CXMLApiTaskManager.setTask(this);
		CXMLApiParams result;
		RedLog.v("params length " +  params.length);
		
		// Exactly one request is handled; any other count returns code 9999 with function "none".
		if ( params.length != 1 ) {
			result = new CXMLApiError(9999, "none");
			return result;
		}

		CXMLApiParams call = params[0];
		// The connectivity check is skipped when no context was given; an offline device returns
		// code 8000 before any request is built.
		if(mContext!=null && !isOnline() ) {
			result = new CXMLApiError(8000, call.mFunction);
			return result;
		}
		
		try {
			RedLog.v("NetWork Start!!");
			
			HttpUriRequest request = call.makeRequestRes();
			
			RedLog.v("network send " + call.getClass().getSimpleName());
			// The URL is recorded on the request object, not on the reply object returned below.
			call.mUrl = request.getURI().toASCIIString();
			RedLog.v("network detail uri " + request.getURI().toASCIIString());

			mConnection = new DefaultHttpClient();
			mConnection.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			mConnection.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIME_OUT);
			mConnection.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TIME_OUT);
			
			HttpResponse response = mConnection.execute(request);
			
			RedLog.v("network received " + call.getClass().getSimpleName());
			RedLog.v("network parsing start " + call.getClass().getSimpleName());	
			
			// The reply is parsed into a fresh object so the request parameters don't mix with
			// returned values; only the function name is carried over.
			call = new CXMLApiParams();
			call.mFunction = params[0].mFunction;
			call.parsorRes(response.getEntity());
			mConnection.getConnectionManager().shutdown();
			
			result = call;
			
			RedLog.v("network parsing end " + call.getClass().getSimpleName());
			
			RedLog.v( " " + call.toString() );
			
		} catch (ConnectTimeoutException e) {
			RedLog.e(TAG + e.toString());
			e.printStackTrace();
			// call.mFunction matches the request's function whether or not call was already
			// replaced, because the function name is copied first. Codes: 9995 connect timeout,
			// 9996 read timeout, 9997 unknown host, 9998 parse failure, 9999 anything else.
			result = new CXMLApiError(9995, call.mFunction);
		} catch (SocketTimeoutException e) {
			RedLog.e(TAG + e.toString());
			e.printStackTrace();
			//토스트메세지 보내고
			if ( mContext != null ) {
				// a toast can only be shown from a thread with a looper
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(mContext, "현재 서버 연결이 원활하지 않습니다. 잠시후 다시 시도해주세요", Toast.LENGTH_SHORT).show();
					}
				});
			}
			result = new CXMLApiError(9996, call.mFunction);
		} catch (UnknownHostException e) {
			RedLog.e(TAG + e.toString());
			e.printStackTrace();
			result = new CXMLApiError(9997, call.mFunction);
		} catch (ParsingException e) {
			RedLog.e(TAG + e.toString());
			e.printStackTrace();
			result = new CXMLApiError(9998, call.mFunction);
		} catch (Exception e) {
			RedLog.e(TAG + e.toString());
			e.printStackTrace();
			result = new CXMLApiError(9999, call.mFunction);
		}	
		return result;
	}

	public Status getTaskStatus()
	{
		return mTaskStatus;
	}

	public boolean isOnline() {
		ConnectivityManager CM = (ConnectivityManager) 
			mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = CM.getActiveNetworkInfo();
		// A network that is still connecting counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public boolean isOnlineToMobile() {
		ConnectivityManager CM = (ConnectivityManager) 
			mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = CM.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			RedLog.d("isOnline : TYPE_MOBILE");
			return true;
		}
		return false;
	}

	public boolean isOnlineToWifi() {
		ConnectivityManager CM = (ConnectivityManager) 
			mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = CM.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			RedLog.d("isOnline : TYPE_WIFI");
			return true;
		}
		return false;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(CXMLApiParams result) {
		super.onPostExecute(result);
		
		mTaskStatus = Status.FINISHED;

		if (mListener == null){
			return;
		}
		
		//network error
		if ( result.isSuccess() == false && mContext != null ) {
			RedLog.e("네트워크 에러!!! code : " + result.mErrorCode);
			
			if ( act != null ){
				// 네트워크 연결실패 시 알림창 후 종료
				AlertNetwork();
			} 
		}
		
		mListener.onXMLApiResultEvent(result);
		
	}

	@Override
	protected void onPreExecute() {
		// isTaskRunning returns false, so this branch never cancels; a cancelled task would get
		// onCancelled instead of onPostExecute.
		if(CXMLApiTaskManager.isTaskRunning()) {
			this.cancel(true);
		} else 
			super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	public void setOnNetResultListener(onXMLApiResultListener listener) {
		mListener = listener;
	}
	
}
