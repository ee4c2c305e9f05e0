/*
 * Lets the user pick a region and then a chat channel, and asks the server to enter that channel.
 * Server replies arrive as text on the handler registered in onResume. They are split on ":::" and
 * handled by tag: a room list fills the channel spinner, a challenge is answered with a derived
 * key, and a welcome opens the chat list. Requests go out through ConnectSender threads, which
 * wait until AppState reports a server reply. Picking a region requests its rooms, and picking a
 * channel calls submitEnter at once.
 */
package newapp.picture.test.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import newapp.picture.test.AppConfig;
import newapp.picture.test.R;
import newapp.picture.test.data.AppState;
import newapp.picture.test.common.BaseActivity;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.common.util.TokenUtils;
import newapp.picture.test.common.view.NewSpinner;

public class ChatEnterActivity extends BaseActivity {

    Context context = this;
    UserSession settings;

    Spinner localSpinner;
    ArrayAdapter<CharSequence> localAdapter;
    ArrayAdapter<CharSequence> roomAdapter;
    /**
     * Channel spinner position minus one, so the placeholder first entry gives -1 and blocks
     * entry.
     */
    int roomIndex;
    /**
     * Server region code mapped from the region spinner position; -1 means the placeholder is
     * selected.
     */
    int localCode;
    String region;
    String gender;
    int age;
    String nickname;
    int appVersionCode;
    String enterTag = "SIMTALK_ENTER";
    String enterKeyPrefix = "simtalk.p01.Enter";
    /**
     * Stays "none" until onResume loads the stored user id.
     */
    String userId = "none";
    int selectedLocal;


    /* MESSAGE HANDLER */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {

        // what 0 carries tagged server text; what 9 carries a plain notice that is only shown as a
        // toast.
        @Override
        public void handleMessage(Message msg) {

            // 메시지 수신
            if (msg.what == 0) {


                // Each reply has a tag and at least one field; RL replies also carry a head count
                // in the third field.
                String[] vals = msg.obj.toString().split(":::");

                if (vals[0].equals("SD")) {

                    // The first ten characters of the challenge must be digits, and the rest must
                    // be at least ten characters long. Each digit is added to a running sum modulo
                    // 10, and that sum picks the next key character from the tail. For example,
                    // digits 1200000000 with tail ABCDEFGHIJ give sums 1, 3, 3, … and so the key
                    // BDDDDDDDDD.
                    String startKey = vals[1].substring(10);
                    String endKey = "";
                    int startNum = 0;
                    for (int i = 0; i <= 9; i++) {
                        String key = String.valueOf(vals[1].charAt(i));
                        startNum = (startNum + Integer.parseInt(key)) % 10;
                        endKey = endKey + startKey.charAt(startNum);
                    }
                    // The answer is the key prefix, the derived key and the user id, encoded by
                    // TokenUtils and sent through the static AppState.send rather than a
                    // ConnectSender.
                    AppState.send(TokenUtils.encode(enterKeyPrefix + endKey + userId));

                } else if (vals[0].equals("WELCOME")) {


                    // The welcome reply's second field names the room, which is handed to the chat
                    // list screen.
                    startActivity(new Intent(ChatEnterActivity.this, ChatListActivity.class)
                            .putExtra("room", vals[1])
                    );

                } else if (vals[0].equals("MSG")) {

                    Toast.makeText(ChatEnterActivity.this, vals[1], Toast.LENGTH_SHORT).show();
                } else if (vals[0].equals("MAX")) {

                    Toast.makeText(ChatEnterActivity.this, vals[1] + "방 정원이 다 찼습니다.", Toast.LENGTH_SHORT).show();

                } else if (vals[0].equals("RL")) {

                    // Entries take the form "name : count명"; the drop-down adapter reads the count
                    // back from this text to colour the row.
                    roomAdapter.add(vals[1] + " : " + vals[2] + "명");
                    roomAdapter.notifyDataSetChanged();

                }


            } else if (msg.what == 9) {

                Toast.makeText(ChatEnterActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

            }
        }

    };

    /**
     * Sends one message on its own thread, polling every 300 ms until AppState.serverReply is
     * non-empty, so nothing is sent before the server has answered once.
     */
    public class ConnectSender extends Thread {
        String message;
        ConnectSender(String msg) {
            message = msg;
        }
        public void run() {

            // 연결될때까지
            while (AppState.serverReply.equals("")) {
                try {
                    sleep(300L);
                } catch (Exception e) {  e.printStackTrace();    }
            }
            AppState as = new AppState();
            as.send(message);

        }
    }


    // 전송메소드
    private void submitEnter() {
        String toastStr;

        // 지역 체크
        if (localCode < 0) {
            return;
        }
        // 방 체크
        if (roomIndex < 0) {
            return;
        }

        // Codes 15 and 16 are single-gender regions: 15 rejects "여" and 16 rejects "남". Each case
        // shows a toast and sends no request.
        if (localCode == 15 && gender.equals("여")) {
            toastStr = "남자만 입장가능한 방입니다.";
        } else if (localCode == 16 && gender.equals("남")) {
            toastStr = "여자만 입장가능한 방입니다.";
        } else if (AppState.loginStatus.equals("ok")) {

            // The profile and the room choice follow the "n:::" tag, joined by "///" in a fixed
            // positional order. User id, region, gender, age and nickname are the values loaded in
            // onResume.
            String msg = "n:::" + nickname + "///"
                    + gender + "///"
                    + age + "///"
                    + AppConfig.CLIENT_TYPE + "///"
                    + AppConfig.CLIENT_VERSION + "///"
                    + localCode + "///"
                    + roomIndex + "///"
                    + appVersionCode + "///"
                    + userId + "///"
                    + region + "///"
                    + AppState.deviceId + "///"
                    + MainActivity.registrationId;

            ConnectSender cs = new ConnectSender(msg);
            cs.start();

            // The manager is marked ready as soon as the sender thread starts, before the message
            // has actually gone out.
            MainActivity.appManager.setReady(true);
            return;

        } else if (AppState.loginStatus.equals("nok")) {
            toastStr = "로그인 되지 않았습니다.";
        } else if (AppState.loginStatus.equals("noe")) {
            toastStr = "일시적으로 이용이 제한되었습니다." +
                    "("+AppState.limitUntil+"까지)";

        } else {
            // Any other login status, including one not yet set, returns without a toast.
            return;
        }

        Toast.makeText(this,toastStr,Toast.LENGTH_SHORT).show();
    }


    /**
     * Reads the installed package's version code, which is sent with each entry request.
     */
    public int getVersionCode(Context context) {

        PackageInfo pInfo = null;

        try {

            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

        }

        return pInfo.versionCode;
    }


    /* onCreate() */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.setSecureWindow(this);
        setContentView(R.layout.activity_chat_enter);

        // 설정
        settings = UserSession.getInstance(context);
        appVersionCode = getVersionCode(context);

        localSpinner = (Spinner)findViewById(R.id.localspinner);
        localAdapter = ArrayAdapter.createFromResource(this,R.array.local,android.R.layout.simple_spinner_item);
        localAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        localSpinner.setAdapter(localAdapter);
        localSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                // Spinner positions map to non-sequential server codes, so this table must match
                // the order of the R.array.local entries. For example, position 3 sends 7 and
                // position 14 sends the male-only code 15. A position above 16 leaves the previous
                // code in place.
                switch (position) {
                    case 0: localCode= -1; break;
                    case 1: localCode= 0; break;
                    case 2: localCode= 1; break;
                    case 3: localCode= 7; break;
                    case 4: localCode= 2; break;
                    case 5: localCode= 8; break;
                    case 6: localCode= 3; break;
                    case 7: localCode= 4; break;
                    case 8: localCode= 9; break;
                    case 9: localCode= 5; break;
                    case 10: localCode= 10; break;
                    case 11: localCode= 11; break;
                    case 12: localCode= 12; break;
                    case 13: localCode= 6; break;
                    case 14: localCode= 15; break;
                    case 15: localCode= 16; break;
                    case 16: localCode= 14; break;
                }

                // 저장
                settings.setLocalIndex(position);

                // 방 재조회
                if (localCode >= 0) {
                    // The list is reset to the placeholder before the request, so the RL replies
                    // for the new region are appended to an empty list.
                    roomAdapter.clear();
                    roomAdapter.add("채널");
                    new ConnectSender("rl:::" + localCode).start();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        final NewSpinner roomsSpinner = (NewSpinner)findViewById(R.id.roomspinner);
        roomAdapter = new RoomSpinnerAdapter(this,android.R.layout.simple_spinner_item);
        roomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        roomAdapter.add("채널");
        roomsSpinner.setAdapter(roomAdapter);
        roomsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                // Position 0 is the "채널" placeholder and gives -1, so submitEnter does nothing;
                // choosing any real channel submits at once.
                roomIndex = position -1;

                submitEnter();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resets the stored room number to 0 each time the screen comes back to the front.
        settings.setRoomIndex(0);                       // 기본 방번호

        // Registering here makes this screen the receiver of server replies while it is in front.
        AppState.setHandler(messageHandler);   // 등록

        userId = settings.getUserId();
        region = settings.getRegion();
        gender = settings.getGender();
        age = settings.getAge();
        nickname = settings.getNickname();
        selectedLocal = settings.getLocalIndex();


        // Restoring the saved position lets the region listener reload that region's rooms when
        // the selection changes.
        localSpinner.setSelection(selectedLocal);

    }

    /* ROOM SPINNER 설정 */
    private class RoomSpinnerAdapter extends ArrayAdapter<CharSequence> {

        LayoutInflater inflater;

        public RoomSpinnerAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);

            inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is supplied.
            if(convertView == null) {


                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }

            // The count defaults to "0", so rows whose text does not end in a count are drawn
            // black.
            String people = "0";
            try {
                String roomAndPeople = roomAdapter.getItem(position).toString();
                // Takes the two characters before the trailing 명 and trims them. "Room : 5명" gives
                // "5" and "Room : 12명" gives "12". The placeholder "채널" is too short, so the
                // substring call throws and the count stays "0".
                people = roomAndPeople.substring(roomAndPeople.length()-3,roomAndPeople.length()-1).trim();
            } catch (Exception e) {

            }

            TextView textView = (TextView)convertView.findViewById(android.R.id.text1);
            textView.setText(roomAdapter.getItem(position).toString());

            // Rooms with at least one person are drawn in #E83169, and empty rooms in black.
            textView.setTextColor(Color.parseColor(Integer.parseInt(people) > 0 ? "#E83169" : "#000000"));

            return convertView;
        }

    }

}
