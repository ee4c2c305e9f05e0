/*
 * Shows a paged list of talk posts filtered by a category picked from five buttons, and keeps the
 * picked category in the user session. initViews wires the buttons, header and footer, then
 * loadTalks starts a ListTalkTask with the adapter's list and the paging values. talkListener
 * refreshes the list, moves offset to the adapter's last talk id and sets the header and footer
 * visibility. Picking a category or returning from a successful write resets offset to 0 so
 * loading starts over. Tapping the header or footer loads again from the current offset.
 */
package newapp.picture.test.talk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import newapp.picture.test.AppConfig;
import newapp.picture.test.R;
import newapp.picture.test.common.BaseActivity;
import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.talk.adapter.TalkAdapter;
import newapp.picture.test.talk.task.ListTalkTask;

public class TalkActivity extends BaseActivity {

    /**
     * Field initialisers run at construction, so this is the activity itself, used by listeners
     * and tasks.
     */
    private Context context = this;

    private UserSession userSession;

    /**
     * Replaced in initViews by the category saved in the session and compared against the
     * categoryButtons keys.
     */
    private String category = "";

    //상단 필터링 부분 버튼들.
    private HashMap<String, Button> categoryButtons;

    //리스트뷰와 헤더, footer.
    private TextView headerText;
    private Button footerButton;
    private ListView talkList;

    //한번에 얻어올 데이타 사이즈.
    private int pageSize = 100;

    //다음에 가져올 목록의 시작 위치.
    private int offset = 0;

    //리스트뷰용 Adapter
    private TalkAdapter adapter;


    //화면 초기화 후 글목록 가져오기
    private void initViews() {

        this.userSession = UserSession.getInstance(context);
        this.category = this.userSession.getTalkCategory();

        this.categoryButtons = new HashMap<>();
        this.categoryButtons.put("all", (Button) findViewById(R.id.category_all));
        this.categoryButtons.put("5km", (Button) findViewById(R.id.category_5km));
        this.categoryButtons.put("10km", (Button) findViewById(R.id.category_10km));
        this.categoryButtons.put("20km", (Button) findViewById(R.id.category_20km));
        this.categoryButtons.put("my", (Button) findViewById(R.id.category_my));
        for (final Map.Entry<String, Button> entry : this.categoryButtons.entrySet()) {
            // Copied into a final local so each listener keeps its own key.
            final String categoryKey = entry.getKey();
            entry.getValue().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    category = categoryKey;
                    updateCategoryButtons();
                    // Resetting offset before loading makes the new category start from its first
                    // page.
                    offset = 0;
                    loadTalks();
                }
            });
        }

        //글쓰기 버튼
        LinearLayout writeLayout = (LinearLayout) findViewById(R.id.write_ll);
        writeLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TalkWriteActivity.class);
                // Request code 0 is what onActivityResult checks to reload after a write.
                startActivityForResult(intent, 0);
            }
        });

        //헤더, 푸터 설정
        View hdView = View.inflate(this, R.layout.list_header, null);
        headerText = (TextView) hdView.findViewById(R.id.header_tv);
        // The header doubles as a retry control after a failed load or a missing location; it
        // reloads from the current offset.
        headerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadTalks();
            }
        });
        View ftView = View.inflate(this, R.layout.list_footer, null);
        footerButton = (Button) ftView.findViewById(R.id.footer_btn);
        // Loads the next page, starting from the offset the last successful load left.
        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadTalks();
            }
        });


        talkList = (ListView) findViewById(R.id.talk_lv);
        talkList.addHeaderView(hdView);
        talkList.addFooterView(ftView);

        //Adapter
        adapter = new TalkAdapter(context, null);
        talkList.setAdapter(adapter);

        // The default of 100 is replaced by AppConfig.pageSize before the first load.
        pageSize = AppConfig.pageSize;
        offset = 0;

        updateCategoryButtons();
        loadTalks();
    }

    private void loadTalks() {

        // Distance categories load only when both coordinates are above zero, while the other
        // categories load at once. With "10km" and a latitude of 0.0, the location notice is shown
        // and the list is emptied instead.
        if ((AppConfig.latitude > 0.0 && AppConfig.longitude > 0.0) || (!category.equals("5km") && !category.equals("10km") && !category.equals("20km"))) {

            // The task is handed the adapter's own list; talkListener never adds rows itself and
            // only notifies the adapter.
            new ListTalkTask(context, adapter.getTalks(), category, pageSize, offset, talkListener).execute(new Void[]{null, null, null});

        } else {
            headerText.setVisibility(View.VISIBLE);
            headerText.setText("\n단말기에서 위치정보를 받아오지 못하였습니다.\n\n단말기 설정에서 위치정보 사용을 허용하신 후에 이용하여 주십시오.\n");

            adapter.getTalks().clear();
            adapter.notifyDataSetChanged();
        }
    }

    public void updateCategoryButtons(){

        // Saving here persists every category change, including the one applied in initViews.
        this.userSession.setTalkCategory(this.category);

        for(Iterator iterator = this.categoryButtons.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            Button button = (Button)entry.getValue();
            boolean isSelected = false;
            if(key.equals(this.category)) {
                button.setTextColor(Color.parseColor("#E83169"));
                isSelected = true;
            } else {
                button.setTextColor(Color.parseColor("#333333"));
            }

            // A null family with a style gives the default typeface in bold or normal.
            Typeface font = null;
            button.setTypeface(font, isSelected ? Typeface.BOLD : Typeface.NORMAL);

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK, so only a completed write from request 0 reloads from the top.
        if(resultCode == -1 && requestCode == 0) {
            this.offset = 0;
            loadTalks();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.setSecureWindow(this);
        setContentView(R.layout.activity_talk);

        initViews();
    }

    ResultCallback<ListTalkTask> talkListener = new ResultCallback<ListTalkTask>() {
        @Override
        public void onResult(ListTalkTask task) {
            if(task.isLoaded()) {
                adapter.notifyDataSetChanged();
                // After a first page, the list jumps back to the top so a new category or fresh
                // reload starts scrolled up.
                if(offset == 0) {
                    talkList.setSelection(0);
                    talkList.smoothScrollToPosition(0);
                }

                // The next request starts from the adapter's last talk id rather than from a row
                // count.
                offset = adapter.getLastTalkId();
                if(adapter.getCount() == 0) {
                    headerText.setVisibility(View.VISIBLE);
                    headerText.setText("토크가 존재하지 않습니다.");
                } else {
                    headerText.setVisibility(View.GONE);
                }

                // A short page means no more data: with a pageSize of 100, a page of 40 hides the
                // footer, while a full 100 keeps it.
                if(task.getCount() < pageSize) {
                    footerButton.setVisibility(View.GONE);
                } else {
                    footerButton.setVisibility(View.VISIBLE);
                }
            } else {
                // On failure the current rows stay, and the header shows a retry notice whose tap
                // calls loadTalks again.
                headerText.setVisibility(View.VISIBLE);
                headerText.setText(Html.fromHtml("<br/>접속자가 많아 서비스가 지연되고 있습니다<br/>잠시 후에 다시 시도하여 주십시오<br/><br/><font color=\"red\">[다시 시도하기]</font><br/>"));
            }
        }
    };
}
