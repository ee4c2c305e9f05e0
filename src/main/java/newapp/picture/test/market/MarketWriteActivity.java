/*
 * Compose screen for a market post. onCreate checks the login state, builds the form, preselects
 * the category from the intent, loads a notice page in a WebView and prepares the image loader,
 * then loadMyTalk fetches any saved content for this user and category. A gallery pick comes back
 * as request 1, and handleImageResult rotates it, re-encodes it into the cache directory and keeps
 * that path. Send validates the text, encrypts a JSON payload into the query, and posts it through
 * UploadThread (multipart, when an image is attached) or RequestThread. Both report as what 0 to
 * handler, which shows the server result, updates AppState.point and usually finishes with
 * RESULT_OK and the category.
 */
package newapp.picture.test.market;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import newapp.picture.test.R;
import newapp.picture.test.AppConfig;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.common.util.FilePathUtil;
import newapp.picture.test.common.util.BitmapSaver;
import com.common.net.CryptoHelper;
import com.common.net.HttpRequest;
import newapp.picture.test.data.AppState;
import newapp.picture.test.wv.CAndroid;
import newapp.picture.test.wv.webChromeClient;
import newapp.picture.test.wv.webViewClient;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketWriteActivity extends Activity {
	
	Context       context   = this;
	/**
	 * Endpoint for both loadMyTalk and the send request.
	 */
	String 	      serverUrl = AppConfig.marketUrl;	
	LinearLayout  titleBar = null;		
	TextView   	  titleView = null;
	ImageView     imageView = null;


	EditText      	  contentEdit;
	WebView           webView;
    private ProgressDialog 	  progressDialog;
    
    /**
     * Filled from the session in onCreate and used as the CryptoHelper key.
     */
    String encryptKey = "";
    String userId = "";
    private String nickname;
    
    private TextView attachLabel;
    private HashMap<String, RadioButton> categoryRadios;

    UserSession userSession;
    
    /**
     * Null until a picked image is re-encoded; once set, send uses the multipart upload.
     */
    private String attachedImagePath = null;
    /**
     * After updateCategoryChecks this is always a key of categoryRadios, with unknown values
     * turned into "etc".
     */
    private String category = "";    	
    
    /**
     * Sends one file as multipart form data; the encrypted payload travels in the URL query.
     */
    public class UploadThread extends Thread {
		String filePath;
		String serverUrl;
				
		public UploadThread(String serverUrl, String filePath) {
			this.filePath = filePath;
			this.serverUrl = serverUrl;
		}
				
		public void run() {
			try {
				FileInputStream fileInputStream = new FileInputStream(filePath);
				URL url = new URL(serverUrl);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				
				String twoHyphens = "--";
				// The boundary must match the header value and the delimiters below: "--*****",
				// part headers, a blank line, file bytes, CRLF, then "--*****--".
				String boundary = "*****";
				String lineEnd = "\r\n";
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                // The filename field carries the full local cache path.
                outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + filePath + "\"" + lineEnd);
                outputStream.writeBytes(lineEnd);
                
                // Chunks of up to 1024 bytes are sized by available(): a 2500-byte file reads
                // 1024, 1024 and 452, then available() is 0, read returns 0 and the loop ends.
                int bytesAvailable = fileInputStream.available();
                int maxBufferSize = 1024;
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                 
                byte[] buffer = new byte[bufferSize];
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                 
                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bufferSize);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                 }
                 
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                 
                fileInputStream.close();
                outputStream.flush();
                
                // getInputStream completes the request and waits for the reply.
                InputStream responseStream = conn.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(responseStream));
        		String line = in.readLine();
        		in.close();
        		// Only the first reply line goes to the handler, as what 0. Any exception sends
        		// what 0 with no reply, which the handler reports as a failure.
        		handler.sendMessage(handler.obtainMessage(0, line));
                outputStream.close();
			}
			catch(Exception e) {
				handler.sendEmptyMessage(0);
			}
		}
	}		
	
	/**
	 * POST with no body, since all data is in actionUrl. A null first line or any exception sends
	 * what with no reply.
	 */
	public class RequestThread extends Thread {
		/**
		 * Message code passed through to handler; only 0 is acted on there.
		 */
		int what;
		String 	actionUrl;
		
		RequestThread(String actionUrl, int what) {
			this.actionUrl = actionUrl;
			this.what = what;
		}
		
		public void run() {
			try {
				HttpClient httpClient = new DefaultHttpClient();
        		HttpPost httpRequest = new HttpPost(actionUrl);
                HttpResponse response = httpClient.execute(httpRequest);
                
                BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        		String line = in.readLine();  
        		in.close();
        		
        		if (line != null) {
    				Message msg = handler.obtainMessage(what, line);
    				handler.sendMessage(msg);
    			}
        		else
        			handler.sendEmptyMessage(what);
			}
			catch(Exception e) {
				handler.sendEmptyMessage(what);
			}
		}
	}	
	
	/**
	 * Created on the main thread, so handleMessage can touch views and finish the activity.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {		
		public void handleMessage(Message msg) {			
			switch (msg.what) {
			    case 0:
			    	
		    	    try {
		    	    	// A message with no reply gives the text "null", which JSONObject rejects,
		    	    	// so every failure ends in the error toast.
		    	    	JSONObject json = new JSONObject(String.valueOf(msg.obj));			    	    	
		    	    	String result = json.getString("result");		
		    	    	Toast.makeText(MarketWriteActivity.this, result, Toast.LENGTH_LONG).show();
		    	    			    	    	
		    	    	if (json.has("point"))
		    	    	   AppState.point = json.getInt("point");
		    	    	
		    	    	// The screen closes unless the reply has "close": false; that case keeps
		    	    	// the form open for another try.
		    	    	if (!json.has("close") || (json.has("close") && json.getBoolean("close") == true)) {
		    	    	    Intent intent = new Intent();
		    	    	    // Read by MarketActivity.onActivityResult to decide which category to
		    	    	    // show.
		    	    	    intent.putExtra("category", category);
		    	    	    setResult(RESULT_OK, intent);
		    	    	    finish();
			    		}	    	    	        	    		    	
		    		}
		    	    catch(JSONException e) {
		    	    	Toast.makeText(MarketWriteActivity.this, "게시물 등록 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		    	    }
		    	    
		    	    // Runs after both success and JSON errors, so the dialog opened on send is
		    	    // always closed.
		    	    if (progressDialog.isShowing()) 
		    			progressDialog.dismiss();			   
			    default:
			        break;
			}					
		}
	};
	
	/**
	 * Resolves the picked URI to a file path; a null result shows an error and keeps any earlier
	 * attachment.
	 */
	private void handleImageResult(Intent data) {
		String path = null;
		if (data.getData() != null) {
			path = FilePathUtil.getPath(context, data.getData());
		}
					
		if (path == null) {
			Toast.makeText(context, "이미지를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
			return;
		}		    					
		
		// Decoded to a 360 by 360 target using the EXACTLY scale type from displayOptions.
		ImageSize imageSize = new ImageSize(360, 360);
	    imageLoader.loadImage("file://"+path, imageSize, displayOptions, new SimpleImageLoadingListener() {
	    	ProgressDialog dialog;
			@Override
	        public void onLoadingStarted(String imageUri, View view) {
				 super.onLoadingStarted(imageUri, view);				 
				 dialog = new ProgressDialog(context);
				 dialog.setMessage("Loading..");
				 dialog.setCancelable(false);
				 dialog.show();
			}
			@Override
	        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				// The cache name comes from the MD5 of the URI, so picking the same picture again
				// replaces its earlier copy, which is deleted first.
				String fileName = new Md5FileNameGenerator().generate(imageUri);
				try {
				    // 이미지를 저장한다.					
					File f = new File(context.getCacheDir(), fileName);
					if (f.exists()) {
						f.delete();
					}
					f.createNewFile();
										 						
					File file = new File(Uri.parse(imageUri).getPath());
					// The EXIF rotation is applied to the pixels because the re-encoded file keeps
					// no EXIF data.
					int orientation = BitmapSaver.getExifOrientation(file); 
					loadedImage = BitmapSaver.rotate(loadedImage, orientation); 
					
					FileOutputStream outStream = new FileOutputStream(f);
					// PNG is lossless, so the quality value of 80 has no effect.
					loadedImage.compress(Bitmap.CompressFormat.PNG, 80, outStream);	
					outStream.close();
					// The path and label change only after a successful write; an exception leaves
					// the earlier attachment in place.
					attachedImagePath = f.getAbsolutePath();
					attachLabel.setText("사진첨부: 첨부됨");
				}
				catch(Exception e) {					
				}
			    // Every terminal callback dismisses the dialog opened in onLoadingStarted.
			    dialog.dismiss();
		    }
	    
			@Override
	        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	            super.onLoadingFailed(imageUri, view, failReason);
	            dialog.dismiss();
	        }
			@Override
	        public void onLoadingCancelled(String imageUri, View view) {
				super.onLoadingCancelled(imageUri, view);
				dialog.dismiss();
		    }            
	    });    	    
	}

	/**
	 * Turns an unknown category into "etc" and checks only the matching radio, so the buttons act
	 * as one group although they are managed by hand.
	 */
	private void updateCategoryChecks() {
		if (!categoryRadios.containsKey(category))
       	    category = "etc";            	    
        for (Map.Entry<String, RadioButton> entry : categoryRadios.entrySet()) {
       	    String key = entry.getKey();
       	    RadioButton radio = entry.getValue();
       	    radio.setChecked(key.equals(category));
        }
	}	
	
	/**
	 * Fetches this user's existing post for the current category; a "success" reply replaces the
	 * category and the text.
	 */
	public void loadMyTalk() {			
		new AsyncTask<Void, Void, String>() {
		      
		    @Override
		    protected String doInBackground(Void... params) {
		    	return request();
		    }
		        
		    @Override
		    protected void onPostExecute(String result) {
		    	onResult(result);
		    }
		        
		    protected String request() {
		    	String value = null;
	    		try {
				    JSONObject json = new JSONObject();
				    json.put("action", "market");
				    json.put("actionType", "myTalk");
				    json.put("userid", userId);
				    json.put("category", category);
				    
				    String plain = json.toString();
				    CryptoHelper encodeSender = new CryptoHelper(encryptKey);
				    // The JSON is encrypted with the session key and encoded, then sent as v with
				    // the user id as t.
				    String v = CryptoHelper.encode(encodeSender.encrypt(plain));
				    				   
				    HttpRequest http = new HttpRequest(context);
				    http.setUrl(serverUrl);
				    http.setPost(true);
				    http.addParam("v", v);
				    http.addParam("t", userId);
				    http.execute();
				    
				    value = http.getResponse();
				}
				catch(Exception e) {
					value = null;
				}

	    		return value;
		    }
		    
		    // Any failure, including a null reply, is swallowed, and the radios are still
		    // refreshed.
		    protected void onResult(String result) {
		    	try {
		    		JSONObject json = new JSONObject(result);
		    		String res = json.getString("result");
		    		if (res.equals("success")) {
		    			category = json.getString("category");
		    			contentEdit.setText(json.getString("content"));
		    		} 
		    	}
		    	catch (Exception e) {};
		    	
		    	updateCategoryChecks();
		    }
		 }.execute((Void)null, (Void)null, (Void)null);
    }		
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the gallery pick started by the gallery button.
		if (resultCode == RESULT_OK && requestCode == 1) {
			handleImageResult(data);
		}
	}
	
	// 표준윈도우 메소드...생명주기(Life cycle)중 하나. 화면(액티비티)이 생성되었을때
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate( savedInstanceState );
		
		// -. 액티비티 타이틀 설정..
		setTitle("장터");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppHelper.setSecureWindow(this);		
		setContentView(R.layout.activity_market_write);
		
		// -. 인증검사..
		if( AppState.loginStatus.equals("noe") ) {				
			Toast.makeText( context, "일시적으로 이용이 제한되었습니다.("+ AppState.limitUntil +"까지)", Toast.LENGTH_SHORT).show();
			finish();
		}
		else if( AppState.loginStatus.equals("nok") ) {
			Toast.makeText( context, "로그인 되지 않았습니다.", Toast.LENGTH_SHORT).show();
			finish();
		}
		
		// -. 타이틀
		titleBar = (LinearLayout) findViewById(R.id.titleBar);
		titleView= (TextView)     findViewById(R.id.title);
		
		userSession = UserSession.getInstance(context);
	    
		encryptKey = userSession.getSecretKey();
		userId = userSession.getUserId();
		// Built as "[" + gender + age + "세]" + nickname; gender "남", age 25 and nickname X give
		// "[남25세]X".
		nickname = "[" + userSession.getGender()+ userSession.getAge() + "세]" + userSession.getNickname();
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("전송중..");
		
		contentEdit = (EditText) findViewById(R.id.et_talk);
		attachLabel = (TextView) findViewById(R.id.tv_attach);
		TextView tvName = (TextView)findViewById(R.id.tv_name);
		String gender = userSession.getGender();
		tvName.setText(nickname);
		// The name is shown blue when the gender equals "남", magenta otherwise.
		tvName.setTextColor(Color.parseColor(gender.equals("남")? "#0052FE" : "#FC1EFD"));
	    categoryRadios = new HashMap<String, RadioButton>();
	    categoryRadios.put("mobile", (RadioButton)findViewById(R.id.category_mobile_rb));
        categoryRadios.put("computer", (RadioButton)findViewById(R.id.category_computer_rb));
        categoryRadios.put("elecron", (RadioButton)findViewById(R.id.category_electron_rb));
        categoryRadios.put("luxury", (RadioButton)findViewById(R.id.category_luxury_rb));
        categoryRadios.put("fashion", (RadioButton)findViewById(R.id.category_fashion_rb));
        categoryRadios.put("coupon", (RadioButton)findViewById(R.id.category_coupon_rb));
        categoryRadios.put("pet", (RadioButton)findViewById(R.id.category_pet_rb));
        categoryRadios.put("living", (RadioButton)findViewById(R.id.category_living_rb));
        categoryRadios.put("beauty", (RadioButton)findViewById(R.id.category_beauty_rb));
        categoryRadios.put("book", (RadioButton)findViewById(R.id.category_book_rb));
        categoryRadios.put("game", (RadioButton)findViewById(R.id.category_game_rb));
        categoryRadios.put("etc", (RadioButton)findViewById(R.id.category_etc_rb));
        
        for (final Map.Entry<String, RadioButton> entry : categoryRadios.entrySet()) {
       	    final String key = entry.getKey();
       	    RadioButton radio = entry.getValue();
       	    radio.setOnClickListener(new View.OnClickListener() {	
       		    @Override
       		    public void onClick(View view) {
       		    	// Rechecking after the change clears whichever radio was checked before.
       		    	category = key;              	    
          	        updateCategoryChecks();              	        
       		    }        		 
       	    });
        }
            	    
        Intent intent = getIntent();
        // With no extra the form starts on "etc".
        category = intent.hasExtra("category") ? intent.getStringExtra("category") : "etc";
        updateCategoryChecks();
                
        Button btn = (Button)findViewById(R.id.bt_gallery);
	    btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_PICK);
	            intent.setType("image/*");
	            startActivityForResult(intent, 1);
			}
	    });
	    
		btn = (Button)findViewById(R.id.bt_send);		
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The category is normalised before validation, so an unknown value is sent as
				// "etc".
				updateCategoryChecks();
					
				// 입력값 확인
				String content = contentEdit.getText().toString().replace("'", "''");							
				if (category == null || category.equals("")) {
					Toast.makeText(MarketWriteActivity.this, "카테고리를 선택해주세요.", Toast.LENGTH_SHORT).show();
					return;
				}
				else if (contentEdit.length() < 1 || contentEdit.length() > 200) {
					Toast.makeText(MarketWriteActivity.this, "내용의 길이는 1~200자 입니다.", Toast.LENGTH_SHORT).show();
					return;
				}
				else if (AppState.bannedWordPattern != null && AppState.bannedWordPattern.matcher(content).find()) {
					Toast.makeText(MarketWriteActivity.this, "부적합 내용입니다.", Toast.LENGTH_SHORT).show();
					return;
				}								
				
				try {						
					// 전송
					String encodedContent = URLEncoder.encode(content,"UTF-8");
					String encodedNickname = URLEncoder.encode(nickname,"UTF-8");
					
					JSONObject json = new JSONObject();
				    json.put("action", "market");
				    json.put("actionType", "write");
				    json.put("userid", userId);
				    json.put("nickname", encodedNickname);
				    json.put("category", category);
				    json.put("content", encodedContent);					   	
				    json.put("latitude", AppConfig.latitude);
					json.put("longitude", AppConfig.longitude);					
					
				    String plain = json.toString();
				    CryptoHelper encodeSender = new CryptoHelper(encryptKey);
				    String v = CryptoHelper.encode(encodeSender.encrypt(plain));
						   									    
				    // Both threads post to this same URL; only the body differs.
				    String url = serverUrl + "?v="+v+"&t="+userId;	
				    if (attachedImagePath != null)
				    	new UploadThread(url, attachedImagePath).start();
				    else 
				    	new RequestThread(url, 0).start();
								                
		            // Shown after the thread starts; handler dismisses it when the reply arrives.
		            progressDialog.show();
			    }
			    catch (Exception e) { }												
			}
		});
		
		webView = (WebView)findViewById( R.id.webView );
		webView.setWebChromeClient( new webChromeClient( context ) );
		webView.setWebViewClient( new webViewClient( context ) );					
		// Exposes the CAndroid object to page scripts under the name "android".
		webView.addJavascriptInterface( new CAndroid( context ), "android" );		 
		webView.setHorizontalScrollBarEnabled( false );
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled( true );			
		webView.loadUrl(AppConfig.baseUrl + "/webview/marketNotice.php");
				
	    // Assigned here, before any gallery result can reach handleImageResult.
	    imageLoader = ImageLoader.getInstance();
	    if( !imageLoader.isInited() ) 
	    	AppHelper.initImageLoader(context);		
				    
	    // Memory and disk caching are off, so each pick is decoded again from the file.
	    displayOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).
			resetViewBeforeLoading(false).
			delayBeforeLoading(0).
			cacheInMemory(false).
			cacheOnDisk(false).		
			build();
	    imageLoader.clearMemoryCache();
	    		
		// Runs last because its result writes to contentEdit and the radios set up above.
		loadMyTalk();		
	}
	
	/**
	 * Both are set in onCreate and used by handleImageResult.
	 */
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;	
}
