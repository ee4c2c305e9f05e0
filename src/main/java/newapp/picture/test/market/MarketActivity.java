/*
 * Shows a paged list of market posts filtered by a category key and lets the user open the write
 * screen. initViews wires the category buttons, the write button, a header text (empty or retry
 * message) and a footer button (load more), then starts the first load. Each loadPosts call hands
 * ListTask the adapter's market list, the current category, pageSize and loadedCount as the
 * offset. loadCallback then refreshes the list, stores adapter.getLastIdx() as the next offset,
 * and shows or hides the header and footer. Changing category resets loadedCount to 0 first, and
 * selectCategory highlights the active button and can persist the choice in UserSession.
 */
package newapp.picture.test.market;

import android.content.Context;
import android.content.Intent;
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
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.market.adapter.MarketAdapter;
import newapp.picture.test.market.task.ListTask;

public class MarketActivity extends BaseActivity {
	/**
	 * Alias for the activity, used inside anonymous listeners where this would mean the listener.
	 */
	private Context context = this;
	
	private UserSession userSession;	
	private MarketAdapter adapter;
	private ListView listView;
	private TextView emptyView;
	private Button footerButton;
	private Button allButton;
	private HashMap<String, Button> categoryButtons;
	
	/**
	 * Current filter key: "all" or a key of categoryButtons once initViews has run.
	 */
	private String category = "";
	private int pageSize = 100;
	/**
	 * Offset handed to ListTask; 0 means a fresh list, and after each successful load it becomes
	 * adapter.getLastIdx().
	 */
	private int loadedCount = 0;
	
	/**
	 * Called with the finished ListTask after each loadPosts request.
	 */
	ResultCallback<ListTask> loadCallback = new ResultCallback<ListTask>() {
		 @Override
         public void onResult(ListTask result) {
			 if (result.isLoaded()) {
				 adapter.notifyDataSetChanged();
				 // An offset still at 0 means this was a first page (new category or reload), so
				 // the list jumps back to the top.
				 if (loadedCount == 0) {
				     listView.setSelection(0);
				     listView.smoothScrollToPosition(0);
				 }
				 // The next loadPosts, from the footer or a retry, continues from this index.
				 loadedCount = adapter.getLastIdx();
				 
				 if (adapter.getCount() == 0) {
					 emptyView.setVisibility(View.VISIBLE);
   			         emptyView.setText("게시물이 존재하지 않습니다.");
				 }
				 else {
					 emptyView.setVisibility(View.GONE);
				 }
				 
				 // A short page means nothing more to fetch: with pageSize 100, 37 results hide
				 // the footer, while exactly 100 keep it visible.
				 if (result.getCount() < pageSize) {		        	
					footerButton.setVisibility(View.GONE);
				 }
				 else {
					 footerButton.setVisibility(View.VISIBLE);
				 }				 
	         }
	         else {
	        	 // On failure the header shows a retry message, and clicking it calls loadPosts
	        	 // again.
	        	 emptyView.setVisibility(View.VISIBLE);
	        	 emptyView.setText(Html.fromHtml("<br/>접속자가 많아 서비스가 지연되고 있습니다<br/>잠시 후에 다시 시도하여 주십시오<br/><br/><font color=\"red\">[다시 시도하기]</font><br/>"));
	         }
		 }
	 };
	 
	 private void initViews() {
		 userSession = UserSession.getInstance(context);
		 category = userSession.getCategory();
				 				 
		 // 카테고리 버튼
		 allButton = (Button)findViewById(R.id.category_all_btn);
		 allButton.setOnClickListener(new View.OnClickListener() {	
			 @Override
			 public void onClick(View view) {
		    	 // The offset is reset before loadPosts so the task starts from the beginning and
		    	 // the callback scrolls to the top.
		    	 category = "all";
                 loadedCount = 0;
                 loadPosts();                                     
                 selectCategory(category, true);
			 }
		})	;
		
		 categoryButtons = new HashMap<String, Button>();
		 categoryButtons.put("mobile", (Button)findViewById(R.id.category_mobile_btn));
         categoryButtons.put("computer", (Button)findViewById(R.id.category_computer_btn));
         categoryButtons.put("elecron", (Button)findViewById(R.id.category_electron_btn));
         categoryButtons.put("luxury", (Button)findViewById(R.id.category_luxury_btn));
         categoryButtons.put("fashion", (Button)findViewById(R.id.category_fashion_btn));
         categoryButtons.put("coupon", (Button)findViewById(R.id.category_coupon_btn));
         categoryButtons.put("pet", (Button)findViewById(R.id.category_pet_btn));
         categoryButtons.put("living", (Button)findViewById(R.id.category_living_btn));
         categoryButtons.put("beauty", (Button)findViewById(R.id.category_beauty_btn));
         categoryButtons.put("book", (Button)findViewById(R.id.category_book_btn));
         categoryButtons.put("game", (Button)findViewById(R.id.category_game_btn));
         categoryButtons.put("etc", (Button)findViewById(R.id.category_etc_btn));
         // Each listener captures its own final key, so every button sets only its own category.
         for (final Map.Entry<String, Button> entry : categoryButtons.entrySet()) {
        	 final String key = entry.getKey();
        	 entry.getValue().setOnClickListener(new View.OnClickListener() {	
        		 @Override
        		 public void onClick(View view) {
        			 category = key;
    		    	 loadedCount = 0;
                     loadPosts(); 
                                            
                     selectCategory(category, true);
        		 }        		 
        	});
         }        		 
         // A stored category that matches no button falls back to "all" before the first load.
         if (!category.equals("all") && !categoryButtons.containsKey(category)) 
      	    category = "all"; 	
         
         // 글쓰기 버튼
         Button wb = (Button)findViewById(R.id.write_btn);        
         wb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, MarketWriteActivity.class);
        	    // The current category lets the write screen preselect it; request code 0 is the
        	    // one onActivityResult handles.
        	    intent.putExtra("category", category);          
        	    startActivityForResult(intent, 0);
			}
        });
        
         // header 뷰
        View headerView = View.inflate(this, R.layout.list_header, null);
        emptyView = (TextView)headerView.findViewById(R.id.header_tv);
        emptyView.setOnClickListener(new View.OnClickListener() {
	    	@Override
	        public void onClick(View view) {	
	    	    // Retrying keeps loadedCount, so the same page is requested again.
	    	    loadPosts();
	        }	    	
		});
        
        // footer 뷰
        View footerView = View.inflate(this, R.layout.list_footer, null);
	    footerButton = (Button)footerView.findViewById(R.id.footer_btn);
	    footerButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	        public void onClick(View view) {	
	    	    // Loads the next page from the current offset.
	    	    loadPosts();
	        }	    	
		});
	    
	    // list 뷰
	    listView = (ListView)findViewById(R.id.marketListView);
	    // Header and footer are added before setAdapter, which older ListView versions require.
	    listView.addHeaderView(headerView);
	    listView.addFooterView(footerView);
	    
	    // The callback only calls notifyDataSetChanged, so rows come from the list that loadPosts
	    // passes to ListTask through adapter.getMarkets().
	    adapter = new MarketAdapter(context, null);
	    listView.setAdapter(adapter);
	    
	    // Replaces the default of 100 before the first request.
	    pageSize = AppConfig.pageSize;
	    loadedCount = 0;
	    loadPosts();
        // save is false because the category was just read from the session.
        selectCategory(category, false);
	 }

	private void loadPosts() {
		// Each call starts a new task; nothing stops two loads from overlapping.
		new ListTask(context, adapter.getMarkets(), category, pageSize, loadedCount, loadCallback)
         .execute((Void)null, (Void)null, (Void)null);		
	}
	
	public void selectCategory(String category, Boolean save) {
		if (save) userSession.setCategory(category);
  	   	if (category.equals("all")) {
  	   	   allButton.setTextColor(getResources().getColor(android.R.color.white));
  	   	   allButton.setBackgroundResource(R.drawable.market_category_left_on);
  	    }
  	    else {
  	    	allButton.setTextColor(getResources().getColor(android.R.color.black));
  	   	    allButton.setBackgroundResource(R.drawable.market_category_left_off);
  	    }
  	   
  	    // Padding is set again because setBackgroundResource takes the new drawable's padding.
  	    int padV = AppHelper.dpToPx(context, 16);
  	    int padH = AppHelper.dpToPx(context, 12);
  	    allButton.setPadding(padH, padV, padH, padV);  	    
  	    
  	    // With "all" no entry matches, so every mapped button is shown white; otherwise only the
  	    // matching one turns hotpink.
  	    int bg = 0;        	    
        for (Map.Entry<String, Button> entry : categoryButtons.entrySet()) {
       	    String key = entry.getKey();
       	    Button button = entry.getValue();
       	    if (key.equals(category)) {
       	    	button.setTextColor(getResources().getColor(android.R.color.white));
       	    	bg = getResources().getColor(R.color.hotpink);
       	    }
       	    else {
       	    	button.setTextColor(getResources().getColor(android.R.color.black));
       	    	bg = getResources().getColor(android.R.color.white);
       	    }
       	    button.setBackgroundColor(bg);
        }            	    
	}	    
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 0) {
			// The posted category is kept only when a specific category was showing: viewing
			// "book" and posting "pet" switches to "pet", while viewing "all" stays on "all". A
			// missing extra also gives "all".
			category = (data.hasExtra("category") && !category.equals("all")) ? data.getStringExtra("category") : "all";
			loadedCount = 0;
			loadPosts();
			selectCategory(category, true);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppHelper.setSecureWindow(this);
		setContentView(R.layout.activity_market);
		initViews();
	}
}
