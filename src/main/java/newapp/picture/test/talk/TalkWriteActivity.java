/*
 * Lets a signed-in user write a talk post with text, a profile-photo flag and at most one attached
 * image, then sends it through WriteTalkTask. onCreate sets the layout and calls initViews, which
 * binds the views, wires the checkbox, gallery, camera and submit handlers, loads a notice page
 * into a WebView and prefills the text through MyTalkTask. A gallery or camera result comes back
 * through onActivityResult to loadSelectedImage. That method decodes the image at 360x360, rotates
 * it by its EXIF orientation, writes it as PNG into the cache directory and keeps it as the only
 * entry in attachedFiles. capturedFile is shared state between the handlers: non-null marks a
 * camera capture, and every load outcome deletes and clears it.
 */
package newapp.picture.test.talk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;

import newapp.picture.test.R;
import newapp.picture.test.AppConfig;
import newapp.picture.test.data.AppState;
import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.common.util.BitmapSaver;
import newapp.picture.test.common.util.FilePathUtil;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.profile.task.PhotoCheckTask;
import newapp.picture.test.talk.task.MyTalkTask;
import newapp.picture.test.talk.task.WriteTalkTask;
import newapp.picture.test.wv.CAndroid;
import newapp.picture.test.wv.webChromeClient;
import newapp.picture.test.wv.webViewClient;

public class TalkWriteActivity extends Activity {
	private Context context;
	private UserSession userSession;

	/**
	 * Both request codes reach the same branch in onActivityResult, because loadSelectedImage
	 * tells a camera result from a gallery result by capturedFile, not by the code.
	 */
	private final int GALLERY_INTENT_CALLED = 0;
	private final int CAMERA_INTENT_CALLED = 1;
	/**
	 * Output file for a camera capture; null means the next result is read from the returned
	 * intent instead.
	 */
	private File capturedFile ;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions ;

	private TextView userInfoView;
	private TextView photoStatusView;
	private EditText contentEdit;
	private CheckBox profileCheckBox;
	private Button submitButton;
	private Button galleryButton ;
	private Button cameraButton;
	private WebView infoWebView;
	
	private LinkedHashMap<String, File> attachedFiles;

	/**
	 * context points at the activity itself so the anonymous listeners and tasks below can use it;
	 * the attachment map exists before any view is bound.
	 */
	public TalkWriteActivity(){
		context = this;
		userSession = UserSession.getInstance(context);
		attachedFiles = new LinkedHashMap<String, File>();
	}
	
	private void initViews() {
		// A login status of "noe" closes the screen with a toast that includes
		// AppState.limitUntil, and "nok" closes it with a plain toast.
		if (AppState.loginStatus.equals("noe")) {
			Toast.makeText(context, "일시적으로 이용이 제한되었습니다.(" + AppState.limitUntil + "까지)",
					Toast.LENGTH_SHORT).show();
			finish();
		} else if (AppState.loginStatus.equals("nok")) {
			Toast.makeText(context, "로그인 되지 않았습니다.", Toast.LENGTH_SHORT)
					.show();
			finish();
		}
		
		userInfoView = (TextView) findViewById(R.id.user_info_tv);
		contentEdit = (EditText) findViewById(R.id.content_et);
		profileCheckBox = (CheckBox) findViewById(R.id.show_profile_photo_yn_cb);
		photoStatusView = (TextView) findViewById(R.id.attach_photo_tv);
		galleryButton = (Button) findViewById(R.id.attach_gallery_btn);
		cameraButton = (Button) findViewById(R.id.attach_camera_btn);
		submitButton = (Button) findViewById(R.id.submit_btn);
		infoWebView = (WebView) findViewById(R.id.info_wv);
		
		
		if (userSession.getGender().equals("남")) {
			userInfoView.setTextColor(Color.parseColor("#0052FE"));
		} else {
			userInfoView.setTextColor(Color.parseColor("#FC1EFD"));
		}
		// The label is built as "[" + gender + age + "세]" + nickname, so gender G, age 25 and
		// nickname N give "[G25세]N".
		userInfoView.setText("[" + userSession.getGender() + userSession.getAge() + "세]"
				+ userSession.getNickname());
		profileCheckBox = (CheckBox) findViewById(R.id.show_profile_photo_yn_cb);
		
		// Only ticking the box starts a PhotoCheckTask, so the setChecked(false) in the callback
		// does not start a second one.
		profileCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	          @Override
	          public void onCheckedChanged(CompoundButton buttonView,
	                                       boolean isChecked) {
	            if (!isChecked) return;
	            // Uncheck again when the user has no profile photo registered
	            new PhotoCheckTask(context, userSession.getUserId(), new ResultCallback<PhotoCheckTask>() {
	              @Override
	              public void onResult(PhotoCheckTask photoCheckTask) {
	                // If the check call itself fails, the box stays ticked; only a successful
	                // reply whose photo flag is not "Y" unticks it.
	                if (photoCheckTask.isSucceeded() && !photoCheckTask.getPhotoYn().equals("Y")) {
	                  profileCheckBox.setChecked(false);
	                  Toast.makeText(context, "프로필 사진 등록 후에 체크해주세요", Toast.LENGTH_SHORT).show();
	                }
	              }
	            }).execute();
	          } 
	        });
		
		
		galleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing capturedFile makes loadSelectedImage read the path from the picker's
				// returned URI.
				capturedFile = null;
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, GALLERY_INTENT_CALLED);
			}
		});
		
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captures always go to the same file under the app's private files directory, so
				// a new capture overwrites the last one. FileProvider must be registered with the
				// authority <package>.provider for the camera app to get write access.
				File newfolder = new File(getFilesDir(), "capture_image");
				if (!newfolder.exists())
					newfolder.mkdirs();
				capturedFile = new File(newfolder, "capturedImage.jpg");

		        Uri contentUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", capturedFile);
		        Intent intent  = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
				
				startActivityForResult(intent, CAMERA_INTENT_CALLED);
			}
		});
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitTalk();
			}
		});
		
		infoWebView.setWebChromeClient(new webChromeClient(context));
		infoWebView.setWebViewClient(new webViewClient(context));
		infoWebView.addJavascriptInterface(new CAndroid(context), "android");
		infoWebView.setHorizontalScrollBarEnabled(false);
		infoWebView.getSettings().setJavaScriptEnabled(true);
		// The notice page runs with JavaScript on and can call the CAndroid object under the name
		// "android".
		infoWebView.loadUrl(AppConfig.baseUrl + "/webview/talkNotice.php");
		// Initialize imageloader objects
		imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so it is only initialized here if nothing has
		// done so yet.
		if (!imageLoader.isInited()) {
			AppHelper.initImageLoader(context);
		}
	    // Caching is off so that a file reused at the same path, such as the fixed capture file,
	    // is decoded fresh each time; EXACTLY scales the decoded image to the requested target
	    // size.
	    displayOptions = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.EXACTLY)
		.resetViewBeforeLoading(false)
		.delayBeforeLoading(0)
		.cacheInMemory(false)
	    .cacheOnDisk(false)
		.build();
	    imageLoader.clearMemoryCache();
		loadTalkText();
		
	}
	
	/**
	 * Prefers capturedFile, otherwise resolves the returned content URI to a path through
	 * FilePathUtil; with neither it shows an error toast and stops. Because capturedFile is
	 * checked first, a camera result is handled without reading its intent data.
	 */
	private void loadSelectedImage(Intent data) {
		String sourcePath = null;
		if (capturedFile != null) {
			sourcePath = capturedFile.getAbsolutePath();
		} else if (data.getData() != null) {
			sourcePath = FilePathUtil.getPath(context,data.getData());
		}
		if (sourcePath == null) {
			Toast.makeText(context, "이미지를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		final String url = "file://" + sourcePath;
		ImageSize targetSize = new ImageSize(360, 360);
		// The progress dialog is created in onLoadingStarted and dismissed in each of the three
		// end callbacks, so it cannot stay open after a load ends.
		imageLoader.loadImage(url, targetSize, displayOptions, new SimpleImageLoadingListener() {
			ProgressDialog progressDialog;
	        @Override
	        public void onLoadingStarted(String path, View targetView) {
	        	super.onLoadingStarted(path, targetView);
	        	progressDialog = new ProgressDialog(context);
		    	progressDialog.setMessage("Loading..");
		    	progressDialog.setCancelable(false);
		    	progressDialog.show();
	        }
	        @Override
	        public void onLoadingComplete(String path, View targetView, Bitmap loadedBitmap) {
	            super.onLoadingComplete(path, targetView, loadedBitmap);
	            File resizedImageFile = null;
	            FileOutputStream fos = null;
	            // The same source URI always hashes to the same cache file name, so an older copy
	            // is deleted and recreated before writing.
	            String cacheKey = new Md5FileNameGenerator().generate(path);
	            try {
	            	resizedImageFile = new File(context.getCacheDir(), cacheKey);
	            	if (resizedImageFile.exists()) {
	            		resizedImageFile.delete();
	            	}	            	
	            	resizedImageFile.createNewFile();
	            	
	            	fos = new FileOutputStream(resizedImageFile);
	            	// The orientation is read from the original file, recovered from the URI path,
	            	// because the decoded bitmap carries no EXIF data.
	            	int exifOrientation = BitmapSaver.getExifOrientation(new File(Uri.parse(path).getPath()));	            	
	            	Bitmap bmp = BitmapSaver.rotate(loadedBitmap, exifOrientation);	            	
	            	// PNG is lossless, so the quality value 80 does not change the output.
	            	bmp.compress(Bitmap.CompressFormat.PNG, 80, fos);
	            	fos.close();
	            	// Clearing before the put means a new pick replaces the earlier attachment
	            	// instead of adding a second one.
	            	attachedFiles.clear();
	            	attachedFiles.put(cacheKey, resizedImageFile);	            
	            	photoStatusView.setText("사진첨부: 첨부됨");
	            	
	            } catch (Exception e){
	            	// A failure after the put drops the new entry; a failure before clear() leaves
	            	// the earlier attachment in place.
	            	if (attachedFiles.containsKey(cacheKey)) {
	            		attachedFiles.remove(cacheKey);
	            	}
	            	Toast.makeText(context, "이미지를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
	            }
	            // Once its resized copy is in the cache directory, the captured original is no
	            // longer needed.
	            if (capturedFile != null) {
	            	capturedFile.delete();
	            	capturedFile = null;
	            }
	            progressDialog.dismiss();
	        }
	        @Override
	        public void onLoadingFailed(String path, View targetView, FailReason reason) {
	        	super.onLoadingFailed(path, targetView, reason);
	        	if (capturedFile != null) {
	            	capturedFile.delete();
	            	capturedFile = null;
	            }
	        	progressDialog.dismiss();
	        }
	        @Override
	        public void onLoadingCancelled(String path, View targetView) {
	        	super.onLoadingCancelled(path, targetView);
	        	if (capturedFile != null) {
	            	capturedFile.delete();
	            	capturedFile = null;
	            }
	        	progressDialog.dismiss();
	        }
		});	
	}
	
	/**
	 * Prefills the editor with the user's current talk text when the task loaded it; an empty text
	 * leaves the field as it is.
	 */
	private void loadTalkText() {
		new MyTalkTask(context, new ResultCallback<MyTalkTask>() {
			@Override
			public void onResult(MyTalkTask myTalkTask) {
				if (myTalkTask.isLoaded()) {
					String content = myTalkTask.getContent();
					if (content.length() > 0) 
						contentEdit.setText(content);
				}
			}			
		}).execute();
	}
	
	private void submitTalk(){
		// Single quotes are doubled before sending
		String content = contentEdit.getText().toString().replace("'", "''");
		
		// Length is measured on the editor text before quotes are doubled, so "it's" counts as 4
		// characters although "it''s" is sent.
		if (contentEdit.length() < 1 || contentEdit.length() > 200) {
			Toast.makeText(this, "내용의 길이는 1~200자 입니다.", Toast.LENGTH_SHORT).show();
		} else if (AppState.bannedWordPattern != null && AppState.bannedWordPattern.matcher(content).find()) {
			Toast.makeText(this, "부적합 내용입니다.", Toast.LENGTH_SHORT).show();
		} else {
			// The screen closes with RESULT_OK only on success; otherwise it stays open with the
			// text intact so the user can try again.
			new WriteTalkTask(context, content, profileCheckBox.isChecked(),
					attachedFiles, new ResultCallback<WriteTalkTask>() {
						@Override
						public void onResult(WriteTalkTask writeTalkTask) {	
							if (writeTalkTask.isSucceeded()) {

								setResult(Activity.RESULT_OK);
								finish();
							}
						}
					}).execute(null, null, null);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks are ignored; a cancelled camera capture leaves capturedFile set until
		// the next gallery tap or load clears it.
		if (resultCode != Activity.RESULT_OK) return;
		
		switch (requestCode) {
        	case GALLERY_INTENT_CALLED:
        	case CAMERA_INTENT_CALLED:
        		// Load errors are only logged so that a bad result does not crash the screen.
        		try {
					loadSelectedImage(data);
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        		break;
			default :
				break;
		}	
	}
	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		AppHelper.setSecureWindow(this);
		setContentView(newapp.picture.test.R.layout.activity_talk_write);
		initViews();
	}	
}
