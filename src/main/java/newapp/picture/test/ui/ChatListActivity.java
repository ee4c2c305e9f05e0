/*
 * Shows the user list of one chat room and runs chat requests over a text protocol. Commands go
 * out through sendMessage to AppState, and replies come back to messageHandler, which onResume
 * registers. Each reply is split on ":::", and its first field picks the action: L and E add list
 * rows, other codes update or remove rows, queue incoming requests, or start ChatActivity.
 * Incoming requests wait in pendingRequests and appear one at a time through showNextRequest,
 * which shares requestShowing, currentRequestId and waitDialog with the handler. List rows also
 * serve as a lookup store: buildLabel and getChatTitle read row children back by position, so the
 * child order of the row layout must not change.
 */
package newapp.picture.test.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentanix.adlib.AdlibActivity;

import java.util.ArrayList;

import newapp.picture.test.R;
import newapp.picture.test.AppConfig;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.message.popup.MessagePopup;
import newapp.picture.test.data.AppState;

import org.apache.http.NameValuePair;

public class ChatListActivity extends AdlibActivity {
	
	Context context = this;
	String userName,userId,userGender,userAge,userInfo,targetName,currentRequestId;
	int userLevel;
	String roomName;
    boolean chatOpened;
    AlertDialog waitDialog;
    
    /**
     * pendingRequests is a first-in, first-out queue of requester ids that have not been shown
     * yet; rejectedIds holds the ids declined since the last onResume.
     */
    ArrayList<String> pendingRequests,rejectedIds;
    
    ArrayList<NameValuePair> params;
    
    /**
     * itemParams leaves a 1 px bottom margin between rows; buttonParams sizes the status button
     * that occupies child slot 5 of each row.
     */
    LinearLayout.LayoutParams matchParams,itemParams,buttonParams;
    
    UserSession account;
    LinearLayout chatList;
   
    /**
     * True while a request dialog is open, so only one request dialog exists at a time.
     */
    private boolean requestShowing = false;
    
	/**
	 * myLocation gets the configured coordinates in onCreate; partnerLocation is a single object
	 * that is overwritten on every distance calculation.
	 */
	Location myLocation = new Location("network");
	Location partnerLocation = new Location("network");
   
	boolean debugLog = false;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("채팅");
        // requestWindowFeature only takes effect when it is called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppHelper.setSecureWindow(this);
        setContentView(R.layout.activity_chat_list);
        
        userName = "";
        userId = "none";
        userGender = "";
        userAge = "";
    	userLevel = 0;
    	userInfo = "";
    	targetName = "none";
    	currentRequestId = "0";
       
        Intent inc = this.getIntent();
        roomName = inc.getStringExtra("room");
                
        account = UserSession.getInstance(context);
		userId = account.getUserId();
		userName = account.getNickname();
		
		userGender = account.getGender();
		userAge = String.valueOf(account.getAge());
		userLevel = account.getLevel();
		// The format is id///gender///age///level. It is passed unchanged to ChatActivity and
		// MessagePopup.
		userInfo = userId+"///"+userGender+"///"+userAge+"///"+userLevel;
        
		params = new ArrayList<NameValuePair>();
		myLocation.setLatitude(AppConfig.latitude);
	    myLocation.setLongitude(AppConfig.longitude);
		
		matchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    	itemParams.setMargins(0, 0, 0, 1);
    	buttonParams = new LinearLayout.LayoutParams(dpToPx(40), dpToPx(36));
    	
    	chatList = (LinearLayout)findViewById(R.id.myLinear);
       
        if(debugLog) Log.i("SIMTALK_WAIT","onCreate");
        
        // Sent once per creation, whereas "l:::" is sent again on every resume.
        sendMessage("e:::");
        
        setAdlibKey("YOUR_ADLIB_KEY");     
		setAdsContainer(R.id.eventtext);
		
		// Created here so they exist before onResume clears rejectedIds and registers the handler
		// that fills them.
		pendingRequests = new ArrayList<String>();
		rejectedIds = new ArrayList<String>();
		
		initDialog();
	}
	
	/**
	 * Gives waitDialog an unshown, non-null dialog, so the isShowing and dismiss calls in
	 * showNextRequest and the X/AB branches work before any request has arrived.
	 */
	private void initDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		waitDialog = builder.create();
	}
	// Shows the next queued chat request, or refreshes the counter of the open one
	private void showNextRequest(){
		
		// Takes the head of the queue only when no dialog is open; otherwise the else branch just
		// refreshes the counter on the open dialog.
		if(!requestShowing && pendingRequests.size() > 0){
			requestShowing = true;
			currentRequestId = pendingRequests.get(0);
			pendingRequests.remove(0);
			
			// buildLabel concatenates three nulls when no row has this id, so a request from a
			// user who is not in the list is rejected at once, and the next queued request is
			// tried through recursion.
			if(buildLabel(currentRequestId).equals("nullnullnull")){
				sendMessage("rj:::"+currentRequestId);
				requestShowing = false;
				showNextRequest();
				return;
			}
			
			LinearLayout popupContent = (LinearLayout)View.inflate(ChatListActivity.this, R.layout.popup_alert, null);
			TextView tvTitle = (TextView)popupContent.findViewById(R.id.popup_title);
			TextView tvContent = (TextView)popupContent.findViewById(R.id.popup_content);
			TextView tvCnt = (TextView)popupContent.findViewById(R.id.cnt);

			tvTitle.setText("대화요청");		
			tvContent.setText(buildLabel(currentRequestId));

			try{
				// The counter includes the request on screen: with two more ids waiting it shows
				// 3, and with none it is hidden.
				if(pendingRequests.size() > 0){
					tvCnt.setVisibility(View.VISIBLE);
					tvCnt.setText(Integer.toString(pendingRequests.size()+1));
				} else {					
					tvCnt.setVisibility(View.GONE);
				}
			}catch(Exception e){}
		
			AlertDialog.Builder builder = new AlertDialog.Builder(ChatListActivity.this);
			builder.setView(popupContent);
			// Accepting does not advance the queue; the server's "A" reply is what opens
			// ChatActivity.
			builder.setPositiveButton("수락", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d, int w){
				sendMessage("ac:::"+currentRequestId);
				requestShowing = false;
			}});
			builder.setNegativeButton("거절" , new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d, int w){
				sendMessage("rj:::"+currentRequestId);
				// Recording the id makes a later QO from the same user get rejected automatically
				// until the next resume.
				rejectedIds.add(currentRequestId);
				requestShowing = false;
				showNextRequest();
			}});		
			// Not cancelable, so only the two buttons can close the dialog and reset
			// requestShowing.
			builder.setCancelable(false);
			waitDialog = builder.create();
			waitDialog.show();
			
			((View) popupContent.getParent()).setPadding(0,0,0,0);
		}else{
			// Reached when a dialog is already open (or the queue is empty), for example after a
			// new QO has been queued behind the visible request.
			if(waitDialog.isShowing()){
				try{
					TextView tv = (TextView)waitDialog.findViewById(R.id.cnt);
					if(pendingRequests.size() > 0){
						tv.setVisibility(View.VISIBLE);
						tv.setText(Integer.toString(pendingRequests.size()+1));
					} else {					
						tv.setVisibility(View.GONE);
					}
				}catch(Exception e){}
			}
		}
	}
	/**
	 * The result is truncated: 40 dp at density 2.75 gives 110.0, so 110 px.
	 */
	public int dpToPx(int dp)
	{
	    float density = getResources().getDisplayMetrics().density; 
	    return (int)(dp*density);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(debugLog) Log.i("SIMTALK_WAIT","onDestroy");
	}
	@Override
	protected void onPause(){
		super.onPause();
		if(debugLog) Log.i("SIMTALK_WAIT","onPause");
		// Leaving for anything other than a chat sends "x:::" and closes the list; the "A" branch
		// sets chatOpened first, so starting ChatActivity keeps this activity alive.
		if(chatOpened == false){
			sendMessage("x:::");
			this.finish();
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// The handler is re-registered on each resume and the list is rebuilt from empty, because
		// "l:::" requests the rows again.
		AppState.setHandler(messageHandler);
		chatOpened = false;
		rejectedIds.clear();
		chatList.removeAllViews();
		TextView localName = (TextView)findViewById(R.id.localroom);
		localName.setText(roomName+"방");
		if(debugLog) Log.i("SIMTALK_WAIT","onResume");
		sendMessage("l:::");
	}
	
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{		
			if (msg.what == 0)
			{
				String message = (String) msg.obj;
				if(debugLog) Log.i("SIMTALK_WAIT",message);
				
				// pair[1] is normally a numeric user id; on L/E lines pair[2] is the ///-separated
				// profile and pair[3] a row status.
				final String[] pair = message.split(":::");
				
				if (pair[0].equals("L") || pair[0].equals("E"))
				{
					final String partnerId = pair[1];
					// Index 0 fills the level text, 1 picks the avatar, 1 and 2 form the bracketed
					// label, 3 and 4 are parsed as coordinates, and 8 and 9 feed the label and
					// stored string.
					String[] partnerInfos = pair[2].split("///");
					String distanceStr = distanceText(partnerInfos);
					final LinearLayout chatItem = (LinearLayout)View.inflate(ChatListActivity.this, R.layout.item_chat_list, null);
					
					
					// The row's view id is the numeric partner id; X, F, AB, CL, buildLabel and
					// getChatTitle find rows by it. A non-numeric id throws NumberFormatException.
					chatItem.setId(Integer.parseInt(partnerId));
					
					ImageView ivGender = (ImageView)chatItem.getChildAt(1);
					final LinearLayout gridLevelName = (LinearLayout)chatItem.getChildAt(2);
					TextView tvGrid = (TextView)gridLevelName.getChildAt(0);
					
					String storeStr = "";
					// When index 9 is missing, the catch writes the label without it and puts
					// index 0 in its place in storeStr.
					try{
						tvGrid.setText(partnerInfos[9]+" ("+partnerInfos[1]+partnerInfos[2]+"세)");
						storeStr = partnerInfos[8]+"///"+partnerInfos[9]+"///"+partnerInfos[1]+"///"+partnerInfos[2]+"///"+distanceStr;
					}catch(Exception e){
						tvGrid.setText("("+partnerInfos[1]+partnerInfos[2]+"세)");
						storeStr = partnerInfos[8]+"///"+partnerInfos[0]+"///"+partnerInfos[1]+"///"+partnerInfos[2]+"///"+distanceStr;
					}
					// Child 0 keeps storeStr, which getChatTitle later reads back as the
					// "targetInfo" extra.
					try{
						((TextView)chatItem.getChildAt(0)).setText(storeStr);
					}catch(Exception e){}
					
					if(partnerInfos[1].equals("남")){
						ivGender.setImageResource(R.drawable.avatar_m_s);
						tvGrid.setTextColor(0xff6699ff);
					} else if(partnerInfos[1].equals("여")){
						ivGender.setImageResource(R.drawable.avatar_f_s);
						tvGrid.setTextColor(0xffff66ff);
					}
					
					final TextView tvLevel = (TextView)gridLevelName.getChildAt(1);
					tvLevel.setText(partnerInfos[0]);
	
					TextView tvDistance = (TextView)chatItem.getChildAt(3);			
					tvDistance.setText(distanceStr+"km");
					
					final Button chatStart = (Button)chatItem.getChildAt(4);
					// The button on child 4 opens MessagePopup with the bracketed distance label
					// and storeStr.
					bindChatClick(chatStart, "["+distanceStr+"km]"+tvGrid.getText()+tvLevel.getText(), storeStr);
					
					// Removes the placeholder in slot 5. Because addView appends, the status
					// button added below becomes child 5 again, which F and AB rely on when they
					// call removeViewAt(5).
					chatItem.removeViewAt(5);
						
					// E rows and the "free" status get a request button, "me" marks the user's own
					// row, and "join" shows an in-progress button.
					if(pair[0].equals("E")){
						Button left = createChatButton(pair[1]);
						chatItem.addView(left, buttonParams);
					} else if(pair[3].equals("free")){
						Button left = createChatButton(pair[1]);
						chatItem.addView(left, buttonParams);						
					} else if(pair[3].equals("me")){
						Button middle = (Button)View.inflate(ChatListActivity.this, R.layout.item_ing_btn, null);
						middle.setText("나");
						chatItem.addView(middle, buttonParams);
						try{
							// Kept so that it can be passed as the "name" extra when an "A" reply
							// starts ChatActivity.
							targetName = "["+tvDistance.getText()+"]"+partnerInfos[9]+" ("+partnerInfos[1]+partnerInfos[2]+"세) ";
						}catch(Exception e){
							targetName = "["+tvDistance.getText()+"] ("+partnerInfos[1]+partnerInfos[2]+"세) ";
						}
					} else if(pair[3].equals("join")){
						Button right = (Button)View.inflate(ChatListActivity.this, R.layout.item_ing_btn, null);
						chatItem.addView(right, buttonParams);
					}
					chatList.addView(chatItem, itemParams);
				} 
				else if(pair[0].equals("X") || pair[0].equals("F") || pair[0].equals("JO") || pair[0].equals("CL") || pair[0].equals("A") || pair[0].equals("Q") || pair[0].equals("AB") || pair[0].equals("QO")){
					// Removes the row. If its request dialog is on screen, that dialog is
					// dismissed and the queue advances; if the id is only queued, it is dropped
					// and the counter on the open dialog is refreshed.
					if(pair[0].equals("X")){						
						int id = Integer.parseInt(pair[1]);
						View remove = chatList.findViewById(id);
						chatList.removeView(remove);
						try{
							if(currentRequestId.equals(pair[1])){
								waitDialog.dismiss();
								requestShowing = false;
								showNextRequest();
							}
							if(pendingRequests.contains(pair[1])){
								pendingRequests.remove(pair[1]);
							} else {
								return;
							}
							if(!waitDialog.isShowing()){
								return;
							}
							TextView tv = (TextView)waitDialog.findViewById(R.id.cnt);							
							if(pendingRequests.size() > 0){
								tv.setVisibility(View.VISIBLE);
								tv.setText(Integer.toString(pendingRequests.size()+1));
							} else {					
								tv.setVisibility(View.GONE);
							}
						}catch(Exception e){}
					} else if(pair[0].equals("F")){
						// Turns the row's status slot back into a request button.
						int listViewId = Integer.parseInt(pair[1]);
						LinearLayout selectItem = (LinearLayout)chatList.findViewById(listViewId);
						if(selectItem != null){
							selectItem.removeViewAt(5);
							Button left = createChatButton(pair[1]);
							selectItem.addView(left, buttonParams);
						}
					} else if(pair[0].equals("A")){
						// Set before startActivity so that the following onPause does not send
						// "x:::" and finish.
						chatOpened = true;
						Intent intent = new Intent(ChatListActivity.this, ChatActivity.class);
						intent.putExtra("local", roomName);
						intent.putExtra("name", targetName);
						intent.putExtra("partyName", buildLabel(pair[1]));
						intent.putExtra("userInfo", userInfo);
						// Child 0 of the row, or null when the row no longer exists.
						intent.putExtra("targetInfo", getChatTitle(pair[1]));					
						startActivity(intent);
					}else if(pair[0].equals("AB")){	
						// Handled like X, except that the row stays and its status slot shows the
						// in-progress button.
						LinearLayout chatItem = (LinearLayout)chatList.findViewById(Integer.parseInt(pair[1]));
						if(chatItem != null){
							Button middle = (Button)View.inflate(ChatListActivity.this, R.layout.item_ing_btn, null);
							chatItem.removeViewAt(5);
							chatItem.addView(middle, buttonParams);
						}
						try{
							if(currentRequestId.equals(pair[1])){
								waitDialog.dismiss();
								requestShowing = false;
								showNextRequest();
							}
							if(pendingRequests.contains(pair[1])){
								pendingRequests.remove(pair[1]);
							} else {
								return;
							}
							if(!waitDialog.isShowing()){
								return;
							}
							TextView tv = (TextView)waitDialog.findViewById(R.id.cnt);							
							if(pendingRequests.size() > 0){
								tv.setVisibility(View.VISIBLE);
								tv.setText(Integer.toString(pendingRequests.size()+1));
							} else {					
								tv.setVisibility(View.GONE);
							}
						}catch(Exception e){}
					} else if(pair[0].equals("Q")){
						Toast.makeText(ChatListActivity.this, buildLabel(pair[1])+" 에게 대화요청 했습니다. 상대방 수락시 대화 시작.", Toast.LENGTH_SHORT).show();
					}else if(pair[0].equals("QO")){
						// An id that was rejected this session or is already queued is rejected
						// again; any other id is queued and shown at once if no dialog is open.
						if(rejectedIds.contains(pair[1]) || pendingRequests.contains(pair[1])){
							ChatListActivity.this.sendMessage("rj:::"+pair[1]);
						}else{
							pendingRequests.add(pair[1]);
							showNextRequest();
						}
					} else if(pair[0].equals("JO")){
						Toast.makeText(ChatListActivity.this, "▶▶▶"+buildLabel(pair[1])+" 이(가) 대화를 거절했습니다.", Toast.LENGTH_SHORT).show();
					} else if(pair[0].equals("CL")){
						Toast.makeText(ChatListActivity.this, "연결이 끊어진 사용자입니다.", Toast.LENGTH_SHORT).show();
						// The row is removed without touching the request queue.
						int listViewId = Integer.parseInt(pair[1]);
						View remove = chatList.findViewById(listViewId);
						chatList.removeView(remove);
					}
				}	
			}
			else if (msg.what == 9)
			{
				if(debugLog) Log.i("SIMTALK_WAIT","disconnect");
				Toast.makeText(ChatListActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == 2)
			{
				final String[] pair = msg.obj.toString().split(":::");
				if(pair[0].equals("MSG")){
					Toast.makeText(ChatListActivity.this, pair[1], Toast.LENGTH_SHORT).show();
				}	
			}
		}		
		
		// Each press opens a confirmation dialog whose positive button sends "rq:::id:::▶"; the
		// server answers with Q, JO or A.
		Button createChatButton(final String targetId){
			Button left = (Button)View.inflate(ChatListActivity.this, R.layout.item_wait_btn, null);
			left.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					LinearLayout popupContent = (LinearLayout)View.inflate(ChatListActivity.this, R.layout.popup_alert, null);
					TextView tvTitle = (TextView)popupContent.findViewById(R.id.popup_title);
					TextView tvContent = (TextView)popupContent.findViewById(R.id.popup_content);

					tvTitle.setText("대화요청");		
					tvContent.setText(buildLabel(targetId));

					AlertDialog.Builder builder = new AlertDialog.Builder(ChatListActivity.this);
					builder.setView(popupContent);
					builder.setPositiveButton("전송", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d, int w){
						ChatListActivity.this.sendMessage("rq:::"+targetId+":::"+"▶");
						
					}});
					builder.setNegativeButton("취소" , new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d, int w){
						
					}});		
					builder.create();
					builder.show();
					
					((View) popupContent.getParent()).setPadding(0,0,0,0);	
				}
			});
			return left;
		}
		// Distance in km to the partner, "???" when a location is unknown, "!!!" when unparsable
		String distanceText(String[] pair){
			String distanceStr = "???";
			// A partner latitude of "-1.0" or a configured latitude of -1.0 means the location is
			// unknown, and the method returns before parsing anything.
			if(pair[3].equals("-1.0") || AppConfig.latitude == -1.0){
		    	return distanceStr;
			}
			double latitude,longitude;
			try{
				latitude = Double.parseDouble(pair[3]);
				longitude = Double.parseDouble(pair[4]);
				partnerLocation.setLatitude(latitude);
				partnerLocation.setLongitude(longitude);
				// Metres are converted to km and then rounded half up: 1499 m gives 1.499 and so
				// 1, and 1500 m gives 2.
				float distance = myLocation.distanceTo(partnerLocation)/1000;
		    	int distanceInt = Math.round(distance);
	
		    	distanceStr = ""+distanceInt;				    	
			}catch(NumberFormatException e){
				e.printStackTrace();
				distanceStr = "!!!";
			}
	    	    	    	
			return distanceStr;
		}
		void bindChatClick(final Button chatStart, final String grid, final String cash) {
			chatStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MessagePopup.showSendDialog(context, grid, "Chat", userName, userInfo, cash);
				}
			});
		}
		// Returns the stored string from child 0 of the row with this id, or null when no such row
		// exists.
		public String getChatTitle(String targets){
			int listViewId = Integer.parseInt(targets);
			LinearLayout selectItem = (LinearLayout)chatList.findViewById(listViewId);
			if(selectItem != null){
				TextView tv = (TextView)selectItem.getChildAt(0);
				return (String)tv.getText();
			} else {
				return null;
			}
		}
	};
	
	/**
	 * Builds "[distance]" + label + level from the row with this id. Example: "[12km]" followed by
	 * the label and the level, since the distance text already ends in "km". When no row exists,
	 * the three nulls concatenate to "nullnullnull", which showNextRequest checks for.
	 */
	String buildLabel(String id){
		LinearLayout selectItem = (LinearLayout)chatList.findViewById(Integer.parseInt(id));
		String storeStr = null;
		String partnerGrid = null;
		String partnerLevel = null;
		if(selectItem != null){
			LinearLayout labels = (LinearLayout)selectItem.getChildAt(2);				
			partnerGrid = (String)((TextView)(labels.getChildAt(0))).getText();
			partnerLevel = (String)((TextView)(labels.getChildAt(1))).getText();
			String partnerDis = ((TextView)selectItem.getChildAt(3)).getText()+"";
			storeStr = "["+partnerDis+"]";
		}
		return storeStr+partnerGrid+partnerLevel;
	}
	/**
	 * Empty strings are dropped; every other command goes to AppState.send.
	 */
	public void sendMessage(String msg)
	{
		if (msg.length() > 0)
		{
			if(debugLog) Log.i("SIMTALK_WAIT",msg);
			AppState.send(msg);
		}
	}
}
