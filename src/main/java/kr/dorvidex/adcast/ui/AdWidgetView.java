/*
 * Shows ads as a plain vertical stack of rows built in code rather than a ListView, with the
 * number of ads set by a caller-chosen limit. loadAdList checks the device, then asks the
 * AdWidgetPresenter to refresh with that limit. When the presenter calls back, updateUI clears the
 * stack and builds one row per item from the presenter's item list, optionally separated by
 * dividers. Each row loads its photo through the shared Universal Image Loader instance and opens
 * ViewActivity with its item when clicked.
 */
package kr.dorvidex.adcast.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.dorvidex.adcast.module.Common;
import kr.dorvidex.adcast.module.Item;
import kr.dorvidex.adcast.module.ItemList;
import kr.dorvidex.adcast.presenter.AdWidgetPresenter;

/**
 * Customizable AD List
 */
public class AdWidgetView extends LinearLayout {
	private AdWidgetPresenter presenter;

	private LinearLayout rootView;
	/**
	 * Shared ImageLoader singleton; init() calls Common.initAUIL when it is not yet initialized,
	 * before any row uses it.
	 */
	private ImageLoader imageLoader;

	public AdWidgetView(Context context) {
		this(context, null);
	}

	public AdWidgetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout();
		init();
	}

	private void createLayout() {
		rootView = new LinearLayout(getContext());
		rootView.setOrientation(LinearLayout.VERTICAL);

		addView(rootView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * A divider is a 1dp-high, full-width TextView with no text, used only for its background
	 * color.
	 */
	private View createDividerLayout(int color) {
		TextView divider = new TextView(getContext());
		LinearLayout.LayoutParams divider_param = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Common.dp(getContext(), 1));
		divider.setLayoutParams(divider_param);
		divider.setBackgroundColor(color);

		return divider;
	}

	@SuppressLint("NewApi")
	private View createItemLayout(int i) {
		// The outer RelativeLayout only wraps the row and receives the click; the visible content
		// sits in the horizontal LinearLayout inside it.
		RelativeLayout item_layout = new RelativeLayout(presenter.getContext());

		LinearLayout item_linearlayout = new LinearLayout(presenter.getContext());
		LinearLayout.LayoutParams linearlayout_param = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		item_linearlayout.setLayoutParams(linearlayout_param);
		item_linearlayout.setPadding(Common.dp(presenter.getContext(), 8), Common.dp(presenter.getContext(), 8),
				Common.dp(presenter.getContext(), 8), Common.dp(presenter.getContext(), 8));
		item_linearlayout.setOrientation(LinearLayout.HORIZONTAL);
		item_layout.addView(item_linearlayout);

		ImageView item_photo = new ImageView(presenter.getContext());
		LinearLayout.LayoutParams photo_param = new LinearLayout.LayoutParams(
				Common.dp(presenter.getContext(), 60), Common.dp(presenter.getContext(), 60));
		item_photo.setLayoutParams(photo_param);
		item_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		item_linearlayout.addView(item_photo);

		LinearLayout textInlayout = new LinearLayout(presenter.getContext());
		// Width 0 with weight 1 lets the text column take all space between the 60dp photo and the
		// point badge.
		LinearLayout.LayoutParams textInlayout_param = new LinearLayout.LayoutParams(
				0, LayoutParams.WRAP_CONTENT, 1f);
		textInlayout_param.setMargins(Common.dp(presenter.getContext(), 8), 0, 0, 0);
		textInlayout.setLayoutParams(textInlayout_param);
		textInlayout.setOrientation(LinearLayout.VERTICAL);
		item_linearlayout.addView(textInlayout);

		TextView item_title = new TextView(presenter.getContext());
		LinearLayout.LayoutParams title_param = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		item_title.setLayoutParams(title_param);
		item_title.setTextColor(Color.parseColor("#000000"));
		item_title.setTextSize(16f);
		item_title.setTypeface(null, Typeface.BOLD);
		textInlayout.addView(item_title);

		TextView item_subtitle = new TextView(presenter.getContext());
		LinearLayout.LayoutParams subtitle_param = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		subtitle_param.setMargins(0, Common.dp(presenter.getContext(), 4), 0, 0);
		item_subtitle.setLayoutParams(subtitle_param);
		item_subtitle.setTextColor(Color.parseColor("#000000"));
		item_subtitle.setTextSize(14f);
		textInlayout.addView(item_subtitle);

		TextView item_point = new TextView(presenter.getContext());
		// The badge is fixed at 40dp high with a 40dp minimum width, so short point texts sit in a
		// circle from DrawableResource.circle(), while longer ones widen it into an oval.
		LinearLayout.LayoutParams point_param = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, Common.dp(presenter.getContext(), 40));
		point_param.setMargins(Common.dp(presenter.getContext(), 8), Common.dp(presenter.getContext(), 10), 0, 0);
		item_point.setLayoutParams(point_param);

		if (Common.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN)
			item_point.setBackground(DrawableResource.circle());
		else
			item_point.setBackgroundDrawable(DrawableResource.circle());

		item_point.setGravity(Gravity.CENTER);
		item_point.setMinWidth(Common.dp(presenter.getContext(), 40));
		item_point.setTextColor(Color.parseColor("#FFFFFF"));
		item_point.setTextSize(12f);
		item_linearlayout.addView(item_point);

		// Row data is read only after the views are built; i must be a valid index into the
		// presenter's current item list.
		final ItemList itemList = presenter.getItemList();
		final String pointName = itemList.getPointName();
		final Item item = itemList.get(i);
		String ad_photoYN = item.getPhotoYN();
		String ad_photo = item.getPhoto();
		String ad_title = item.getTitle();
		String ad_subtitle = item.getSubTitle();
		String ad_status = item.getStatus();
		int ad_point = item.getPoint();

		String ad_statusName = "";
		// ad_status must not be null, since a switch on a null String throws NullPointerException.
		// A status outside the four cases leaves the name empty, so the subtitle ends in " | "
		// alone.
		switch (ad_status) {
			case "pre":
				ad_statusName = "참여가능";
				break;
			case "do":
				ad_statusName = "참여중";
				break;
			case "done":
				ad_statusName = "참여완료";
				break;
			case "invalid":
				ad_statusName = "참여불가";
				break;
		}

		// Only "Y" shows a photo, and photoYN must not be null here. Any other value hides the
		// photo with INVISIBLE rather than GONE, which keeps the 60dp slot so the text lines up
		// across rows.
		if (ad_photoYN.equals("Y")) {
			item_photo.setVisibility(View.VISIBLE);
			// Any load still bound to this view is cancelled before the new one starts, so an
			// older request cannot overwrite the image.
			if (imageLoader.getLoadingUriForView(item_photo) != null)
				imageLoader.cancelDisplayTask(item_photo);
			imageLoader.displayImage(ad_photo, item_photo);
		} else
			item_photo.setVisibility(View.INVISIBLE);

		item_title.setText(ad_title);
		item_subtitle.setText(ad_subtitle + " | " + ad_statusName);
		// Point and name are joined with no space: a point of 100 with point name "P" shows
		// "100P".
		item_point.setText(ad_point + pointName);

		// The listener captures this row's item and point name, so each row opens ViewActivity
		// with its own data.
		item_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(presenter.getContext(),
						ViewActivity.class);
				intent.putExtra("pointName", pointName);
				intent.putExtra("item", item);
				presenter.getContext().startActivity(intent);
			}
		});

		return item_layout;
	}

	@SuppressLint("InflateParams")
	private void init() {
		presenter = new AdWidgetPresenter(getContext());

		imageLoader = ImageLoader.getInstance();
		// Common.initAUIL runs only while the shared loader is uninitialized, so a second widget
		// does not initialize it again.
		if (!imageLoader.isInited())
			Common.initAUIL(presenter.getContext());
	}

	public void loadAdList(int limit) {
		// Defaults to dividers on, in #CCCCCC, through the three-argument overload.
		loadAdList(limit, true);
	}

	public void loadAdList(int limit, boolean useCustomDivider) {
		loadAdList(limit, useCustomDivider, Color.parseColor("#CCCCCC"));
	}

	public void loadAdList(int limit, final boolean useCustomDivider,
			final int color) {
		// On a failed device check only an error toast is shown; the presenter is not refreshed
		// and the current rows stay.
		if (!Common.checkDevice(getContext()))
			Toast.makeText(getContext(), "사용자 인증 중 오류가 발생하였습니다.",
					Toast.LENGTH_SHORT).show();
		else
			presenter.refresh(limit, new AdWidgetPresenter.OnUpdateItemListListener() {
				@Override
				public void onUpdateItemList() {
					// Rows are rebuilt only when the presenter reports updated items, using the
					// divider settings captured from this call.
					updateUI(useCustomDivider, color);
				}
			});
	}

	private void updateUI(boolean useCustomDivider, int color) {
		// Every row is rebuilt from scratch; earlier rows and dividers are removed first, so
		// repeated loads do not stack up.
		rootView.removeAllViews();

		ItemList itemList = presenter.getItemList();
		for (int i = 0; i < itemList.size(); i++) {
			rootView.addView(createItemLayout(i));
			// Dividers go only between rows. With 3 items the stack is row 0, divider, row 1,
			// divider, row 2, five children in all; with useCustomDivider false it holds just the
			// three rows.
			if ((i + 1) < itemList.size() && useCustomDivider)
				rootView.addView(createDividerLayout(color));
		}
	}
}
