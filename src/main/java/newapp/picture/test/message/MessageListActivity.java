/*
 * Shows the user's conversations read from the local SQLite table chatList, and refreshes them
 * every three seconds while the activity is in the foreground. onCreate builds the views in
 * initViews, which also opens the writable database and sets dataLoaded. onResume starts the
 * refreshHandler loop, which syncs through ChatListManager and calls refreshList, and onPause
 * stops it. refreshList merges cursor rows into the adapter's MessageList in place, drops entries
 * the query no longer returns and toggles an empty-state header. The buttons delete all, mark all
 * read or switch to a friends-only query, each followed by a refresh, and tapping a row opens
 * MessageActivity with the partner packed into one string.
 */
package newapp.picture.test.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import newapp.picture.test.R;
import newapp.picture.test.data.ChatDatabaseHelper;
import newapp.picture.test.data.ChatListManager;
import newapp.picture.test.common.BaseActivity;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.message.adapter.MessageListAdapter;
import newapp.picture.test.message.model.MessageListItem;

public class MessageListActivity extends BaseActivity
{
    //----------------------------------------
    // 멤버 변수
    //----------------------------------------

    private Context context = this;         // 컨텍스트

    private LinearLayout titleLayout;       // 타이틀 레이아웃

    private Button deleteAllButton;         // 모두 삭제 버튼
    private Button confirmAllButton;        // 모두 읽음 버튼
    private Button friendToggleButton;      // 토글 버튼

    private ListView messageListView;       // 쪽지함 리스트

    private TextView headerView;            // 헤더 뷰

    private MessageListAdapter listAdapter; // 리스트 어댑터

    private ChatDatabaseHelper chatDatabaseHelper;
    private SQLiteDatabase database;

    /**
     * Field initializers run in declaration order, so context already holds this activity when
     * getInstance is called; this happens during construction, before onCreate.
     */
    private UserSession session = UserSession.getInstance(context);  // 세션
    /**
     * Set once in initViews from the launching intent's GCM extra; it shows the title layout and
     * makes the back key call finish() directly.
     */
    private boolean fromGcm;                // GCM에 의해 호출되었는가?
    /**
     * False until initViews has opened the database and created listAdapter; the refresh handler
     * skips both sync and refreshList while it is false, since refreshList needs both.
     */
    private boolean dataLoaded;             // 데이터가 로딩되었는가?
    /**
     * Starts false and is flipped by the toggle button; it picks the query refreshList runs and
     * the empty-state text it shows.
     */
    private boolean friendsOnly;            // 친구만 보기인가?

    //----------------------------------------
    // 쓰레드 핸들러
    //----------------------------------------

    /** 리스트를 일정시간마다 새로고침한다. */
    private Handler refreshHandler = new Handler()
    {
        // Each message does one refresh and then posts the next message with what 0 after 3000 ms,
        // so a single queued message keeps the loop alive; onPause removes what 0 to end it and
        // onResume sends a new one.
        @Override
        public void handleMessage (Message msg)
        {
            super.handleMessage(msg);

            if (dataLoaded)
            {
                ChatListManager manager = new ChatListManager(context, session.getUserId());
                // The sync runs before refreshList, so the list is read from chatList only after
                // syncChatList has returned.
                manager.syncChatList(session.getUserId());

                // 쪽지 읽음 처리가 되거나 삭제된 경우가 있으므로 새로고침한다
                refreshList();
            }

            // Reposted even while dataLoaded is false, so polling continues until loading has
            // finished.
            refreshHandler.sendEmptyMessageDelayed(0, 3000);
        }
    };

    //----------------------------------------
    // 내부 메소드
    //----------------------------------------

    /** 뷰를 초기화한다. */
    private void initViews ()
    {
        // GCM에서 타고 들어왔는가?
        if (getIntent().hasExtra("GCM"))
            fromGcm = true;

        // onCreate sets activity_message_list before initViews runs, so these ids resolve; a
        // missing id gives null and the listener setup below throws.
        titleLayout = (LinearLayout)findViewById(R.id.title_ll);

        deleteAllButton = (Button)findViewById(R.id.delete_all_btn);
        confirmAllButton = (Button)findViewById(R.id.confirm_all_btn);
        friendToggleButton = (Button)findViewById(R.id.friend_toggle_btn);

        messageListView = (ListView)findViewById(R.id.message_list_lv);

        // GCM에서 타고 들어오면 타이틀을 표시한다
        if (fromGcm)
            titleLayout.setVisibility(View.VISIBLE);

        //----------------------------------------
        // 모두 삭제 버튼
        //----------------------------------------

        deleteAllButton.setOnClickListener(new View.OnClickListener() {

            // Nothing is deleted when the button is pressed; the popup only runs deleteAllChats
            // from its positive button.
            @Override
            public void onClick (View v)
            {
                // 팝업창을 만든다
                View view = View.inflate(context, R.layout.popup_alert, null);
                TextView titleView = (TextView)view.findViewById(R.id.popup_title);
                TextView contentView = (TextView)view.findViewById(R.id.popup_content);

                titleView.setText("모두삭제");
                contentView.setText("모든 쪽지를 삭제하시겠습니까?" + "\n쪽지를 삭제하면 상대방에게도 삭제됩니다.");

                new AlertDialog.Builder(context)
                        .setView(view)
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick (DialogInterface dialog, int which)
                            {
                                // 삭제한다
                                ChatListManager manager = new ChatListManager(context, session.getUserId());
                                // deleteAllChats takes the user id while confirmAllChats below
                                // takes none; refreshList then rereads chatList, and
                                // retainTargetIds drops the items whose rows are gone.
                                manager.deleteAllChats(session.getUserId());
                                refreshList();
                            }

                        })
                        .setNegativeButton("취소", null).create()
                        .show();

                // 모서리를 둥글게 만들기 위해
                ((View)view.getParent()).setPadding(0, 0, 0, 0);
            }

        });

        //----------------------------------------
        // 모두 읽음 버튼
        //----------------------------------------

        confirmAllButton.setOnClickListener(new View.OnClickListener() {

            // Same popup pattern as delete-all; the list changes only if the user confirms.
            @Override
            public void onClick (View v)
            {
                // 팝업창을 만든다
                View view = View.inflate(context, R.layout.popup_alert, null);
                TextView titleView = (TextView)view.findViewById(R.id.popup_title);
                TextView contentView = (TextView)view.findViewById(R.id.popup_content);

                titleView.setText("모두읽음");
                contentView.setText("모든 쪽지를 읽음처리 하시겠습니까?");

                new AlertDialog.Builder(context)
                        .setView(view)
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick (DialogInterface dialog, int which)
                            {
                                ChatListManager manager = new ChatListManager(context, session.getUserId());

                                // 읽음 처리한다
                                manager.confirmAllChats();
                                // refreshList reuses existing items by targetid, so the new unread
                                // counts reach the rows while their fetched photo state stays.
                                refreshList();
                            }

                        })
                        .setNegativeButton("취소", null).create()
                        .show();

                // 모서리를 둥글게 만들기 위해
                ((View)view.getParent()).setPadding(0, 0, 0, 0);
            }

        });

        //----------------------------------------
        // 토글 버튼
        //----------------------------------------

        friendToggleButton.setOnClickListener(new View.OnClickListener() {

            // Only the query changes; switching to friends removes non-friend items through
            // retainTargetIds, and switching back adds them again as new items, whose photo info
            // is then fetched anew.
            @Override
            public void onClick (View v)
            {
                // 토글한다
                friendsOnly = !friendsOnly;

                // 색상을 설정한다
                if (friendsOnly == true)
                    friendToggleButton.setTextColor(Color.parseColor("#FF6600"));
                else
                    friendToggleButton.setTextColor(Color.parseColor("#6E6E6E"));

                refreshList();
            }

        });

        //----------------------------------------
        // 쪽지 리스트
        //----------------------------------------

        // 헤더 뷰를 추가한다
        View header = View.inflate(this, R.layout.list_header, null);
        headerView = (TextView)header.findViewById(R.id.header_tv);
        // The header is added before setAdapter, which older Android versions require; it is the
        // only place the empty-state text appears.
        messageListView.addHeaderView(header);

        // 어댑터를 설정한다
        listAdapter = new MessageListAdapter(context, null);
        // With null the adapter creates its own empty MessageList, which refreshList then fills
        // through getMessageList.
        messageListView.setAdapter(listAdapter);

        messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick (AdapterView<?> parent, View v, int position, long id)
            {
                try
                {
                    // position counts the header, and getItemAtPosition maps it through the
                    // wrapped adapter; a tap on the header yields null here, and the resulting
                    // NullPointerException is caught below, so nothing opens.
                    MessageListItem  item = (MessageListItem)messageListView.getItemAtPosition(position);
                    // Fields are joined with "///" in the order id, nickname, sex, age, distance;
                    // for id u1, nickname nick, sex F, age A and distance 1km the extra is
                    // u1///nick///F///A///1km.
                    String targetInfo = item.targetId + "///" + item.nickname + "///" + item.sex + "///" + AppHelper.calcAge(item.birthYear) + "///" + item.distance;

                    Intent intent = new Intent(context, MessageActivity.class);
                    intent.putExtra("targetInfo", targetInfo);
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        chatDatabaseHelper = new ChatDatabaseHelper(context);
        // The database stays open for the activity's lifetime and serves every refreshList;
        // onDestroy closes it through the helper.
        database = chatDatabaseHelper.getWritableDatabase();

        // Set last, once database and listAdapter exist, so the refresh handler cannot reach
        // refreshList before both are ready.
        dataLoaded = true;
    }

    /** 리스트를 새로고침한다. */
    private void refreshList ()
    {
        Cursor cursor;

        // The friends query keeps only chatList rows whose targetid appears in the friend table
        // with type 'friend'; both branches put conversations with unread messages first, then
        // newest regDate first.
        if (friendsOnly == true)
        {
            // 친구 대화목록을 가져온다
            cursor = database.rawQuery("select * from chatList where " +
                    "targetid in (select targetid from friend where type='friend') " +
                    "order by unConfirmCnt desc, regDate desc", null);
        }
        else
        {
            // 전체 대화목록을 가져온다
            cursor = database.query("chatList", null, null, null,
                    null, null, "unConfirmCnt desc, regDate desc");
        }

        ArrayList<String> targetIds = new ArrayList<String>();

        // 커서가 데이터를 가리키도록 한다
        int size = cursor.getCount();
        // With an empty result, size is 0 and the loop never runs, so the retain step below
        // empties the list.
        cursor.moveToFirst();

        for (int i = 0; i < size; i++)
        {
            // Both queries select every column; getColumnIndex returns -1 for a missing one and
            // reading that index throws, so chatList must have all eight columns.
            String targetid = cursor.getString(cursor.getColumnIndex("targetid"));
            String targetNickname = cursor.getString(cursor.getColumnIndex("targetNickname"));
            String targetSex = cursor.getString(cursor.getColumnIndex("targetSex"));
            int targetBirthYear = cursor.getInt(cursor.getColumnIndex("targetBirthYear"));
            String distance = cursor.getString(cursor.getColumnIndex("distance"));
            int unConfirmCnt = cursor.getInt(cursor.getColumnIndex("unConfirmCnt"));
            String msg = cursor.getString(cursor.getColumnIndex("msg"));
            String regDate = cursor.getString(cursor.getColumnIndex("regDate"));

            // Every id seen is collected; afterwards retainTargetIds drops list items whose targetId
            // is not among them.
            targetIds.add(targetid);
            // Existing items are updated in place by targetid, so photo state the adapter cached
            // on them (photoChecked, photoYn, photoConfirmYn, photoDate) survives each refresh.
            int pos = listAdapter.getMessageList().indexOfTargetId(targetid);
            MessageListItem item;
            if(pos != -1)
                item =listAdapter.getMessageList().get(pos);
            else
                item = new MessageListItem();

            // All eight fields are overwritten for reused and new items alike, so a changed
            // nickname, count or message shows after the next refresh.
            item.targetId = targetid;
            item.nickname = targetNickname;
            item.sex = targetSex;
            item.birthYear = targetBirthYear;
            item.distance = distance;
            item.unreadCount = unConfirmCnt;
            item.lastMessage = msg;
            item.date = regDate;

            // 데이터가 없으면 삽입한다
            if (pos == -1)
                listAdapter.getMessageList().add(item);

            // The loop is bounded by getCount rather than by moveToNext's return value, so each
            // row is read exactly once.
            cursor.moveToNext();
        }
        // The cursor is closed before the list is pruned and redrawn; nothing below reads it.
        cursor.close();

        // 대화 목록에 없는 쪽지는 삭제한다
        listAdapter.getMessageList().retainTargetIds(targetIds);

        // 리스트를 갱신한다
        listAdapter.notifyDataSetChanged();

        // 쪽지가 하나도 없으면 헤더를 보여준다
        if (listAdapter.getCount() == 0)
        {
            // The header text follows friendsOnly, so it matches the query that just returned no
            // rows.
            headerView.setVisibility(View.VISIBLE);
            if(friendsOnly == true)
                headerView.setText("아직 친구가 없습니다.\n\n친구로 등록한 사람의 쪽지는\n쪽지 전체 삭제시에 삭제되지 않습니다.");
            else
                headerView.setText("다른 사람과 주고 받은 쪽지가 없습니다.\n\n채팅, 토크, 주변 메뉴에서 쪽지를 보내면\n쪽지 친구가 생깁니다.");
        }
        else
        {
            // Hidden again as soon as at least one item exists, for example after a sync adds a
            // conversation.
            headerView.setVisibility(View.GONE);
        }
    }

    //----------------------------------------
    // 콜백 메소드
    //----------------------------------------

    /** 백키 */
    public void onBackPressed ()
    {
        // From a notification, back finishes this activity directly instead of using the inherited
        // onBackPressed.
        if (fromGcm)
        {
            finish();
        }
        else
        {
            super.onBackPressed();
        }
    }

    //----------------------------------------
    // 기본 메소드
    //----------------------------------------

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // requestWindowFeature has to run before setContentView, which is why the window setup
        // comes first.
        super.onCreate(savedInstanceState);

        // 타이틀바를 없앤다
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        AppHelper.setSecureWindow(this);

        // 레이아웃을 선언함
        setContentView(R.layout.activity_message_list);

        // 뷰를 초기화함
        initViews();
    }

    @Override
    protected void onResume ()
    {
        super.onResume();

        // Starts the refresh loop at once; the handler then reposts itself every 3000 ms.
        refreshHandler.sendEmptyMessage(0);

        //메시지알림 갯수를 0으로 세팅
        session.setNewMessageCount(0);
    }

    @Override
    protected void onPause ()
    {
        super.onPause();

        // Removing what 0 drops the pending repost, so no sync or refresh runs while the activity
        // is paused.
        refreshHandler.removeMessages(0);
    }

    @Override
    protected void onDestroy ()
    {
        // The refresh loop has already been stopped in onPause, which runs before onDestroy, so no
        // refresh reaches the closed database.
        super.onDestroy();

        // Closes the database opened in initViews.
        chatDatabaseHelper.close();
    }
}
