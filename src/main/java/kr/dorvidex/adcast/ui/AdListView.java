/*
 * Builds an ad list screen entirely in code: an optional title bar with a close button, a row of
 * three category tabs plus an ad-application button, and a ListView filling the remaining height.
 * The constructor builds the views first and then wires them in init(). init() creates the
 * AdListPresenter, hands its adapter to the list and gives it the list header. Tab clicks pass
 * "pre", "do" or "done" to the presenter's changeCt and restyle the tabs. loadAdList checks the
 * device before asking the presenter to refresh, and show() attaches the view to an activity and
 * loads in one step.
 */
package kr.dorvidex.adcast.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import kr.dorvidex.adcast.module.Common;
import kr.dorvidex.adcast.presenter.AdListPresenter;

public class AdListView extends LinearLayout {
	private AdListPresenter presenter;

	/**
	 * Single vertical child holding the title bar, tab row and list in that order; it is the only
	 * view added directly to this layout.
	 */
	private LinearLayout rootView;
	/**
	 * Title bar holding the title text and close button; it starts GONE and only setTitle() makes
	 * it visible.
	 */
	private FrameLayout titleWrapFL;
	private TextView titleTV;
	private Button closeBtn;
	private Button ctPreBtn, ctDoBtn, ctDoneBtn, applyAdBtn;
	private ListView listLV;

	public AdListView(Context context) {
		this(context, null);
	}

	public AdListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// createLayout() must run before init(), because init() attaches listeners, the header and
		// the adapter to the views createLayout() creates.
		createLayout();
		init();
	}

	private void createLayout() {
		rootView = new LinearLayout(getContext());
		rootView.setOrientation(LinearLayout.VERTICAL);

		titleWrapFL = new FrameLayout(getContext());
		FrameLayout.LayoutParams fl_param = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleWrapFL.setLayoutParams(fl_param);
		titleWrapFL.setBackgroundColor(Color.parseColor("#FF7200"));
		titleWrapFL.setVisibility(View.GONE);
		rootView.addView(titleWrapFL);

		titleTV = new TextView(getContext());
		FrameLayout.LayoutParams titletv_param = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		titleTV.setLayoutParams(titletv_param);
		titleTV.setBackgroundColor(Color.parseColor("#FF7200"));
		titleTV.setText("광고보기");
		titleTV.setTextColor(Color.parseColor("#FFFFFF"));
		titleTV.setTextSize(18f);
		titleTV.setTypeface(null, Typeface.BOLD);
		titleWrapFL.addView(titleTV);

		closeBtn = new Button(getContext());
		FrameLayout.LayoutParams closebtn_param = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		closeBtn.setLayoutParams(closebtn_param);
		closeBtn.setMinWidth(0);
		closeBtn.setMinHeight(0);
		closeBtn.setBackgroundColor(Color.TRANSPARENT);
		closeBtn.setText("X");
		closeBtn.setTextColor(Color.parseColor("#FFFFFF"));
		closeBtn.setTextSize(18f);
		closeBtn.setTypeface(null, Typeface.BOLD);
		titleWrapFL.addView(closeBtn);

		// The tab row is a fixed 36dp tall. Its #999999 background shows through each button's 1dp
		// bottom margin as a line under the row, and through the apply button's 1dp left margin as
		// a divider.
		LinearLayout ct_selectLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams ctlayout_param = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Common.dp(getContext(), 36));
		ct_selectLayout.setLayoutParams(ctlayout_param);
		ct_selectLayout.setBackgroundColor(Color.parseColor("#999999"));
		ct_selectLayout.setGravity(Gravity.CENTER);
		ct_selectLayout.setOrientation(LinearLayout.HORIZONTAL);
		rootView.addView(ct_selectLayout);

		ctPreBtn = new Button(getContext());
		// Width 0 with weight 1 on each of the three tabs makes them split equally whatever width
		// the apply button leaves after taking its wrap_content width.
		LinearLayout.LayoutParams ctprebtn_param = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, 1f);
		ctprebtn_param.setMargins(0, 0, 0, Common.dp(getContext(), 1));
		ctPreBtn.setLayoutParams(ctprebtn_param);
		ctPreBtn.setBackgroundColor(Color.parseColor("#FFFFFF"));
		ctPreBtn.setGravity(Gravity.CENTER);
		// The first tab starts bold in #FF6600, the same style the tab listener gives the selected
		// tab, so it looks selected before any click.
		ctPreBtn.setText("참여대기");
		ctPreBtn.setTextColor(Color.parseColor("#FF6600"));
		ctPreBtn.setTextSize(12f);
		ctPreBtn.setTypeface(null, Typeface.BOLD);
		ct_selectLayout.addView(ctPreBtn);

		ctDoBtn = new Button(getContext());
		LinearLayout.LayoutParams ctdobtn_param = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, 1f);
		ctdobtn_param.setMargins(0, 0, 0, Common.dp(getContext(), 1));
		ctDoBtn.setLayoutParams(ctdobtn_param);
		ctDoBtn.setBackgroundColor(Color.parseColor("#FFFFFF"));
		ctDoBtn.setGravity(Gravity.CENTER);
		ctDoBtn.setText("참여진행");
		ctDoBtn.setTextSize(12f);
		ct_selectLayout.addView(ctDoBtn);

		ctDoneBtn = new Button(getContext());
		LinearLayout.LayoutParams ctdonebtn_param = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, 1f);
		ctdonebtn_param.setMargins(0, 0, 0, Common.dp(getContext(), 1));
		ctDoneBtn.setLayoutParams(ctdonebtn_param);
		ctDoneBtn.setBackgroundColor(Color.parseColor("#FFFFFF"));
		ctDoneBtn.setGravity(Gravity.CENTER);
		ctDoneBtn.setText("참여완료");
		ctDoneBtn.setTextSize(12f);
		ct_selectLayout.addView(ctDoneBtn);

		applyAdBtn = new Button(getContext());
		LinearLayout.LayoutParams applyAdbtn_param = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		applyAdbtn_param.setMargins(Common.dp(getContext(), 1), 0, 0,
				Common.dp(getContext(), 1));
		applyAdBtn.setLayoutParams(applyAdbtn_param);
		applyAdBtn.setBackgroundColor(Color.parseColor("#FFFFFF"));
		applyAdBtn.setGravity(Gravity.CENTER);
		applyAdBtn.setPadding(Common.dp(getContext(), 8), 0,
				Common.dp(getContext(), 8), 0);
		applyAdBtn.setText("광고등록신청");
		applyAdBtn.setTextSize(12f);
		ct_selectLayout.addView(applyAdBtn);

		listLV = new ListView(getContext());
		// Height 0 with weight 1 gives the list all vertical space left after the title bar and
		// tab row, so it scrolls inside the screen instead of growing past it.
		LinearLayout.LayoutParams listlv_param = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 1);
		listLV.setLayoutParams(listlv_param);
		rootView.addView(listLV);

		addView(rootView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@SuppressLint("NewApi")
	private LinearLayout createListHeaderLayout() {
		LinearLayout header_layout = new LinearLayout(getContext());

		TextView header_point = new TextView(getContext());
		LinearLayout.LayoutParams headerpoint_param = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerpoint_param.setMargins(Common.dp(getContext(), 8),
				Common.dp(getContext(), 8), Common.dp(getContext(), 8),
				Common.dp(getContext(), 8));
		header_point.setLayoutParams(headerpoint_param);
		// setBackground exists only from Jelly Bean on; older versions fall back to the deprecated
		// setBackgroundDrawable with the same drawable.
		if (Common.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN)
			header_point.setBackground(DrawableResource
					.roundBackground(getContext()));
		else
			header_point.setBackgroundDrawable(DrawableResource
					.roundBackground(getContext()));
		header_point.setGravity(Gravity.CENTER);
		header_point.setPadding(Common.dp(getContext(), 8),
				Common.dp(getContext(), 8), Common.dp(getContext(), 8),
				Common.dp(getContext(), 8));
		header_point.setTextColor(Color.parseColor("#555555"));
		header_point.setTextSize(13f);
		// The point text starts hidden and no field keeps it. Its tag "TextView" is the way to
		// reach it inside the returned header layout, which init() passes to the presenter.
		header_point.setVisibility(View.GONE);
		header_point.setTag("TextView");
		header_layout.addView(header_point);

		return header_layout;
	}

	@SuppressLint("InflateParams")
	private void init() {
		presenter = new AdListPresenter(getContext());

		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing works only when the context is an Activity; with any other context the
				// click does nothing.
				if (getContext() != null
						&& getContext() instanceof android.app.Activity)
					((android.app.Activity) getContext()).finish();
			}
		});
		// All three tabs share one listener, which tells them apart by comparing the clicked view
		// with the tab fields.
		ctPreBtn.setOnClickListener(ctBtnOnClickListener);
		ctDoBtn.setOnClickListener(ctBtnOnClickListener);
		ctDoneBtn.setOnClickListener(ctBtnOnClickListener);

		applyAdBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the ad-application page as its own activity, started from this view's
				// context.
				getContext().startActivity(
						new Intent(getContext(), ApplyAdActivity.class));
			}
		});

		LinearLayout headerLayout = createListHeaderLayout();
		// The header is added before setAdapter, an order that Android versions before KitKat
		// require for addHeaderView.
		listLV.addHeaderView(headerLayout);
		listLV.setAdapter(presenter.getListAdapter());
		presenter.setListHeader(headerLayout);
	}

	public void loadAdList() {
		// A failed device check shows an error toast and skips the refresh, so the presenter's
		// list is left unchanged.
		if (!Common.checkDevice(getContext()))
			Toast.makeText(getContext(), "사용자 인증 중 오류가 발생하였습니다.",
					Toast.LENGTH_SHORT).show();
		else
			presenter.refresh();
	}

	public void setTitle(String title) {
		// Calling this is the only way the title bar, and with it the close button, becomes
		// visible.
		titleWrapFL.setVisibility(View.VISIBLE);
		titleTV.setText(title);
	}

	public void show(android.app.Activity activity) {
		// addContentView places this view, at full window size, on top of the activity's existing
		// content rather than replacing it.
		activity.addContentView(this, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		loadAdList();
	}

	/**
	 * Assigned by a field initializer, which runs right after super(...) returns, so it is already
	 * set when the constructor's init() attaches it to the tabs.
	 */
	OnClickListener ctBtnOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Switches the category first, then resets all three tabs to normal black text and
			// marks only the clicked one bold in #FF6600, so one tab at a time looks selected.
			if (v == ctPreBtn)
				presenter.changeCt("pre");
			else if (v == ctDoBtn)
				presenter.changeCt("do");
			else if (v == ctDoneBtn)
				presenter.changeCt("done");
			ctPreBtn.setTextColor(Color.parseColor("#000000"));
			ctDoBtn.setTextColor(Color.parseColor("#000000"));
			ctDoneBtn.setTextColor(Color.parseColor("#000000"));
			ctPreBtn.setTypeface(null, Typeface.NORMAL);
			ctDoBtn.setTypeface(null, Typeface.NORMAL);
			ctDoneBtn.setTypeface(null, Typeface.NORMAL);

			((Button) v).setTextColor(Color.parseColor("#FF6600"));
			((Button) v).setTypeface(null, Typeface.BOLD);
		}
	};
}
