/*
 * Shows one ad in detail and lets the user join it or claim its points. onCreate builds the view
 * tree in code and creates a ViewPresenter from the launching intent. It then fills the fixed
 * fields once through updateUI and the status-dependent ones through updateStatusUI; both read
 * views and the presenter created before them, so that order matters. Clicks on the two buttons go
 * to presenter.join and presenter.complete. Status changes the presenter reports through its
 * listener redraw only the status UI, and onResume asks the presenter to re-validate the item each
 * time the screen returns.
 */
package kr.dorvidex.adcast.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.dorvidex.adcast.module.Common;
import kr.dorvidex.adcast.module.Item;
import kr.dorvidex.adcast.presenter.ViewPresenter;
import kr.dorvidex.adcast.presenter.ViewPresenter.OnChangeStatusListener;

public class ViewActivity extends Activity {

    private Context context = this;
    private ViewPresenter presenter;

    private LinearLayout rootView;
    private ImageView photoIV;
    private TextView titleTV, subTitleTV;
    private TextView pointTV;
    private TextView contentTV;
    private Button action01Btn, action02Btn;

    private ImageLoader imageLoader;

    /**
     * setBackground exists only from API 16 (JELLY_BEAN), so lint flags it; each call below is
     * guarded by an SDK check, and older devices take setBackgroundDrawable instead.
     */
    @SuppressLint("NewApi")
    private void createLayout() {
        // The root is a vertical stack: orange header bar, photo and title row, two action
        // buttons, divider, large point text, divider, then a scroll area that takes the remaining
        // height.
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);

        TextView headerTV = new TextView(context);
        headerTV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerTV.setBackgroundColor(Color.parseColor("#FF7200"));
        headerTV.setGravity(Gravity.CENTER);
        headerTV.setPadding(Common.dp(context, 8), Common.dp(context, 8), Common.dp(context, 8), Common.dp(context, 8));
        headerTV.setText("광고보기");
        headerTV.setTextColor(Color.parseColor("#FFFFFF"));
        headerTV.setTextSize(18);
        headerTV.setTypeface(null, Typeface.BOLD);
        rootView.addView(headerTV);

        LinearLayout headerLayout = new LinearLayout(context);
        LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerLayoutParams.setMargins(Common.dp(context, 8), Common.dp(context, 8), Common.dp(context, 8), Common.dp(context, 8));
        headerLayout.setLayoutParams(headerLayoutParams);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootView.addView(headerLayout);

        photoIV = new ImageView(context);
        // A fixed 60dp square; CENTER_CROP fills it without distortion by cropping the longer side
        // of the image.
        LinearLayout.LayoutParams photoIVParams = new LinearLayout.LayoutParams(Common.dp(context, 60), Common.dp(context, 60));
        photoIV.setLayoutParams(photoIVParams);
        photoIV.setScaleType(ScaleType.CENTER_CROP);
        headerLayout.addView(photoIV);

        LinearLayout headerContentLayout = new LinearLayout(context);
        // Width 0 with weight 1 lets the title column take all the width left after the 60dp photo
        // and its 8dp margin.
        LinearLayout.LayoutParams headerContentLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        headerContentLayoutParams.setMargins(Common.dp(context, 8), 0, 0, 0);
        headerContentLayout.setLayoutParams(headerContentLayoutParams);
        headerContentLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.addView(headerContentLayout);

        titleTV = new TextView(context);
        LinearLayout.LayoutParams titleTVParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleTV.setLayoutParams(titleTVParams);
        titleTV.setTextColor(Color.parseColor("#000000"));
        titleTV.setTextSize(16);
        titleTV.setTypeface(null, Typeface.BOLD);
        headerContentLayout.addView(titleTV);

        subTitleTV = new TextView(context);
        LinearLayout.LayoutParams subTitleTVParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subTitleTVParams.setMargins(Common.dp(context, 4), 0, 0, 0);
        subTitleTV.setLayoutParams(subTitleTVParams);
        subTitleTV.setTextColor(Color.parseColor("#000000"));
        subTitleTV.setTextSize(14);
        headerContentLayout.addView(subTitleTV);

        LinearLayout buttonLayout = new LinearLayout(context);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.setMargins(Common.dp(context, 8), Common.dp(context, 8), Common.dp(context, 8), Common.dp(context, 8));
        buttonLayout.setLayoutParams(buttonLayoutParams);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootView.addView(buttonLayout);


        action01Btn = new Button(context);
        // Both buttons use width 0 and weight 1, so they split the row equally; the 8dp right
        // margin on this one is the gap between them.
        LinearLayout.LayoutParams action01BtnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        action01BtnParams.setMargins(0, 0, Common.dp(context, 8), 0);
        action01Btn.setLayoutParams(action01BtnParams);
        // setBackground needs API 16; older versions fall back to the deprecated
        // setBackgroundDrawable with the same drawable.
        if (Common.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            action01Btn.setBackground(DrawableResource.defaultBtnX());

        } else {
            action01Btn.setBackgroundDrawable(DrawableResource.defaultBtnX());
        }
        // Clearing the minimum height lets the 8dp vertical padding and the text size decide the
        // button height, instead of the theme's default minimum.
        action01Btn.setMinHeight(0);
        action01Btn.setPadding(0, Common.dp(context, 8), 0, Common.dp(context, 8));
        action01Btn.setText("참여하기");
        action01Btn.setTextSize(18);
        action01Btn.setTextColor(Color.parseColor("#FFFFFF"));
        buttonLayout.addView(action01Btn);

        action02Btn = new Button(context);
        LinearLayout.LayoutParams action02BtnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        action02Btn.setLayoutParams(action02BtnParams);
        if (Common.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            action02Btn.setBackground(DrawableResource.defaultBtnX());

        } else {
            action02Btn.setBackgroundDrawable(DrawableResource.defaultBtnX());
        }
        action02Btn.setMinHeight(0);
        action02Btn.setPadding(0, Common.dp(context, 8), 0, Common.dp(context, 8));
        action02Btn.setText("적립하기");
        action02Btn.setTextSize(18);
        action02Btn.setTextColor(Color.parseColor("#FFFFFF"));
        buttonLayout.addView(action02Btn);

        TextView divider = new TextView(context);
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Common.dp(context, 1)));
        divider.setBackgroundColor(Color.parseColor("#DDDDDD"));
        rootView.addView(divider);

        pointTV = new TextView(context);
        LinearLayout.LayoutParams pointTVParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pointTV.setLayoutParams(pointTVParams);
        pointTV.setGravity(Gravity.CENTER);
        pointTV.setPadding(Common.dp(context, 4), Common.dp(context, 4), Common.dp(context, 4), Common.dp(context, 4));
        pointTV.setTextColor(Color.parseColor("#FF7200"));
        pointTV.setTextSize(56);
        pointTV.setTypeface(null, Typeface.BOLD);
        rootView.addView(pointTV);

        TextView divider02 = new TextView(context);
        divider02.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Common.dp(context, 1)));
        divider02.setBackgroundColor(Color.parseColor("#DDDDDD"));
        rootView.addView(divider02);

        ScrollView contentScrollView = new ScrollView(context);
        // Height 0 with weight 1 makes the scroll view fill whatever vertical space is left, so
        // only the HTML content scrolls while the header, buttons and points stay fixed.
        contentScrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        rootView.addView(contentScrollView);

        // A ScrollView takes a single direct child, so the content TextView is wrapped in this
        // layout.
        LinearLayout contentTVParent = new LinearLayout(context);
        contentTVParent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentTVParent.setOrientation(LinearLayout.VERTICAL);
        contentScrollView.addView(contentTVParent);

        contentTV = new TextView(context);
        LinearLayout.LayoutParams contentTVParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentTVParams.setMargins(Common.dp(context, 20), Common.dp(context, 4), Common.dp(context, 20), 0);
        contentTV.setLayoutParams(contentTVParams);
        contentTVParent.addView(contentTV);

        setContentView(rootView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    private void init() {
        // AdListAdapter opens this screen with "pointName" and "item" extras. The whole intent
        // goes to the presenter, which supplies getItem and getPointName to the update methods
        // below.
        presenter = new ViewPresenter(context, getIntent());

        imageLoader = ImageLoader.getInstance();
        // Common.initAUIL runs only when imageLoader.isInited() returns false, so opening the screen
        // again skips it.
        if (!imageLoader.isInited()) {
            Common.initAUIL(context);
        }

        // This listener is how later status changes reach the screen. It redraws only the
        // subtitle's status part and the first button, leaving photo, title, points and content as
        // updateUI set them.
        presenter.setOnChangeStatusListener(new OnChangeStatusListener() {

            @Override
            public void onChangeStatus(Item item) {
                // 참여 상태 변경시 상태 UI 변경
                updateStatusUI();
            }
        });
    }

    /**
     * Item 데이터를 이용해 상태 UI 업데이트
     */
    private void updateStatusUI() {
        Item item = presenter.getItem();

        String subTitle = item.getSubTitle();
        String status = item.getStatus();

        // 상태 구분 TextView 업데이트
        String statusStr = "";
        String action01BtnText = "";
        // Starts enabled, and only "invalid" and "done" turn it off; "pre", "do" and any unknown
        // status stay clickable and still call presenter.join.
        boolean action01BtnEnable = true;
        // The switch is on a String, so a null status throws NullPointerException. A status
        // outside the four cases leaves the label and the button text empty. Example: subtitle
        // "Quiz" with status "pre" shows "Quiz | 참여가능" and the button 참여하기, while "invalid" shows
        // 참여불가 and disables the button.
        switch (status) {
            case "do":
                statusStr = "참여중";

                // 어플리케이션이 실행 가능한 상태라면 실행하기 제공, 아닐 경우 참여중
                action01BtnText = presenter.isRunnableApplication() ? "실행하기" : "참여중";
                break;
            case "pre":
                statusStr = "참여가능";
                action01BtnText = "참여하기";
                break;
            case "invalid":
                statusStr = "참여불가";
                action01BtnText = "참여불가";
                action01BtnEnable = false;
                break;
            case "done":
                statusStr = "참여완료";
                action01BtnText = "참여완료";
                action01BtnEnable = false;
                break;
        }

        // 서브 타이틀 + 상태 구분 마지막 추가
        subTitleTV.setText(subTitle + " | " + statusStr);

        // 첫번재 버튼 변경
        action01Btn.setText(action01BtnText);
        action01Btn.setEnabled(action01BtnEnable);
    }

    /**
     * 기본적으로 한번만 실행됨
     */
    private void updateUI() {
        String pointName = presenter.getPointName();

        Item item = presenter.getItem();

        // Only the exact value "Y" shows the photo and any other value hides it; a null photoYN
        // throws, because equals is called on it.
        String photoYN = item.getPhotoYN();
        String photo = item.getPhoto();

        String title = item.getTitle();
        String content = item.getContent();

        // Example: point 500 with pointName "P" is shown as "500P" in the large orange text.
        int point = item.getPoint();

        // 사진 여부가 Y 일 경우만 이미지 표시
        if (photoYN.equals("Y")) {
            photoIV.setVisibility(View.VISIBLE);

            // Cancels any load still bound to this ImageView before a new one starts, so an
            // earlier request cannot finish later and replace the new photo.
            if (imageLoader.getLoadingUriForView(photoIV) != null) {
                imageLoader.cancelDisplayTask(photoIV);
            }

            imageLoader.displayImage(photo, photoIV);

        } else {
            // INVISIBLE rather than GONE keeps the 60dp slot, so the title column stays in the
            // same place with or without a photo.
            photoIV.setVisibility(View.INVISIBLE);
        }

        // 타이틀
        titleTV.setText(title);

        // 참여하기 버튼 클릭 이벤트 등록
        action01Btn.setOnClickListener(action01BtnOnClickListener);

        // 적립하기 버튼 클릭 이벤트 등록
        action02Btn.setOnClickListener(action02BtnOnClickListener);

        // 포인트 업데이트
        pointTV.setText(point + pointName);

        // Content HTML 지원
        contentTV.setText(Html.fromHtml(content));
    }

    /**
     * 참여하기 버튼 클릭 리스너
     */
    View.OnClickListener action01BtnOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The same call is made whether the button reads 참여하기 or 실행하기; the label only reflects
            // presenter.isRunnableApplication() for the "do" status.
            presenter.join();
        }
    };

    /**
     * 적립하기 버튼 클릭 리스너
     */
    View.OnClickListener action02BtnOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // updateStatusUI never changes the second button, so it stays enabled and complete can
            // be requested in any status.
            presenter.complete();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any content view is set.
        Common.blockScreenCapturing(this);

        super.onCreate(savedInstanceState);

        createLayout();
        init();
        updateUI();
        // Called directly here as well, so the status part is filled on first display and does not
        // wait for a change reported through the listener.
        updateStatusUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including right after onCreate. Any status change that results
        // reaches the screen through the listener set in init.
        presenter.itemValidation();
    }
}
