/*
 * Shows a full-screen banner activity built from intent extras: img_url is loaded through the
 * Volley ImageLoader, landing_url opens on tap, and open_no and ad_no identify the banner in
 * BrabelorSession reports. Opening, clicking and closing are each reported to BrabelorSession. The
 * close report comes from onDestroy, so it is sent however the activity ends. onCreate must fetch
 * the image loader before calling initLayout, which uses it.
 */
package com.brabelor.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.brabelor.http.VolleySingleton;

public class BannerPopUp extends Activity {
	
	private ImageLoader mImageLoader;
	
	/**
	 * Opens the landing URL in whichever app handles ACTION_VIEW for it.
	 */
	private void clickBanner(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}
	
	private void initLayout() {
		RelativeLayout rootLayout = new RelativeLayout(this);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
		
		ProgressBar progressBar = new ProgressBar(this);
		RelativeLayout.LayoutParams proParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		proParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		progressBar.setLayoutParams(proParam);
		
		String imgUrl = this.getIntent().getStringExtra("com.brabelor.img_url");
		final String linkUrl = this.getIntent().getStringExtra("com.brabelor.landing_url");
		final String openNo = this.getIntent().getStringExtra("com.brabelor.open_no");
		final String adNo = this.getIntent().getStringExtra("com.brabelor.ad_no");
		
		NetworkImageView bannerView = new NetworkImageView(this);
		bannerView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// The open is reported only when there is an image to load; without img_url the view stays
		// blank and nothing is counted.
		if ( !TextUtils.isEmpty(imgUrl) ) {
			bannerView.setImageUrl(imgUrl, mImageLoader);
			BrabelorSession.openBanner(openNo, adNo);
		}
		
		// Without landing_url, the banner takes no clicks and no click is reported.
		if ( !TextUtils.isEmpty(linkUrl) ) {
			bannerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickBanner(linkUrl);
					BrabelorSession.clickBanner(openNo, adNo);
				}
			});
		}
		
		ImageButton close_btn = new ImageButton(this);
		close_btn.setBackgroundResource(0);
		close_btn.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		
		RelativeLayout.LayoutParams btnParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// A subject of 0 turns CENTER_IN_PARENT off, leaving only the alignment to the right edge.
		btnParam.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
		btnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		close_btn.setLayoutParams(btnParam);
		close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Children are drawn in the order they are added, so the banner sits above the progress
		// bar and the close button sits on top of both.
		rootLayout.addView(progressBar);
		rootLayout.addView(bannerView);
		rootLayout.addView(close_btn);
		
		setContentView(rootLayout);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, which initLayout calls.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mImageLoader = VolleySingleton.getInstance(this).getImageLoader();
		Log.d("adsync", "BannerPopUp CReate!");
		
		initLayout();
	}
	
	@Override
	protected void onDestroy() {
		BrabelorSession.closeBannerPopup();
		super.onDestroy();
	}
	
}
