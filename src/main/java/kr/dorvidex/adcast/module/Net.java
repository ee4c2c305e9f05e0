package kr.dorvidex.adcast.module;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 네트워크 모듈 클래스
 */
public class Net {
	/**
	 * API 서버 주소 (a setting: runs and tests point it at their own server)
	 */
	public static String BASE_URL = "http://api.adserver.example";
	
	/**
	 * Android Asynchronous Http Client
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	
	/**
	 * Http Get
	 * 
	 * @param params
	 * @param handler
	 */
	public static void get(RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(BASE_URL, params, handler);
	}

	/**
	 * Http Post
	 * 
	 * @param params
	 * @param handler
	 */
	public static void post(RequestParams params, AsyncHttpResponseHandler handler) {
		client.post(BASE_URL, params, handler);
	}
}
