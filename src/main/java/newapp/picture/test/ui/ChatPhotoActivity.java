/*
 * Shows one chat photo fetched from the chat server, lets the user save it as a JPEG, and closes
 * the screen once it is paused. onCreate reads the "filename" extra, shows a spinner and starts a
 * download thread. That thread fetches the image over a socket, decodes it into the shared
 * photoBitmap field and posts results to the handler, which runs on the main thread. onPause
 * recycles that bitmap and finishes, so saving only works while the screen stays in front.
 */
package newapp.picture.test.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import newapp.picture.test.AppConfig;
import newapp.picture.test.R;
import newapp.picture.test.data.AppState;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.common.view.ScaleImageView;

public class ChatPhotoActivity extends Activity  {
	
	ScaleImageView photoView;
	String fileName;
	Button saveButton;
	ProgressDialog progressDialog;
	Bitmap photoBitmap;
	
	/**
	 * Message codes: 0 carries the decoded bitmap to show, 1 carries toast text after dismissing
	 * the dialog, and 2 carries an Integer percent that closes the dialog at 100.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0) {
				// A screen left before this arrives has recycled the bitmap and dropped the view.
				if(isFinishing()) return;
				Bitmap bmp = (Bitmap)msg.obj;
				photoView.setImageBitmap(bmp);
			} else if(msg.what == 1) {
				String result = (String)msg.obj;
				if(progressDialog.isShowing()) progressDialog.dismiss();
				Toast.makeText(ChatPhotoActivity.this, result, Toast.LENGTH_SHORT).show();
			} else if(msg.what == 2) {
				int percent = (Integer)msg.obj;
					progressDialog.setProgress(percent);
					if(percent >= 100) {
						if(progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
			}
		}
	};	
	
	class PhotoDownloadThread extends Thread {	
		float progress;
		String fileName;
		
		PhotoDownloadThread(String fileName) {
			this.fileName = fileName;	
		}
		
		public void run() {
			try (Socket socket = new Socket(AppState.serverHost, AppConfig.chatPhotoPort)) {
				OutputStream os = socket.getOutputStream();
				InputStream is = socket.getInputStream();
							
				DataOutputStream dos = new DataOutputStream(os);
				dos.writeUTF("down:::" + fileName);
				DataInputStream dis = new DataInputStream(is);
				// The server first answers with a numeric string before the raw image bytes. A
				// non-numeric reply throws NumberFormatException, which ends up in the failure
				// branch below.
				progress = Integer.parseInt(dis.readUTF());
				
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				byte[] bytes = new byte[1024];
				int read = 0;
				// Reads until the server closes its side, so the whole image is buffered in memory
				// before decoding.
				while((read = is.read(bytes)) != -1) {
					byteOut.write(bytes, 0, read);
				}
	
				handler.sendMessage(handler.obtainMessage(2, 100));
				byte[] buf = byteOut.toByteArray();
				BitmapFactory.Options opQ = new BitmapFactory.Options();
				// A sample size of 2 halves each side, so a 2000x1500 photo decodes to 1000x750, a
				// quarter of the pixels.
				opQ.inSampleSize = 2;														
				photoBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length ,opQ);								
								
				// The bitmap is both stored in the field for savePhoto and sent to the handler for
				// display.
				handler.sendMessage(handler.obtainMessage(0, photoBitmap));
				byteOut.close();
				
				dos.close();
				os.close();
				is.close();
				socket.close();
			} catch(Exception e) {
				e.printStackTrace();
				// Any error here, including a failed connect, is reported through message 1.
				handler.obtainMessage(1, "사진전송실패").sendToTarget();
			}
		}
	}
	
	void savePhoto(String fileName) {
		String extStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Photos are saved to the yTalk folder under external storage, which is created if it is
		// missing.
		String path = extStorage + "/yTalk";
		File saveDir = new File(path);
		if(!saveDir.exists()) {
			saveDir.mkdirs();
		}
		File saveFile = new File(path, fileName);
		
		try {
			// Rejects a photo not loaded yet, and names that resolve outside yTalk, such as "../x".
			// The trailing separator stops a sibling like "yTalk2" from passing the prefix test.
			if(photoBitmap == null || !saveFile.getCanonicalPath().startsWith(saveDir.getCanonicalPath() + File.separator)) {
				Toast.makeText(this, "사진저장 실패", Toast.LENGTH_SHORT).show();
				return;
			}
			FileOutputStream fos = new FileOutputStream(saveFile);
			// Writes the half-size decoded bitmap at quality 100, not the bytes the server sent.
			boolean result = photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			
			(result ? Toast.makeText(this, "사진이 sdcard/yTalk폴더에 저장 되었습니다.", Toast.LENGTH_SHORT) : Toast.makeText(this, "사진저장 실패", Toast.LENGTH_SHORT)).show();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppHelper.setSecureWindow(this);
		setContentView(R.layout.activity_chat_photo);

		photoView = (ScaleImageView)findViewById(R.id.photoImage);
		fileName = getIntent().getStringExtra("filename");
		
		saveButton = (Button)findViewById(R.id.savebutton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				savePhoto(fileName);
			}
		});
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("로드중..");
		progressDialog.show();

		PhotoDownloadThread downThread = new PhotoDownloadThread(fileName);
		downThread.start();	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses the dialog before finishing so it does not outlive the closing window.
		if(progressDialog.isShowing()) progressDialog.dismiss();
		if(photoBitmap != null) { 
			photoBitmap.recycle();
			photoBitmap = null;
			// The view is dropped only when a bitmap was loaded; the handler's isFinishing check
			// covers messages that arrive later.
			photoView = null;
		}
		// Leaving this screen in any way closes it, so returning to it means opening it again and
		// downloading the photo again.
		finish();
	}
}
