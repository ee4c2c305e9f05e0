package newapp.picture.test.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;

import newapp.picture.test.AppConfig;
import newapp.picture.test.R;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.common.util.BitmapSaver;
import newapp.picture.test.common.util.FilePathUtil;
import newapp.picture.test.data.AppState;

/**
 * The live chat of two partners in a room, over the chat connection: "c:::text" and "p:::photo
 * name" go to the partner, who gets "C:::text" and "P:::name"; "f:::" ends the chat. A photo is
 * uploaded to the chat server's photo port first ("up:::name", its size, the bytes).
 */
public class ChatActivity extends Activity {

	static final int REQUEST_GALLERY = 1;

	String roomName, myName, partyName, userInfo, targetInfo;
	String myId, partnerId;
	boolean chatOver;

	LinearLayout chatLines;
	ScrollView chatScroll;
	EditText chatInput;
	Button sendButton, photoButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppHelper.setSecureWindow(this);
		setContentView(R.layout.activity_chat);

		Intent inc = getIntent();
		roomName = inc.getStringExtra("local");
		myName = inc.getStringExtra("name");
		partyName = inc.getStringExtra("partyName");
		userInfo = inc.getStringExtra("userInfo");
		targetInfo = inc.getStringExtra("targetInfo");
		// userInfo is "id///gender///age///level", targetInfo "id///nickname///sex///age///distance".
		myId = userInfo.split("///")[0];
		partnerId = targetInfo.split("///")[0];

		((TextView)findViewById(R.id.chat_title)).setText(roomName+"방 "+partyName);
		chatLines = (LinearLayout)findViewById(R.id.chat_lines);
		chatScroll = (ScrollView)findViewById(R.id.chat_scroll);
		chatInput = (EditText)findViewById(R.id.chat_input);

		sendButton = (Button)findViewById(R.id.chat_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = chatInput.getText().toString();
				if(text.trim().length() == 0) {
					return;
				}
				sendMessage("c:::"+text);
				addLine(myName+": "+text);
				chatInput.setText("");
			}
		});
		photoButton = (Button)findViewById(R.id.chat_photo);
		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent gallery = new Intent(Intent.ACTION_PICK);
				gallery.setType("image/*");
				startActivityForResult(gallery, REQUEST_GALLERY);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.setHandler(messageHandler);
	}

	@Override
	public void onBackPressed() {
		// Ends the chat at the server; the waiting list lists the room again when it resumes.
		sendMessage("f:::");
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode != REQUEST_GALLERY || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		String path = FilePathUtil.getPath(this, data.getData());
		if(path == null) {
			Toast.makeText(this, "이미지를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		new PhotoUploadThread(path).start();
	}

	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0) {
				String message = (String)msg.obj;
				String[] pair = message.split(":::");
				if(pair[0].equals("C")) {
					addLine(partyName+": "+message.substring(4));
				} else if(pair[0].equals("P")) {
					addPhotoLine(partyName, pair[1]);
				} else if((pair[0].equals("X") || pair[0].equals("F")) && pair[1].equals(partnerId)) {
					endChat("상대방이 대화를 종료했습니다.");
				}
			} else if(msg.what == 1) {
				// The upload thread's result: the stored photo's name, or null when it failed.
				if(msg.obj == null) {
					Toast.makeText(ChatActivity.this, "사진전송실패", Toast.LENGTH_SHORT).show();
				} else if(!chatOver) {
					ChatActivity.this.sendMessage("p:::"+msg.obj);
					addPhotoLine(myName, (String)msg.obj);
				}
			} else if(msg.what == 9) {
				endChat((String)msg.obj);
			}
		}
	};

	class PhotoUploadThread extends Thread {
		String path;

		PhotoUploadThread(String path) {
			this.path = path;
		}

		public void run() {
			try {
				FileInputStream in = new FileInputStream(path);
				Bitmap bmp = BitmapSaver.rotate(BitmapFactory.decodeStream(in), BitmapSaver.getExifOrientation(new File(path)));
				in.close();
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, byteOut);
				byte[] bytes = byteOut.toByteArray();
				String fileName = myId+"_"+System.currentTimeMillis()+".jpg";

				// The counterpart of "down:::": a writeUTF request, a writeUTF size, the bytes; the
				// server answers with a writeUTF once the photo is stored.
				Socket socket = new Socket(AppState.serverHost, AppConfig.chatPhotoPort);
				DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
				dos.writeUTF("up:::"+fileName);
				dos.writeUTF(String.valueOf(bytes.length));
				dos.write(bytes);
				dos.flush();
				new DataInputStream(socket.getInputStream()).readUTF();
				socket.close();
				messageHandler.obtainMessage(1, fileName).sendToTarget();
			} catch(Exception e) {
				e.printStackTrace();
				messageHandler.obtainMessage(1, null).sendToTarget();
			}
		}
	}

	TextView addLine(String text) {
		TextView line = new TextView(this);
		line.setText(text);
		line.setTextColor(0xff000000);
		line.setPadding(8, 4, 8, 4);
		chatLines.addView(line);
		chatScroll.post(new Runnable() {
			public void run() {
				chatScroll.fullScroll(View.FOCUS_DOWN);
			}
		});
		return line;
	}

	/** A photo line opens the photo, downloaded from the photo port, when tapped. */
	void addPhotoLine(String name, final String fileName) {
		TextView line = addLine(name+": [사진]");
		line.setTextColor(0xff3366cc);
		line.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ChatActivity.this, ChatPhotoActivity.class);
				intent.putExtra("filename", fileName);
				startActivity(intent);
			}
		});
	}

	/** The partner left or the connection was lost: the line says so and nothing more is sent. */
	void endChat(String text) {
		chatOver = true;
		addLine(text);
		chatInput.setEnabled(false);
		sendButton.setEnabled(false);
		photoButton.setEnabled(false);
	}

	public void sendMessage(String msg) {
		AppState.send(msg);
	}
}
