/*
 * Shows nearby users for one of four categories, paging rows from a server into a list. initViews
 * wires four category buttons, a header text and a footer button, and each of them ends in
 * loadList. loadList starts an AroundListTask over the adapter's own item list. The task fills
 * that list and calls loadListener, which refreshes the adapter, advances offset and decides
 * whether the header message and footer button show. The chosen category is saved to UserSession,
 * so it is restored on the next visit.
 */
package newapp.picture.test.around;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import newapp.picture.test.AppConfig;
import newapp.picture.test.R;
import newapp.picture.test.common.BaseActivity;
import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.around.adapter.AroundAdapter;
import newapp.picture.test.around.task.AroundListTask;

public class AroundActivity extends BaseActivity {
	private Context context = this;
	private UserSession userStore = UserSession.getInstance(context);
	
	// views for list
	private TextView headerText;
	private Button footerButton;
	private ListView listView;
	private AroundAdapter adapter;
	
	private String category = "";
	private HashMap<String, Button> categoryButtons;
	
	/**
	 * Client-side page size: a page shorter than this hides the footer button, so no further page
	 * is offered.
	 */
	private int pageSize = 100;
	/**
	 * Rows already loaded for the current category, sent as the start of the next request; 0 means
	 * the next result replaces the list.
	 */
	private int offset = 0;
	/**
	 * Latest task started, kept so a category switch can cancel it.
	 */
	private AroundListTask listTask;
	
	private void initViews() {
		category = userStore.getAroundCategory();
		
		categoryButtons = new HashMap<String, Button>();
		categoryButtons.put("nearF", (Button)findViewById(R.id.category_near_f));
		categoryButtons.put("nearM", (Button)findViewById(R.id.category_near_m));
		categoryButtons.put("recentF", (Button)findViewById(R.id.category_recent_f));
		categoryButtons.put("recentM", (Button)findViewById(R.id.category_recent_m));
		for (final Map.Entry<String, Button> entry: categoryButtons.entrySet()) {
			final String key = entry.getKey();
			Button button = entry.getValue();
			
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					category = key;
					updateCategoryButtons();
					// A category switch restarts paging. With offset 0 the task clears the shared
					// list before adding rows. A page of the old category still loading is cancelled
					// so it adds no rows and does not move offset.
					if (listTask != null) listTask.cancel(true);
					offset = 0;
					loadList();
				}
			});
			
		}
		
		// The header is both a status line and a retry control: clicking it reloads from the
		// current offset.
		View headerView = View.inflate(this, R.layout.list_header, null);
		headerText = (TextView)headerView.findViewById(R.id.header_tv);
		headerText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadList();
			}
		});
		
		View footerView = View.inflate(this, R.layout.list_footer,  null);
		footerButton = (Button)footerView.findViewById(R.id.footer_btn);
		footerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadList();
			}
		});
		
		listView = (ListView)findViewById(R.id.around_lv);
		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);
		
		// With null the adapter creates its own empty list, which is then handed to every task to
		// fill.
		adapter = new AroundAdapter(context, null);
		listView.setAdapter(adapter);
		
		offset = 0;
		updateCategoryButtons();
		loadList();
	}
	
	private void loadList() {
		// A coordinate of zero or below counts as no location fix: the list is emptied and the
		// header explains why, and no request is sent.
		if (AppConfig.latitude <= 0 || AppConfig.longitude <= 0) {
			headerText.setVisibility(View.VISIBLE);
			headerText.setText("\n단말기에서 위치정보를 받아오지 못하였습니다.\n\n단말기 설정에서 위치정보 사용을 허용하신 후에 이용하여 주십시오.\n");
			
			adapter.getItems().clear();
			adapter.notifyDataSetChanged();
			return;
		}
		
		// The adapter needs the category before new rows are drawn, since it shows last access
		// times only for the recent categories.
		adapter.setCategory(category);
		// The task gets the adapter's list itself and adds rows to it on the UI thread; the
		// callback's notifyDataSetChanged then redraws.
		listTask = new AroundListTask(context, 
				adapter.getItems(), category, offset, loadListener);
		listTask.execute(null, null, null);
	}
	
	ResultCallback<AroundListTask> loadListener = new ResultCallback<AroundListTask>() {
		public void onResult(AroundListTask result) {
			// isLoaded is false after a failed fetch or parse and after cancellation; then offset
			// stays unchanged and the header shows a retry prompt.
			if (result.isLoaded()) {
				adapter.notifyDataSetChanged();
				// Only a first page scrolls to the top; appended pages keep the current position.
				if (offset == 0) {
					listView.setSelection(0);
					listView.smoothScrollToPosition(0);
				}
				
				// Example: a first page of 100 rows gives offset 100 and keeps the footer; a
				// second page of 40 gives offset 140 and hides it.
				offset+= result.getLoadedCount();
				if (adapter.getCount() == 0) {
					headerText.setVisibility(View.VISIBLE);
					headerText.setText("목록이 존재하지 않습니다.");
				} else {
					headerText.setVisibility(View.GONE);
				}
				
				footerButton.setVisibility(View.VISIBLE);
				if (result.getLoadedCount() < pageSize) {
					footerButton.setVisibility(View.GONE);
				} else {
					footerButton.setVisibility(View.VISIBLE);
				}
			} else {
				headerText.setVisibility(View.VISIBLE);
				headerText.setText(Html.fromHtml(
					"<br/>접속자가 많아 서비스가 지연되고 있습니다<br/>잠시 후에 다시 시도하여 주십시오<br/>" +
					"<br/>" + 
					"<font color=\"red\">[다시 시도하기]</font><br/>"));
			}
		}
	};
	
	/**
	 * Saves the category first, then marks its button bold orange and resets the other buttons to
	 * normal grey.
	 */
	public void updateCategoryButtons() {
		userStore.saveAroundCategory(category);
		
		for (Map.Entry<String, Button> entry: categoryButtons.entrySet()) {
			String key = entry.getKey();
			Button button = entry.getValue();
			
			int style = Typeface.NORMAL;
			if (key.equals(category)) {
				button.setTextColor(Color.parseColor("#FF6600"));
				style = Typeface.BOLD;
			} else {
				button.setTextColor(Color.parseColor("#6E6E6E"));
			}
			
			button.setTypeface(null, style);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppHelper.setSecureWindow(this);
        setContentView(R.layout.activity_around);
        
        initViews();
	}
}
