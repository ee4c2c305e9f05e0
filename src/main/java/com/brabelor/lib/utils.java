/*
 * Bridges a WebView page to the device. Links that begin with "app_cmd>" are parsed into key/value
 * parameters, and doAlert then reads the "action" parameter and carries out one command, such as
 * finishing the activity, opening a URL or store page, recording a package to watch, showing a
 * toast or copying text. Answers the page asks for (install status, phone number, device
 * identifier, advertising identifier) go back as "javascript:" calls loaded into the WebView, with
 * identifiers AES-encrypted and URL-encoded first. The constructor must run first, since it sets
 * the static context and WebView shared by every instance and the static handler, and isAppCommand
 * must fill mParams before doAlert reads them.
 */
package com.brabelor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.brabelor.http.util.RedLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class utils{

	/**
	 * isAppCommand strips this prefix before splitting the rest into parameters.
	 */
	public static final String CMD_PREFIX = "app_cmd>";

	/**
	 * Entries accumulate across isAppCommand calls and nothing in this class removes them, so a
	 * key from an earlier link stays until a later link overwrites it.
	 */
	public Hashtable<String, String> mParams = new Hashtable<String, String>();
	private static String advertising_id;
	/**
	 * Static, so the most recent constructor call decides the context used by every instance.
	 */
	private static Context context = null;
	private PackageManager pm;
	private static AdvertisingIdClient.AdInfo adInfo;
	private String mAdNo;
	/**
	 * Static so that the static nextAdvertisingId can reach the page.
	 */
	private static WebView mWebView;

	/**
	 * 애플리케이션 스토어 화면으로 이동시킨다.
	 */
	private void goMarket(String packageName){

		StringBuilder sb = new StringBuilder();
		sb.append("market://details?id=");
		sb.append(packageName);

		Uri uri = Uri.parse(sb.toString());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(intent);
	}

	/**
     * 애플리케이션 설치 유무 확인
     * @param packageName
     * @return
     */
    private boolean isPackageInstalled(String packageName){
        PackageManager pm = context.getPackageManager();

        // getPackageInfo throws NameNotFoundException for an unknown package, which is turned into
        // false.
        try{
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        }catch(PackageManager.NameNotFoundException e){
            return false;
        }
    }

	private boolean isSystemPackage(String packageName) {
		RedLog.d("isSystemPackage");

		// The loop returns true as soon as any listed package has this name, and false when none
		// does.
		List<PackageInfo> appinfo = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		RedLog.i("appinfo: "+appinfo);
		for (int i = 0; i < appinfo.size(); i++) {
			final PackageInfo item = appinfo.get(i);

			if(item.packageName.equals(packageName)) {
				return true;
			}

		}
		return false;
	}

	public void InstalledAppCheck(String packageName) {

		final  boolean installed = isSystemPackage(packageName);
		RedLog.d("javascript:confirm_coupon("+installed+");");
		// The boolean is written into the script as a bare true or false literal.
		mWebView.loadUrl("javascript:confirm_coupon("+installed+");");

	}

	public utils(Context con, PackageManager pm, WebView wv){
		context = con;
		this.pm = pm;
		mWebView = wv;
	}

	public boolean isAppCommand(String link){
		// A non-command link returns false and leaves mParams untouched.
		if( !link.startsWith(CMD_PREFIX) ) return false;
		// For example "app_cmd>action=toast&text=hi" splits into "action=toast" and "text=hi",
		// giving action→toast and text→hi.
		String[] command = link.substring(CMD_PREFIX.length()).split("\\&");

		for(int i=0; i<command.length; i++){
			String[] mParam;
			mParam = command[i].split("\\=");
			// A piece with no "=" or an empty value is skipped. For a value holding "=", only the
			// text before the second "=" is kept: "url=abc==" splits to "url" and "abc", because
			// split drops trailing empty strings.
			if(mParam.length >= 2){
				mParams.put(mParam[0], mParam[1]);
			}
		}
		return true;

	}


	public String base64toString(String encoded) {
		String retStr = "";

		// Null or empty input returns "" without decoding.
		if( encoded == null || encoded.length() < 1 ) return "";
		byte[] tempByte = Base64.decode(encoded.getBytes(), Base64.DEFAULT);
		// Decoded bytes become a String in the platform default charset.
		retStr = new String(tempByte);
		return retStr;
	}

	/**
	 * The action name is first mapped to a number, then dispatched. An unknown action maps to -1
	 * and does nothing.
	 */
	public void doAlert() {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		ArrayList<String> PackageList;
		Intent intent;
		String action = mParams.get("action");
		LogUtil.e("action=[" + action + "]");
		if (action == null)
			return;
		int cmd = -1;
		switch (action) {
		case "close":
			cmd = 0;
			break;
		case "popopen":
			cmd = 1;
			break;
		case "popclose":
			cmd = 2;
			break;
		case "browse":
			cmd = 3;
			break;
		case "installed":
			cmd = 4;
			break;
		case "market":
			cmd = 5;
			break;
		case "packadd":
			cmd = 6;
			break;
		case "advertising_id":
			cmd = 7;
			break;
		case "phone_number":
			cmd = 8;
			break;
		case "device_id":
			cmd = 9;
			break;
		case "toast":
			cmd = 10;
			break;
		case "clipboard":
			cmd = 11;
			break;
		case "set_ad":
			cmd = 12;
			break;
		case "intent":
			cmd = 13;
			break;
		default:
			cmd = -1;
		}

		switch (cmd) {
		case 0: // 종료
			((Activity) context).finish();
			break;
		case 1: // 팝업 오픈에 대한 구분
			String pno = mParams.get("pno");
			RedLog.d("doAlert>> popopen.pno: "+pno);
			// clear() wipes every key in the PopupData file, so afterwards PopupNo is the only
			// entry.
			prefs = context.getSharedPreferences("PopupData", Context.MODE_PRIVATE);
			RedLog.d("doAlert>> PopupData.PopupNo: "+prefs.getString("PopupNo", null));
			editor = prefs.edit();
			editor.clear();
			editor.remove("PopupNo");
			editor.putString("PopupNo", pno);
			editor.commit();
			break;
		case 2: // 팝업 클로즈에 대한 구분
			((Popup) context).finish();
			break;
		case 3:
			String toUrl = mParams.get("url");
			// The url parameter is Base64 and is decoded before parsing.
			toUrl = base64toString(toUrl);

			Log.d("robin", "toUrl = " + toUrl);

			Uri uri = Uri.parse(toUrl);
			Intent mintent = new Intent(Intent.ACTION_VIEW, uri);

			// If no activity can handle the URI, startActivity throws. Only "tstore:" URLs then
			// get a dialog; other failures end silently.
			try {
				context.startActivity(mintent);
			} catch (Exception e) {
				if (toUrl.startsWith("tstore:")) {
					AlertDialog.Builder alert_confirm = new AlertDialog.Builder(context);
					alert_confirm.setTitle("알림");
					alert_confirm.setMessage("티스토어가 설치되어 있지 않습니다.\n티스토어 설치 후 다시 하십시오").setPositiveButton(android.R.string.ok, null).setCancelable(false);
					alert_confirm.create();
					alert_confirm.show();
				}
			}
			break;
		case 4:
			InstalledAppCheck(mParams.get("package_name"));
			break;
		case 5:
			uri = null;
			intent = new Intent(Intent.ACTION_VIEW);
			String market_url = base64toString(mParams.get("url"));
			RedLog.d("WebCommand "+ String.format("market=> %s", market_url ) );
			if(market_url.startsWith("market://"))
			{
				uri = Uri.parse(market_url);
				intent.setData(uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			break;
		case 6:
			String pname = mParams.get("package_name");
			prefs = context.getSharedPreferences("PackageList", Context.MODE_PRIVATE);
			PackageList = new ArrayList<String>();
			// The list is kept as PL_size plus keys PN_0 to PN_(size-1). With PL_size 2, adding a
			// package writes PL_size 3 and PN_2. Duplicates are not checked.
			int size = prefs.getInt("PL_size", 0);
			for (int i = 0; i < size; i++) {
				PackageList.add(prefs.getString("PN_" + i, null));
			}
			RedLog.d("doAlert>> PackageList: "+PackageList.toString());
			PackageList.add(pname);
			RedLog.d("doAlert>> PackageList + package_name: "+PackageList.toString());
			editor = prefs.edit();
			// The whole file is cleared and rewritten from the in-memory list.
			editor.clear();
			editor.putInt("PL_size", PackageList.size());
			for (int i = 0; i < PackageList.size(); i++) {
				editor.remove("PN_" + i);
				editor.putString("PN_" + i, PackageList.get(i));
			}
			editor.commit();
			break;
		case 7:
			Context c = context.getApplicationContext();

			 new Thread() {
		           public void run() {			        		
		        	   // Defaults to a null id, so a failed lookup still posts a message with an
		        	   // empty bundle, and the handler then sees null.
		        	   AdvertisingIdClient.AdInfo adInfo = new AdvertisingIdClient.AdInfo(null, false);
		        	   try {
		        		   adInfo = AdvertisingIdClient.getAdvertisingIdInfo(c);
		        	   } catch (IllegalStateException e) {
		        		   e.printStackTrace();
		        	   } catch (Exception e) {            			
		        		   e.printStackTrace();
		        	   }
		        	   String advertisingId = adInfo.getId();
		         
		        		Bundle bData = new Bundle();
		        		if (advertisingId != null) {
		        			bData.putString("adver_id", advertisingId);
		        		}
		        		
		        		// The result goes through m_hd so the page call runs on the handler's
		        		// thread, not on this worker.
		        		Message msg = m_hd.obtainMessage();
		                msg.setData(bData);				        
		        		m_hd.sendMessage(msg);
		
		           }
		       }.start();
			
			break;
			
		case 8:
			  String phone_number = null;
		      TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		      try {
		    	  phone_number = telephonyManager.getLine1Number();
		      } catch (SecurityException e) {
		    	  // without the phone-state permission: no number, as when it is null
		      }
		      
		      // No number, or one that is only whitespace, ends doAlert without any call to the
		      // page.
		      if( phone_number == null ) return ;
		      if( phone_number.trim().length() == 0 ) return ;
		      
		      try {
					// URL-encoding keeps the ciphertext usable inside the single-quoted script
					// argument.
					String aes256Line1 = URLEncoder.encode( AES_Util.encrypt( phone_number ),"UTF-8");
					
					mWebView.loadUrl("javascript:setPhoneNumber('" + aes256Line1 + "');");
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			break;
			
		case 9:
			  String device_id = "";
			  WifiManager manager;
			  Context context_tel = context.getApplicationContext();
			  
				 TelephonyManager tm = (TelephonyManager) (context_tel.getSystemService(Context.TELEPHONY_SERVICE));
			      try {
			    	  // The IMEI is used only when it is non-null and a SIM is present. A missing
			    	  // SIM leaves "" so that the MAC fallback runs.
			    	  if (tm.getDeviceId() != null){
			    	  if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
			    	    device_id = "";  				
			    	  else device_id = tm
			    	        .getDeviceId();
			    	  }
			      } catch (SecurityException e) {
			    	  // from Android 10, or without the phone-state permission: the MAC address below
			      }
			      
			     // The Wi-Fi MAC address is the fallback whenever no IMEI was taken.
			     if (device_id.equals("")) {
			    	 manager = (WifiManager) context_tel.getSystemService(Context.WIFI_SERVICE);
			    	 WifiInfo info = manager.getConnectionInfo();
			    	 String address = info.getMacAddress();

			    	 device_id = address;
			      }
			 RedLog.d("device_id: "+ String.format("origin => %s", device_id ) );
			    try {
					String aes256DeviceId = URLEncoder.encode( AES_Util.encrypt( device_id ),"UTF-8");
					
					mWebView.loadUrl("javascript:setDeviceID('" + aes256DeviceId + "');");
				} catch (Exception e) {
					e.printStackTrace();
				}				
			break;
			
		case 10: 
			try {
				String text = mParams.get("text");
				// Text is URL-decoded, so "hello%20world" and "hello+world" both show as "hello
				// world".
				if (text == null) break;
				text = URLDecoder.decode(text, "utf8");
				
				showToast(text);				
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
		      }	
			break;
			
		case 11: 
			
			// On devices below API 11 nothing is copied and no toast appears.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
		      try {
				String text = mParams.get("text");
				if (text == null) break;
	
				text = java.net.URLDecoder.decode(text, "utf8");
				
	            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	            ClipData clip = ClipData.newPlainText("text", text);
	            clipboard.setPrimaryClip(clip);
	
				showToast("클립보드에 복사되었습니다.");					
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
		      }	
			}
			break;
			
		case 12:
			// 광고번호 셋팅해야함
			mAdNo = mParams.get("ad_no");
			break;
			
		case 13:	//앱 인텐트 실행
			String intent_pkg = mParams.get("package_name");
			// An installed package is launched through its launch intent; otherwise its store page
			// opens.
			if(this.isPackageInstalled(intent_pkg))
			{
				intent = context.getPackageManager().getLaunchIntentForPackage(intent_pkg);
				// null for a package without a launcher activity
	            if (intent != null) context.startActivity(intent);
			}else{
				this.goMarket(intent_pkg);
			}
			break;
		default:
		}
	}

	/**
	 * Built in a static initializer with no Looper argument, so it binds to the looper of the
	 * thread that loads this class.
	 */
	static Handler m_hd = new Handler() {// 중요!!! 핸들러 객체 생성 
        @Override
        public void handleMessage(Message msg) {

        	// A message with no "adver_id" key yields null here.
        	advertising_id = msg.getData().getString("adver_id");
        	
            nextAdvertisingId(advertising_id); // 다음동작 진행

        }
    };
	
	static void nextAdvertisingId(String advertising_id){
		
		
		// A null id is concatenated as the text null, so the page receives
		// setAdvertisingID('null').
		if( advertising_id == null ){
			mWebView.loadUrl("javascript:setAdvertisingID('"+ advertising_id +"');");
			return;
		}
		
		try {
			String aes256advertisingId = URLEncoder.encode( AES_Util.encrypt(advertising_id), "UTF-8" );
			mWebView.loadUrl("javascript:setAdvertisingID('"+ aes256advertisingId +"');");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public String getAdNo(){
		return mAdNo;
	}
	
	/**
	 * Returns the live table, so callers see and change the same parameters doAlert reads.
	 */
	public Hashtable<String, String> getParam(){
		return mParams;
	}
	
	public void setAdNo(String AdNo){
		this.mAdNo = AdNo;
	}
	
	public void showToast(final String message) {	
		// Shown through the application context, so it works for any stored context.
		Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

}
