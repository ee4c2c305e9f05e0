/*
 * Shows a one-to-one chat with a single target user by polling the local SQLite chat table every
 * three seconds through a Handler and rebuilding a list of date separators and sent or received
 * text and photo rows. onResume starts the poll and sets the session's chat target, and onPause
 * stops both. Sending goes through ChatListManager, after which the poll is rescheduled at 500 ms
 * so the new row appears quickly. Photos come from the gallery or the camera, are loaded at
 * 360x360, rotated by their EXIF orientation, written to the cache dir as PNG and then sent. The
 * inner adapter maps the five row types to layouts and loads remote thumbnails.
 */
package newapp.picture.test.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import java.util.ArrayList;

import newapp.picture.test.AppConfig;
import newapp.picture.test.R;
import newapp.picture.test.data.AppInitializer;
import newapp.picture.test.data.AppState;
import newapp.picture.test.data.ChatDatabaseHelper;
import newapp.picture.test.data.ChatListManager;
import newapp.picture.test.common.PhotoActivity;
import newapp.picture.test.common.cache.BitmapCache;
import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.common.util.BitmapSaver;
import newapp.picture.test.common.util.FilePathUtil;
import newapp.picture.test.common.util.TimeFormatter;
import newapp.picture.test.profile.request.ProfilePhotoParams;
import newapp.picture.test.profile.task.PhotoCheckTask;

public class MessageActivity extends Activity {
	/**
	 * Request codes for startActivityForResult; onActivityResult routes both to handleImageResult,
	 * which tells a capture from a pick by captureFile rather than by this code.
	 */
	private final int REQUEST_GALLERY = 1;
	private final int REQUEST_CAMERA = 2;
	private Context context = this;
	private UserSession session = UserSession.getInstance(context);
	private ChatDatabaseHelper dbHelper;
	private SQLiteDatabase db;
	/**
	 * Set only when the camera is launched; while non-null it makes handleImageResult read this
	 * file instead of the intent data, and it is deleted and cleared when loading ends or the
	 * result is not OK.
	 */
	private File captureFile;

	/**
	 * ownerId and myUserId are both filled from session.getUserId() in onCreate; ownerId is what
	 * every ChatListManager here is built with.
	 */
	String ownerId = "";
	String myUserId = "";
	String myName = "";
	/**
	 * Filled from session.getGender() in onCreate and used as the gender field of rows this user
	 * sent.
	 */
	String myPhone = "";
	int myAge = 0;
	String myInfo = "";

	/**
	 * Parsed from the first "///" field of targetInfo, which is also kept whole and passed to
	 * ChatListManager as the receiver info.
	 */
	int targetId = 0;
	String targetName = "";
	String targetGender = "";
	String targetAge = "";
	String targetRegion = "";
	String targetInfo = "";

	// 나와 상대방이 이야기한 대화를 저장해 놓는 테이블
	ArrayList<ChatMessage> chatData;
	/**
	 * Shares the chatData list, so the handler edits the list and then calls notifyDataSetChanged.
	 */
	MessageAdapter chatAdapter;

	ListView chatListView;
	ImageButton ibnMore;
	Button btnReport;
	Button btnDelete;
	Button btnSend;
	EditText etInput;
	AlertDialog dialog;

	/**
	 * idx of the last row read by the most recent rebuild; it stays 0 until a rebuild reads a row,
	 * and a value of 0 selects the true flag of updateUnread.
	 */
	int lastIdx = 0;

	private DisplayImageOptions options;
	private ImageLoader imageLoader;

	/**
	 * lastDate is the date part behind the last separator row, dateRows counts separator rows so
	 * the list size can be compared with the cursor count, and pendingCnt counts own rows whose
	 * regDate starts with "0".
	 */
	String lastDate = "";
	int dateRows = 0;
	int pendingCnt = 0;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// 모든 메시지를 읽음으로 표시
				ChatListManager chatListManager = new ChatListManager(context, ownerId);
				chatListManager.markRead(myUserId);

				String stringQuery = "select * from chat where userid='" + targetId + "' or targetid='" + targetId + "' order by idx asc";
				Cursor cursor = db.rawQuery(stringQuery, null);
				int chatRowsBefore = chatData.size();
				int chatRowsAfter = cursor.getCount();

				// With nothing new, chatData holds one row per message plus one per separator. For
				// example, 5 messages over 2 days give 7 rows; a sixth message makes 6 + 2 = 8,
				// which is not 7, so the list is rebuilt. Pending rows force a rebuild on every
				// tick until none are left, so their sending label turns into a time.
				if (chatRowsBefore != chatRowsAfter + dateRows || pendingCnt != 0) {
					cursor.moveToFirst();

					// The list and both counters are recomputed from scratch, so they are reset
					// before the loop.
					chatData.clear();
					dateRows = 0;
					pendingCnt = 0;

					for (int i = 0; i < chatRowsAfter; i++) {

						lastIdx = cursor.getInt(cursor.getColumnIndex("idx"));
						String userId = cursor.getString(cursor.getColumnIndex("userid"));
						String message = cursor.getString(cursor.getColumnIndex("msg"));
						String msgType = cursor.getString(cursor.getColumnIndex("msgType"));
						String regDate = cursor.getString(cursor.getColumnIndex("regDate"));
						// Fallback date part, used when regDate is too short for substring(0, 10)
						// and the exception is swallowed.
						String tmpDate = "2013-12-01";
						try {
							tmpDate = regDate.substring(0, 10);
						} catch (Exception e) {
						}

						TimeFormatter tf = new TimeFormatter(regDate);

						// The first row always gets a separator; a later row gets one only when
						// its date part differs from the last separator's and regDate does not
						// start with "0", so pending rows never open a new day.
						if (i == 0 || (!lastDate.equals(tmpDate) && !regDate.substring(0, 1).equals("0"))) {
							String dateText = tf.formatKoreanDate();
							try {
								lastDate = regDate.substring(0, 10);
							} catch (Exception e) {
								lastDate = "2013-12-01";
							}
							chatData.add(new ChatMessage(0, "", "", dateText));
							dateRows += 1;
						}

						String timeText = tf.formatTime12h();

						// Row types follow ChatMessage: 1 or 3 for this user's text or photo, 2 or
						// 4 for the target's, and the gender field is filled from the matching
						// side.
						if (userId.equals(myUserId)) {
							// A regDate starting with "0" marks an own row that is still pending;
							// it is counted and shown with a sending label instead of a time.
							if (regDate.substring(0, 1).equals("0")) {
								pendingCnt += 1;
								timeText = "전송중..";
							}

							if (msgType.equals("photo")) {
								chatData.add(new ChatMessage(3, myPhone, message, timeText));
							} else {
								chatData.add(new ChatMessage(1, myPhone, message, timeText));
							}

						} else {
							if (msgType.equals("photo")) {
								chatData.add(new ChatMessage(4, targetGender, message, timeText));
							} else {
								chatData.add(new ChatMessage(2, targetGender, message, timeText));
							}
						}
						cursor.moveToNext();
					}

					chatAdapter.notifyDataSetChanged();

					// Scroll to latest message if there are new rows
					if (chatRowsBefore != chatRowsAfter + dateRows) {
						chatListView.setSelection(chatData.size() - 1);
					}

					ChatListManager cm = new ChatListManager(context, ownerId);
					// lastIdx is still 0 only when no rebuild has read a row, and that case passes
					// true to updateUnread.
					if (lastIdx == 0) {
						cm.updateUnread(targetId + "", true);
					} else {
						cm.updateUnread(targetId + "", false);
					}
				}
				// The cursor is closed on every tick, whether or not a rebuild happened.
				cursor.close();
				// 3초마다 다시 확인
				handler.sendEmptyMessageDelayed(0, 3000);
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the self-rescheduling poll while hidden and resets the session chat target to 0.
		handler.removeMessages(0);

		session.setChatTarget(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Polls at once on resume instead of waiting 3 seconds; the handler then keeps itself
		// going.
		handler.sendEmptyMessage(0);

		session.setChatTarget(targetId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate.
		dbHelper.close();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppHelper.setSecureWindow(this);

		setContentView(R.layout.activity_message);

		Intent intent = getIntent();
		targetInfo = intent.getStringExtra("targetInfo");

		// targetInfo is split on "///" into id, name, gender, age and region, so it needs at least
		// five fields or the reads below fail.
		String[] targetInfoArray = targetInfo.split("///");

		// Set my own info
		ownerId = session.getUserId();
		myUserId = session.getUserId();
		myName = session.getNickname();
		myPhone = session.getGender();
		myAge = session.getAge();
		// The sender info for ChatListManager uses the same "///" separator: id, nickname, gender
		// and age.
		myInfo = myUserId + "///" + myName + "///" + myPhone + "///" + myAge;

		// Create DB
		dbHelper = new ChatDatabaseHelper(context);
		db = dbHelper.getWritableDatabase();

		// Set target info
		targetId = Integer.parseInt(targetInfoArray[0]);
		targetName = targetInfoArray[1];
		targetGender = targetInfoArray[2];
		targetAge = targetInfoArray[3];
		targetRegion = targetInfoArray[4];

		TextView titleText = (TextView) findViewById(R.id.title);
		// Gender "M" (notes) or "남" (chat rows) shows 남; any other value shows 여.
		titleText.setText(targetGender.equals("M") || targetGender.equals("남") ? targetName + " 남" + targetAge + "세 " + targetRegion : targetName + " 여" + targetAge + "세 " + targetRegion);

		// Update friend label
		updateFriendLabel();

		// Report button
		btnReport = (Button) findViewById(R.id.report);
		btnReport.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showReportDialog();
			}
		});

		// Delete button
		btnDelete = (Button) findViewById(R.id.delete);
		btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {				
				LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.popup_alert, null);
				TextView title = (TextView) layout.findViewById(R.id.popup_title);
				TextView content = (TextView) layout.findViewById(R.id.popup_content);
				
				title.setText("삭제");
				content.setText("쪽지를 삭제하시겠습니까?" + '\n'
							  + "쪽지를 삭제하면 상대방에게도 삭제됩니다.");

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
				dialogBuilder.setView(layout);
				dialogBuilder.setNeutralButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming deletes the whole conversation with the target through
						// ChatListManager and then closes the screen.
						ChatListManager cm = new ChatListManager(context, ownerId);
						cm.deleteChat(myUserId, targetId + "");						
						handler.removeMessages(0);
						handler.sendEmptyMessageDelayed(0, 500);
						finish();
					}
				});

				// 취소 버튼 추가
				dialogBuilder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				dialogBuilder.create();
				dialogBuilder.show();
				
				((View) layout.getParent()).setPadding(0, 0, 0, 0);
			}
		});

		// Listview for chat box
		chatListView = (ListView) findViewById(R.id.chattingList);
		chatData = new ArrayList<ChatMessage>();
		chatAdapter = new MessageAdapter(this, chatData);
		chatListView.setAdapter(chatAdapter);

		// More button
		ibnMore = (ImageButton) findViewById(R.id.menu);
		ibnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View dialogView = View.inflate(context, R.layout.popup_message, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setView(dialogView);
				builder.create();
				// The shown dialog is kept in a field so that each menu item's listener can
				// dismiss it before acting.
				dialog = builder.show();
				((View)dialogView.getParent()).setPadding(0, 0, 0, 0);
				
				// Gallery
				LinearLayout gallery = (LinearLayout) dialogView.findViewById(R.id.pop_gallery);
				gallery.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Intent gallery = new Intent(Intent.ACTION_PICK);
						gallery.setType("image/*");
						startActivityForResult(gallery, REQUEST_GALLERY);
					}
				});
				
				// Camera
				LinearLayout camera = (LinearLayout) dialogView.findViewById(R.id.pop_camera);
				camera.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						
						// The capture goes to a fixed file under the app files dir, exposed
						// through the FileProvider authority package name plus ".provider"; each
						// capture reuses the same path.
						File captureDir = new File(getFilesDir(), "capture_image");
						if (!captureDir.exists()) captureDir.mkdirs();
						captureFile = new File(captureDir, "capturedImage.jpg");
						
						Uri uri;
						uri = FileProvider.getUriForFile(context, getPackageName() + ".provider", captureFile);
						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						startActivityForResult(cameraIntent, REQUEST_CAMERA);
					}
				});
				
				// Block or unblock
				LinearLayout black = (LinearLayout)dialogView.findViewById(R.id.pop_block);
				// The label and action are chosen from the block state at the moment the menu
				// opens; after a change, updateFriendLabel refreshes the header label.
				if(AppInitializer.isBlocked(Integer.toString(targetId))) {
					((TextView)black.getChildAt(1)).setText("차단해제");
					((TextView)black.getChildAt(2)).setText("이 회원을 차단 해제합니다.");
					black.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							String result = AppInitializer.unblock(context, Integer.toString(targetId));
							// A toast is shown only when the call returns a non-empty message.
							if(result.length() > 0) {
								Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
							}
							updateFriendLabel();
						}
					});
				} else {
					((TextView)black.getChildAt(1)).setText("차단하기");
					((TextView)black.getChildAt(2)).setText("이 회원을 차단합니다.\n어플 삭제시에 해제됩니다.");
					black.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							String result = AppInitializer.block(context, Integer.toString(targetId));
							if(result.length() > 0) {
								Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
							}
							updateFriendLabel();
						}
					});
				}
				
				// Report
				LinearLayout report = (LinearLayout)dialogView.findViewById(R.id.pop_report);
				report.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						showReportDialog();
					}
				});
				
				// Friend
				LinearLayout friend = (LinearLayout)dialogView.findViewById(R.id.pop_friend);
				// Same pattern as blocking: the current friend state picks remove or add, and the
				// header label is refreshed afterwards.
				if(AppInitializer.isFriend(Integer.toString(targetId))) {
					((TextView)friend.getChildAt(1)).setText("친구삭제");
					((TextView)friend.getChildAt(2)).setText("이 회원을 친구에서 삭제합니다.");
					friend.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							String result = AppInitializer.removeFriend(context, Integer.toString(targetId));
							if(result.length() > 0) {
								Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
							}
							updateFriendLabel();
						}
					});
				} else {
					((TextView)friend.getChildAt(1)).setText("친구등록");
					((TextView)friend.getChildAt(2)).setText("이 회원을 친구로 등록합니다.\n친구 쪽지는 삭제되지 않습니다.");
					friend.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							String result = AppInitializer.addFriend(context, Integer.toString(targetId));
							if(result.length() > 0) {
								Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
							}
							updateFriendLabel();
						}
					});
				}
			}
		});

		// EditText for input
		etInput = (EditText) findViewById(R.id.edit_text_out);
		etInput.setFocusableInTouchMode(true);
		etInput.requestFocus();
		etInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Key code 66 with action 0 is Enter pressed down, which triggers the send button;
				// returning false leaves the key event unconsumed.
				if (keyCode == 66 && event.getAction() == 0) {
					btnSend.performClick();
				}
				return false;
			}
		});

		// Button for send
		btnSend = (Button) findViewById(R.id.button_send);
		btnSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String toast = "";
				// Login status "ok" sends non-empty text of at most 500 characters; "noe" reports
				// the restriction with its end time, "nok" reports that the user is not logged in,
				// and any other status does nothing.
				if (AppState.loginStatus.equals("ok")) {
					if (!etInput.getText().toString().equals("")) {
						if (etInput.getText().toString().length() <= 500) {
							sendText(etInput.getText().toString());
							return;
						} else {
							toast = "쪽지는 500자 이내로 쓸 수 있습니다.";
						}
					} else {
						toast = "메세지를 입력해주세요.";
					}
				} else if (AppState.loginStatus.equals("noe")) {
					toast = "일시적으로 이용이 제한되었습니다.(" + AppState.limitUntil + "까지)";
				} else if (AppState.loginStatus.equals("nok")) {
					toast = "로그인 되지 않았습니다.";
				} else {
					return;
				}
				Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
			}
		});

		// photo open check
		PhotoCheckTask photoCheckTask = new PhotoCheckTask(context, Integer.toString(targetId), new ResultCallback<PhotoCheckTask>() {
			@Override
			public void onResult(PhotoCheckTask result) {
				if (result.isSucceeded()) {
					chatAdapter.setPhotoYn(result.getPhotoYn());
					chatAdapter.setPhotoConfirmYn(result.getPhotoConfirmYn());
					chatAdapter.setPhotoDate(result.getPhotoDate());
					chatAdapter.notifyDataSetChanged();
				}
			}
		});
		photoCheckTask.execute();

		// Image Loader 라이브러리 사용 옵션 설정 및 초기
		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			AppHelper.initImageLoader(context);
		}
		// Options for loading picked or captured files: exact scaling and no memory or disk
		// caching, so the reused capture path is decoded afresh each time.
		options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).resetViewBeforeLoading(false).delayBeforeLoading(0).cacheInMemory(false).cacheOnDisk(false).build();
		imageLoader.clearMemoryCache();
	}

	/**
	 * Update friend or block label according to chat target
	 */
	private void updateFriendLabel() {
		TextView friend = (TextView)findViewById(R.id.friend);
		// Friend takes priority over blocked; a target that is neither gets an empty label.
		String friendString = AppInitializer.isFriend(Integer.toString(targetId)) ? "♥친구" : (AppInitializer.isBlocked(Integer.toString(targetId)) ? "※차단" : "");
		friend.setText(friendString);
	}
	
	private void showReportDialog() {
		// 신고 레이아웃 설정
		View layout = View.inflate(context, R.layout.popup_alert, null);
		TextView title = (TextView) layout.findViewById(R.id.popup_title);
		TextView content = (TextView) layout.findViewById(R.id.popup_content);

		// 다이얼로그 내용 수정 및 스타일 지정
		title.setText("부적합 내용 신고");
		// The dialog body names the target and explains what a report submits before the user
		// confirms.
		content.setText("상대방:" + targetName + '\n' + '\n' + "신고를 하면 상대방과의 대화 내용 전체가 운영자에게 제출되어 7일간 보관되며 경찰청에서 요청 시 신고자료로 제출될 수 있습니다." + '\n' + '\n' + "허위 신고로 확인될 경우 처벌 대상이 될 수 있사오니 신중하여 주시기 바랍니다.");
		content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

		dialogBuilder.setView(layout);

		// 신고 버튼 추가
		dialogBuilder.setPositiveButton("신고하기", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ChatListManager cm = new ChatListManager(context, ownerId);
				cm.setSenderInfo(myInfo);
				cm.setReceiverInfo(targetInfo);
				// Reporting sends this user's info and the target's full info through
				// ChatListManager.
				cm.report();
			}
		});

		// 취소 버튼 추가
		dialogBuilder.setNegativeButton("취소하기", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// 다이어로그 보여 주기
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
		
		((View) layout.getParent()).setPadding(0, 0, 0, 0);
	}

	/**
	 * Clears the input, queues the text through ChatListManager with both users' info, and pulls
	 * the next poll forward to 500 ms so the new row shows without waiting the full 3 seconds.
	 */
	public void sendText(String text) {

		etInput.setText("");

		ChatListManager cm = new ChatListManager(context, ownerId);
		cm.setSenderInfo(myInfo);
		cm.setReceiverInfo(targetInfo);
		cm.addMessage("text", text);
		cm.sendText();
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 500);
	}

	/**
	 * Queues the photo path as a photo message and sends it; the poll is not rescheduled here, so
	 * the row appears on the next regular tick.
	 */
	public void sendPhoto(String photoPath) {
		ChatListManager cm = new ChatListManager(context, ownerId);
		cm.setSenderInfo(myInfo);
		cm.setReceiverInfo(targetInfo);
		cm.addMessage("photo", photoPath);
		cm.setImagePath(photoPath);
		cm.sendPhoto();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and captures end here; captureFile is cleared, so a later gallery pick is
		// not taken for the cancelled capture.
		if (resultCode != Activity.RESULT_OK) {
			captureFile = null;
			return;
		}

		switch (requestCode) {
			case REQUEST_GALLERY:
			case REQUEST_CAMERA:
				handleImageResult(data);
				break;
		}
	}
	
	/**
	 * A pending capture takes priority over the intent data; otherwise the gallery URI is resolved
	 * to a file path, and a null path stops here with an error toast.
	 */
	private void handleImageResult(Intent result) {
		String filePath = null;
		if (captureFile != null) {
			filePath = captureFile.getAbsolutePath();
		} else if (result.getData() != null) {				
			Uri uri = result.getData();
			filePath = FilePathUtil.getPath(context, uri);
		}
			
		if (filePath == null) {
			Toast.makeText(context, "이미지를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Decoding targets 360x360 with EXACTLY scaling, which keeps the image sent over the
		// network small.
		ImageSize imageSize = new ImageSize(360, 360);
		imageLoader.loadImage("file://" + filePath, imageSize, options, new SimpleImageLoadingListener() {
			ProgressDialog pd;
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				super.onLoadingStarted(imageUri, view);
				pd = new ProgressDialog(context);
				pd.setMessage("Loading..");
				pd.setCancelable(false);
				pd.show();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);

				// The cache file is named by the MD5 of the image URI, and any earlier file under
				// that name is removed so createNewFile starts empty.
				String fileName = new Md5FileNameGenerator().generate(imageUri);
				try {
					File dir = context.getCacheDir();
					File tmpFile = new File(dir, fileName);
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
					tmpFile.createNewFile();

					Bitmap bitmap = BitmapSaver.rotate(loadedImage, BitmapSaver.getExifOrientation(new File(Uri.parse(imageUri).getPath())));
					FileOutputStream fos = new FileOutputStream(tmpFile);
					bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
					fos.close();
					sendPhoto(tmpFile.getAbsolutePath());
				} catch (Exception e) {
					Toast.makeText(context, "이미지를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
				}
				
				// Any exception above skips sending with a notice; the capture file is still removed
				// and the dialog dismissed.
				if (captureFile != null) {
					captureFile.delete();
					captureFile = null;
				}

				pd.dismiss();
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
				// Failed or cancelled loads send nothing but clean up the capture file and close
				// the progress dialog, just like a completed load.
				if (captureFile != null) {
					captureFile.delete();
					captureFile = null;
				}

				pd.dismiss();
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				super.onLoadingCancelled(imageUri, view);
				if (captureFile != null) {
					captureFile.delete();
					captureFile = null;
				}

				pd.dismiss();
			}
		});
	}

	/**
	 * Declaring five view types, with the row type as the view type, makes the ListView recycle a
	 * convertView only into rows of the same type.
	 */
	class MessageAdapter extends BaseAdapter {
		LayoutInflater inflater;
		ArrayList<ChatMessage> messageData;
		private ImageLoader imageLoader = ImageLoader.getInstance();
		/**
		 * Remote thumbnails show the empty drawable while loading, when the URI is empty and on
		 * failure, and are cached in memory and on disk.
		 */
		private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty).showImageForEmptyUri(R.drawable.empty).showImageOnFail(R.drawable.empty).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).resetViewBeforeLoading(true).delayBeforeLoading(0).cacheInMemory(true).cacheOnDisk(true).build();

		public MessageAdapter(Context context, ArrayList<ChatMessage> data) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			messageData = data;

			BitmapCache.INSTANCE.put(BitmapFactory.decodeResource(context.getResources(), R.drawable.empty));

			imageLoader = ImageLoader.getInstance();
			if (!imageLoader.isInited()) {
				AppHelper.initImageLoader(context);
			}
		}
		
		/**
		 * photoYn, photoConfirmYn and photoDate keep their defaults until PhotoCheckTask succeeds
		 * and sets them.
		 */
		private String photoYn = "N";
		
		public void setPhotoYn(String photoYn) {
			this.photoYn = photoYn;
		}
		
		private String photoConfirmYn = "N";
		
		public void setPhotoConfirmYn(String photoConfirmYn) {
			this.photoConfirmYn = photoConfirmYn;
		}
		
		private String photoDate = "";
		
		public void setPhotoDate(String photoDate) {
			this.photoDate = photoDate;
		}
		

		public ChatMessage getMessage(int position) {
			return messageData.get(position);
		}

		@Override
		public int getCount() {
			return messageData.size();
		}

		@Override
		public Object getItem(int position) {
			return getMessage(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 5;
		}

		@Override
		public int getItemViewType(int position) {
			// The type is one of 0 to 4, which stays below the count of 5 that getViewTypeCount
			// returns.
			return messageData.get(position).type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int layoutRes = 0;
			int viewType = getItemViewType(position);

			ChatMessage message = getMessage(position);

			// A layout is chosen only when inflating; a recycled view already has the layout for
			// this type.
			if (convertView == null) {
				switch (viewType) {
					case 3:
						layoutRes = R.layout.item_message_send_photo;
						break;
					case 4:
						layoutRes = R.layout.item_message_receive_photo;
						break;
					case 1:
						layoutRes = R.layout.item_message_send;
						break;
					case 2:
						layoutRes = R.layout.item_message_receive;
						break;
					case 0:
						layoutRes = R.layout.item_message_date;
						break;
				}

				convertView = inflater.inflate(layoutRes, parent, false);
			}

			// Every row layout has reg_date_tv; separator rows carry their date text there, and
			// message rows carry a time or the sending label.
			TextView timeText = (TextView) convertView.findViewById(R.id.reg_date_tv);
			timeText.setText(message.regDate);

			// 상대방 메세지면
			if (viewType == 2 || viewType == 4) {
				ImageView ivProfile = (ImageView) convertView.findViewById(R.id.profile_photo_iv);
				TextView tvCheck = (TextView) convertView.findViewById(R.id.photo_check_tv);
				
				// "M" or "남" selects the male avatar; any other value gets the female one.
				ivProfile.setImageResource(message.gender.equals("M") || message.gender.equals("남") ? R.drawable.avatar_m_s : R.drawable.avatar_f_s);

				// photoYn "Y" with photoConfirmYn "Y" loads the real thumbnail. photoYn "Y"
				// without it shows tvCheck instead of the avatar. Otherwise only the gender avatar
				// is shown. Both flags are "N" until the check task succeeds.
				if(photoYn.equals("Y")) {
					if(photoConfirmYn.equals("Y")) {
						ProfilePhotoParams params = new ProfilePhotoParams();
						params.setPhotoData(Integer.toString(targetId), photoDate);
						final String photoUri = params.photoUri;
						
						// The list shows the thumbnail variant, while a click opens PhotoActivity
						// with the photo URI without the thumbnail suffix.
						imageLoader.displayImage(photoUri + "&type=thumbNail", ivProfile, options, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view, loadedImage);
								view.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// 이미지 자세히 보기
										Intent intent = new Intent(context, PhotoActivity.class);
										intent.putExtra("url", photoUri);
										context.startActivity(intent);
									}
								});									
							}
						});							
						
						ivProfile.setVisibility(View.VISIBLE);
						tvCheck.setVisibility(View.GONE);						
					} else {
						ivProfile.setVisibility(View.GONE);
						tvCheck.setVisibility(View.VISIBLE);
					}
				} else {
					ivProfile.setVisibility(View.VISIBLE);
					tvCheck.setVisibility(View.GONE);
				}
			}
			
			if (viewType == 1 || viewType == 2) {
				TextView msgTxtView = (TextView) convertView.findViewById(R.id.message_tv);
				msgTxtView.setText(message.message);
			}

			if (viewType == 3 || viewType == 4) {

				ImageView photoView = (ImageView) convertView.findViewById(R.id.photo_iv);

				// The photo URL is the server URL plus the Base64 of the stored path; the newlines
				// that DEFAULT encoding inserts are stripped so the URL stays on one line.
				final String url = AppConfig.serverUrl + Base64.encodeToString(message.message.getBytes(), Base64.DEFAULT).replace("\n", "");

				// Image Loader 로 다운로드
				imageLoader.displayImage(url + "&type=thumbNail", photoView, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						// The click listener is attached only after a successful load, so a failed
						// thumbnail does not open the viewer.
						view.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// 이미지 자세히 보기
								Intent intent = new Intent(context, PhotoActivity.class);
								intent.putExtra("url", url);
								context.startActivity(intent);
							}
						});
					}
				});
			}
			return convertView;
		}
	}

	class ChatMessage {
		// Type 0:날짜, 1:보낸 텍스트, 2:받는 텍스트, 3:보낸 사진, 4:받는 사진
		int type;
		String gender;
		String message;
		String regDate;

		ChatMessage(int type, String gender, String message, String regDate) {
			this.type = type;
			this.gender = gender;
			this.message = message;
			this.regDate = regDate;
		}
	}
}
