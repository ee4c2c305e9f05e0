/*
 * Loads the ad list from the server and keeps an adapter and a header view in step with it.
 * refresh first makes sure Config.GOOGLE_AD_ID is set, fetching it with GoogleAdvertisingIdTask
 * when it is null, and then refreshToServer posts a list request. The reply rebuilds the shared
 * itemList and reapplies the current category filter through changeCt. Items the server marks with
 * isUpdateStatus trigger a separate status request, whose reply may change that item's status and
 * filter the list again. setListHeader must be called before a successful list reply arrives,
 * because the reply handler reads a TextView from that header.
 */
package kr.dorvidex.adcast.presenter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import kr.dorvidex.adcast.module.Common;
import kr.dorvidex.adcast.module.Config;
import kr.dorvidex.adcast.module.GoogleAdvertisingIdTask;
import kr.dorvidex.adcast.module.Item;
import kr.dorvidex.adcast.module.ItemList;
import kr.dorvidex.adcast.module.Net;
import kr.dorvidex.adcast.ui.adapter.AdListAdapter;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdListPresenter {
    private Context context;
    private ItemList itemList;
    private AdListAdapter listAdapter;
    private View listHeader;
    /**
     * Category last passed to changeCt. It starts as "pre" and is reapplied after each list or
     * status reply, so the visible rows keep the same filter.
     */
    private String ct = "pre";

    public AdListPresenter(Context context) {
        this.context = context;
        init();
    }

    /**
     * itemList is created first, so it already exists when the adapter is built and handed this
     * presenter.
     */
    private void init() {
        itemList = new ItemList();
        listAdapter = new AdListAdapter(this);
    }

    /**
     * Asks the server for the current status of one ad. When the returned status differs from the
     * item's stored one, it stores the new value, notifies the adapter and reapplies the filter,
     * so an item whose status moved into or out of the current category appears or disappears. A
     * nonzero result shows the server's msg, and a reply missing result, msg or status shows a
     * fixed error toast.
     */
    private void updateStatus(final Item item) {
        RequestParams params = new RequestParams();
        params.add("action", "status");
        params.add("appId", Common.getAppId(context));
        params.add("adId", item.getAdId());
        params.add("userId", Config.USER_ID);
        params.add("userKey", Config.USER_KEY);
        params.add("googleAdId", Config.GOOGLE_AD_ID);
        params.add("email", Config.EMAIL);
        params.add("mobile", Config.MOBILE);
        params.add("userPayload", Config.USER_PAYLOAD);

        // The flag is sent only for external ads; for other ads the parameter is left out rather
        // than sent as false.
        if(item.isExternalAd())
            params.add("isExternalAd", "true");

        Net.post(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int result = response.getInt("result");
                    String msg = response.getString("msg");

                    if (result == 0) {
                        if (!item.getStatus().equals(response.getString("status"))) {
                            item.setStatus(response.getString("status"));
                            listAdapter.notifyDataSetChanged();
                            changeCt(ct);
                        }
                    } else {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "서버와의 통신 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stores the category and hands it to the adapter's filter. The same value is reused after
     * every server reply.
     */
    public void changeCt(String ct) {
        this.ct = ct;
        getListAdapter().getFilter().filter(ct);
    }

    public Context getContext() {
        return context;
    }

    public ItemList getItemList() {
        return itemList;
    }

    public AdListAdapter getListAdapter() {
        return listAdapter;
    }

    public View getListHeader() {
        return listHeader;
    }

    /**
     * The ID lookup runs asynchronously, so in that branch the list request is sent from onFinish.
     * While Config.GOOGLE_AD_ID stays non-null, later calls skip the lookup.
     */
    public void refresh() {
        if(Config.GOOGLE_AD_ID == null) {
            GoogleAdvertisingIdTask task = new GoogleAdvertisingIdTask();
            task.setOnFinishListener(new GoogleAdvertisingIdTask.OnFinishListener() {
                @Override
                public void onFinish(GoogleAdvertisingIdTask task) {
                    Config.GOOGLE_AD_ID = task.getGoogleAdId();
                    refreshToServer();
                }
            });
            task.execute(context.getApplicationContext());
        } else {
            refreshToServer();
        }
    }

    /**
     * Posts a list request and rebuilds itemList from the reply. Both the success and failure
     * paths end in changeCt(ct), so the filter is reapplied even when nothing was loaded.
     */
    public void refreshToServer() {
        RequestParams params = new RequestParams();
        params.add("action", "list");
        params.add("appId", Common.getAppId(context));
        params.add("userId", Config.USER_ID);
        params.add("userKey", Config.USER_KEY);
        params.add("googleAdId", Config.GOOGLE_AD_ID);
        params.add("email", Config.EMAIL);
        params.add("mobile", Config.MOBILE);
        params.add("version", Integer.toString(Config.VERSION));

        Net.post(params, new JsonHttpResponseHandler() {
            private void onFinishHandlingResponse() {
                changeCt(ct);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFinishHandlingResponse();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    int result = response.getInt("result");
                    String msg = response.getString("msg");

                    if (result == 0) {
                        // Clearing and notifying before parsing means a reply that fails partway
                        // leaves only the items parsed so far, not the old list.
                        itemList.clear();
                        listAdapter.notifyDataSetChanged();

                        String platform = response.getString("platform");
                        String pointName = response.getString("pointName");

                        itemList.setPlatform(platform);
                        itemList.setPointName(pointName);

                        JSONArray items = response.getJSONArray("items");

                        for(int i=0; i<items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);

                            Item obj = new Item();
                            obj.setAdId(item.getString("adId"));
                            obj.setPlatform(item.getString("platform"));
                            obj.setPackageName(item.getString("packageName"));
                            obj.setChargedAppYN(item.getString("chargedAppYN"));
                            obj.setTitle(item.getString("title"));
                            obj.setSubTitle(item.getString("subTitle"));
                            obj.setContent(item.getString("content"));
                            obj.setExtra(item.getString("extra"));
                            obj.setPhotoYN(item.getString("photoYN"));
                            obj.setPhoto(item.getString("photo"));
                            obj.setType(item.getString("type"));
                            obj.setPoint(item.getInt("point"));
                            obj.setStatus(item.getString("status"));
                            obj.setExternalAd(item.getBoolean("isExternalAd"));

                            // isUpdateStatus is optional. When it is true, the item's status is
                            // re-queried asynchronously, and that reply updates the same obj after
                            // it has been added to itemList below.
                            if(item.has("isUpdateStatus")) {
                                if (item.getBoolean("isUpdateStatus"))
                                    updateStatus(obj);
                            }

                            itemList.add(obj);
                        }

                        listAdapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

                // This runs after the try block, so the header reflects whatever itemList holds
                // after the attempt. That includes a nonzero result, which leaves the old items,
                // and a parse error, which may leave the list empty.
                TextView textView = listHeader.findViewWithTag("TextView");
                if(itemList.size() == 0) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText("해당하는 광고가 없습니다.");
                } else {
                    textView.setVisibility(View.GONE);
                }

                onFinishHandlingResponse();
            }
        });
    }

    public void setListHeader(View listHeader) {
        this.listHeader = listHeader;
    }
}
