/*
 * Fetches ads for a widget into its own itemList, keeping at most a caller-given number of ads
 * that have the "pre" or "do" status and are not external. refresh makes sure Config.GOOGLE_AD_ID
 * is set, running GoogleAdvertisingIdTask when it is null, before refreshToServer posts the list
 * request. The caller learns that the list changed only through OnUpdateItemListListener, which is
 * called after every successful HTTP reply, whether or not it parsed.
 */
package kr.dorvidex.adcast.presenter;

import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import kr.dorvidex.adcast.module.Common;
import kr.dorvidex.adcast.module.Config;
import kr.dorvidex.adcast.module.GoogleAdvertisingIdTask;
import kr.dorvidex.adcast.module.Item;
import kr.dorvidex.adcast.module.ItemList;
import kr.dorvidex.adcast.module.Net;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdWidgetPresenter {
    private Context context;
    private ItemList itemList;

    public AdWidgetPresenter(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        itemList = new ItemList();
    }

    public Context getContext() {
        return context;
    }

    public ItemList getItemList() {
        return itemList;
    }

    /**
     * length is the most ads to keep. Both arguments are carried through the asynchronous ID
     * lookup to refreshToServer.
     */
    public void refresh(final int length, final OnUpdateItemListListener onUpdateItemListListener) {
        if(Config.GOOGLE_AD_ID == null) {
            GoogleAdvertisingIdTask task = new GoogleAdvertisingIdTask();
            task.setOnFinishListener(new GoogleAdvertisingIdTask.OnFinishListener() {
                @Override
                public void onFinish(GoogleAdvertisingIdTask task) {
                    Config.GOOGLE_AD_ID = task.getGoogleAdId();
                    refreshToServer(length, onUpdateItemListListener);
                }
            });
            task.execute(context.getApplicationContext());
        } else {
            refreshToServer(length, onUpdateItemListListener);
        }
    }

    /**
     * Only onSuccess is overridden, so a failed request leaves itemList untouched and the listener
     * is not called.
     */
    public void refreshToServer(final int length, final OnUpdateItemListListener onUpdateItemListListener) {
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
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    int result = response.getInt("result");
                    String msg = response.getString("msg");

                    if (result == 0) {
                        // No adapter is notified here; the listener call at the end is the only
                        // signal.
                        itemList.clear();

                        String platform = response.getString("platform");
                        String pointName = response.getString("pointName");

                        itemList.setPlatform(platform);
                        itemList.setPointName(pointName);

                        JSONArray items = response.getJSONArray("items");

                        for(int i=0; i<items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);

                            // && binds tighter than ||, so an item is skipped when its status is
                            // neither "pre" nor "do", or when it is external whatever its status.
                            // For example, status "do" with isExternalAd false is kept, while
                            // status "pre" with isExternalAd true is skipped.
                            if(!item.getString("status").equals("pre") && ! item.getString("status").equals("do") || item.getBoolean("isExternalAd"))
                                continue;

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

                            itemList.add(obj);

                            // The check follows the add, so with length 3 the loop stops right
                            // after the third kept item. Skipped items do not count toward the
                            // limit.
                            if(itemList.size() >= length)
                                break;
                        }
                    } else {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

                // This is also called after a nonzero result or a parse error, when getItemList
                // may hold the old list or a partly rebuilt one. A null listener means no
                // callback.
                if(onUpdateItemListListener != null)
                    onUpdateItemListListener.onUpdateItemList();
            }
        });
    }

    /**
     * Signals that a list reply has been handled. It carries no data, so the receiver reads
     * getItemList.
     */
    public interface OnUpdateItemListListener {
        void onUpdateItemList();
    }
}
