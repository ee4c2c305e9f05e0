/*
 * Shows the ad list full screen. onCreate sets an empty LinearLayout as the content and lays an
 * AdListView over it, with an optional title from the intent. onResume asks that view to reload
 * its ads each time the screen comes to the front.
 */
package kr.dorvidex.adcast.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import kr.dorvidex.adcast.module.Common;

public class ListActivity extends Activity {

    private Context context = this;
    private View rootView;
    private AdListView adListView;

    private void createLayout() {
        rootView = new LinearLayout(context);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setContentView(rootView, params);
    }

    private void init() {
        adListView = new AdListView(this);

        if (getIntent().hasExtra("title")) {
            adListView.setTitle(getIntent().getExtras().getString("title"));
        }

        // addContentView stacks the list on top of the root set by createLayout, so createLayout
        // has to run first.
        addContentView(adListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Common.blockScreenCapturing(this);

        super.onCreate(savedInstanceState);

        createLayout();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after onCreate, so coming back from the
        // detail screen refreshes the list.
        adListView.loadAdList();
    }
}
