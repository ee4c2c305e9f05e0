/*
 * Adapts the presenter's ad list to a ListView, showing only the items that pass a status filter.
 * The adapter's own list starts empty, so no rows appear until getFilter().filter is called.
 * CtFilter builds a new list from presenter.getItemList() on the filter's worker thread, and
 * publishResults swaps it in, sorts it and calls notifyDataSetChanged. That override also shows or
 * hides an empty-list message in the presenter's list header. getView builds rows in code, reuses
 * them through a ViewHolder tag, and opens ViewActivity with the item when a row is tapped.
 */
package kr.dorvidex.adcast.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.dorvidex.adcast.module.Common;
import kr.dorvidex.adcast.module.Item;
import kr.dorvidex.adcast.module.ItemList;
import kr.dorvidex.adcast.presenter.AdListPresenter;
import kr.dorvidex.adcast.ui.DrawableResource;
import kr.dorvidex.adcast.ui.ViewActivity;

/**
 * createLayout calls setBackground, which needs API 16; that call is guarded by an SDK check, and
 * the annotation covers the whole class.
 */
@SuppressLint("NewApi") public class AdListAdapter extends BaseAdapter implements Filterable {

	private AdListPresenter presenter;
	private ImageLoader imageLoader;
	private CtFilter filter;
	/**
	 * getCount, getItem and getView read only this list, never the presenter's full list; each
	 * filter result replaces it.
	 */
	private ItemList filteredItemList;

	public AdListAdapter(AdListPresenter presenter) {
		this.presenter = presenter;

		imageLoader = ImageLoader.getInstance();

		// Whichever of this adapter and ViewActivity runs first initializes the shared ImageLoader
		// singleton, and the isInited check stops the other from doing it again.
		if (!imageLoader.isInited()) {
			Common.initAUIL(presenter.getContext());
		}

		filter = new CtFilter();
		filteredItemList = new ItemList();
	}

	private View createLayout(ViewHolder holder) {
		RelativeLayout rootLayout = new RelativeLayout(presenter.getContext());

		LinearLayout contentLayout = new LinearLayout(presenter.getContext());
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		contentLayout.setPadding(Common.dp(presenter.getContext(), 8), Common.dp(presenter.getContext(), 8), Common.dp(presenter.getContext(), 8), Common.dp(presenter.getContext(), 8));
		contentLayout.setOrientation(LinearLayout.HORIZONTAL);
		rootLayout.addView(contentLayout);

		holder.photoIV = new ImageView(presenter.getContext());
		LinearLayout.LayoutParams photoIVParams = new LinearLayout.LayoutParams(Common.dp(presenter.getContext(), 60), Common.dp(presenter.getContext(), 60));
		holder.photoIV.setLayoutParams(photoIVParams);
		holder.photoIV.setScaleType(ScaleType.CENTER_CROP);
		contentLayout.addView(holder.photoIV);

		LinearLayout itemContentLayout = new LinearLayout(presenter.getContext());
		LinearLayout.LayoutParams itemContentLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		itemContentLayoutParams.setMargins(Common.dp(presenter.getContext(), 8), 0, 0, 0);
		itemContentLayout.setLayoutParams(itemContentLayoutParams);
		itemContentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.addView(itemContentLayout);

		holder.titleTV = new TextView(presenter.getContext());
		LinearLayout.LayoutParams titleTVParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		holder.titleTV.setLayoutParams(titleTVParams);
		holder.titleTV.setTextColor(Color.parseColor("#000000"));
		holder.titleTV.setTextSize(16);
		holder.titleTV.setTypeface(null, Typeface.BOLD);
		itemContentLayout.addView(holder.titleTV);

		holder.subTitleTV = new TextView(presenter.getContext());
		LinearLayout.LayoutParams subTitleTVParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		subTitleTVParams.setMargins(0, Common.dp(presenter.getContext(), 4), 0, 0);
		holder.subTitleTV.setLayoutParams(subTitleTVParams);
		holder.subTitleTV.setTextColor(Color.parseColor("#000000"));
		holder.subTitleTV.setTextSize(14);
		itemContentLayout.addView(holder.subTitleTV);

		holder.pointTV = new TextView(presenter.getContext());
		// A 40dp-high label with a 10dp top margin sits centred beside the 60dp photo: (60 - 40) /
		// 2 = 10. The 40dp minimum width keeps short values square, and longer text widens it.
		LinearLayout.LayoutParams pointParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Common.dp(presenter.getContext(), 40));
		pointParams.setMargins(Common.dp(presenter.getContext(), 8), Common.dp(presenter.getContext(), 10), 0, 0);
		holder.pointTV.setLayoutParams(pointParams);
		if (Common.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
			holder.pointTV.setBackground(DrawableResource.circle());

		} else {
			holder.pointTV.setBackgroundDrawable(DrawableResource.circle());
		}
		holder.pointTV.setGravity(Gravity.CENTER);
		holder.pointTV.setMinWidth(Common.dp(presenter.getContext(), 40));
		holder.pointTV.setTextColor(Color.parseColor("#FFFFFF"));
		holder.pointTV.setTextSize(12);
		contentLayout.addView(holder.pointTV);

		return rootLayout;
	}

	@Override
	public int getCount() {
		return filteredItemList.size();
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	@Override
	public Item getItem(int position) {
		return filteredItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions are taken within the filtered list, so an id does not follow an item when the
		// filter changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView;

		// A null convertView means there is no row to recycle, so one is built and its holder is
		// stored in the tag. Otherwise the row and its holder are reused, and every field below is
		// overwritten so nothing from the previous item remains.
		if (convertView == null) {
			holder = new ViewHolder();
			rowView = createLayout(holder);

			rowView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
			rowView = convertView;
		}

		// The unit is read from the presenter's full list, so it is the same for every row.
		final String pointName = presenter.getItemList().getPointName();

		final Item item = getItem(position);
		String photoYN = item.getPhotoYN();
		String photo = item.getPhoto();
		String title = item.getTitle();
		String subTitle = item.getSubTitle();
		String status = item.getStatus();
		int point = item.getPoint();

		String statusStr = "";
		// Same mapping as ViewActivity.updateStatusUI. A status outside the four cases shows
		// "subtitle | " with an empty label, and a null status throws from the switch.
		switch (status) {
			case "pre":
				statusStr = "참여가능";
				break;
			case "do":
				statusStr = "참여중";
				break;
			case "invalid":
				statusStr = "참여불가";
				break;
			case "done":
				statusStr = "참여완료";
				break;
		}

		// 이미지 설정
		if (photoYN.equals("Y")) {
			holder.photoIV.setVisibility(View.VISIBLE);

			// A recycled row may still be loading the previous item's photo; cancelling that load
			// stops the old image from landing on this row after the new one.
			if (imageLoader.getLoadingUriForView(holder.photoIV) != null) {
				imageLoader.cancelDisplayTask(holder.photoIV);
			}

			imageLoader.displayImage(photo, holder.photoIV);

		} else {
			// INVISIBLE keeps the 60dp slot so titles line up across rows with and without photos.
			holder.photoIV.setVisibility(View.INVISIBLE);
		}

		// 타이틀 설정
		holder.titleTV.setText(title);

		// 서브타이틀 설정
		holder.subTitleTV.setText(subTitle + " | " + statusStr);

		// 포인트 설정
		holder.pointTV.setText(point + pointName);

		// A new listener is set on each bind so it captures this position's item and unit; a
		// listener left from an earlier bind of the recycled row would open the wrong ad.
		rowView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(presenter.getContext(), ViewActivity.class);
				// ViewActivity hands this whole intent to its ViewPresenter.
				intent.putExtra("pointName", pointName);
				intent.putExtra("item", item);
				presenter.getContext().startActivity(intent);
			}
		});

		return rowView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		// Needs the presenter's list header to contain a TextView tagged with the string
		// "TextView"; otherwise findViewWithTag returns null and the calls below throw. Runs after
		// every data change, including each filter result.
		TextView emptyView = presenter.getListHeader().findViewWithTag("TextView");

		if (getCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setText("해당하는 광고가 없습니다.");

		} else {
			// GONE rather than INVISIBLE, so the message takes no space in the header when there
			// are ads.
			emptyView.setVisibility(View.GONE);
		}
	}

	private class CtFilter extends Filter {

		@SuppressLint("DefaultLocale")
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			// Reads the presenter's full list on the worker thread and collects matches into a
			// fresh ItemList, leaving the adapter's current list untouched until publishResults.
			int itemListSize = presenter.getItemList().size();
			ItemList findItemList = new ItemList();

			for (int i = 0; i < itemListSize; i++) {
				Item item = presenter.getItemList().get(i);

				// Matching uses String equality, so the constraint must be a String. "pre" also
				// keeps "do" items, and any other value keeps only its exact status. Example:
				// statuses pre, do, done with "pre" keep the first two; with "done" only the
				// third.
				if ((constraint.equals("pre") && item.getStatus().equals("do")) || item.getStatus().equals(constraint)) {
					findItemList.add(item);
				}
			}

			results.values = findItemList;
			results.count = findItemList.size();

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread; the list is sorted before the ListView is told to redraw, so
			// rows never show in unsorted order.
			filteredItemList = (ItemList) results.values;
			filteredItemList.sort();

			notifyDataSetChanged();
		}
	}

	/**
	 * Holds the row views made in createLayout, so getView can rebind a recycled row without
	 * searching its view tree.
	 */
	private class ViewHolder {
		public ImageView photoIV;
		public TextView titleTV, subTitleTV;
		public TextView pointTV;
	}
}
