/*
 * Static entry points for the ad list: they create the list and widget views, open ListActivity
 * after a device check, store a user payload in Config, and report a completed ad action. When
 * Common.checkDevice fails, showAdList shows an error toast instead of opening the list; the
 * two-argument form also passes businessId as the "title" extra. actionCompleted first fetches the
 * Google advertising ID asynchronously, and only then posts the completion through Net, ignoring
 * the response.
 */
package kr.dorvidex.adcast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import kr.dorvidex.adcast.module.Common;
import kr.dorvidex.adcast.module.Config;
import kr.dorvidex.adcast.module.GoogleAdvertisingIdTask;
import kr.dorvidex.adcast.module.Net;
import kr.dorvidex.adcast.ui.AdListView;
import kr.dorvidex.adcast.ui.AdWidgetView;
import kr.dorvidex.adcast.ui.ListActivity;

import org.apache.http.Header;

@SuppressLint("InflateParams") 
public class AdCastSession {

    public static AdListView createAdListView (Context context) {
        return new AdListView(context);
    }

    public static AdWidgetView createAdWidgetView (Context context) {
        return new AdWidgetView(context);
    }

    public static void showAdList(final Context context) {
        if (!Common.checkDevice(context)) {
            Toast.makeText(context, "사용자 인증 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(context, ListActivity.class);
            context.startActivity(intent);
        }
    }

    public static void showAdList(final Context context, String businessId) {
        if (!Common.checkDevice(context)) {
            Toast.makeText(context, "사용자 인증 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(context, ListActivity.class);
            // The business ID is stored under the "title" extra key.
            intent.putExtra("title", businessId);
            context.startActivity(intent);
        }
    }

    public static void setUserPayload(String payload) {
        // Overwrites a static field, so the last value set applies process-wide.
        Config.USER_PAYLOAD = payload;
    }

    public static void actionCompleted(final Context context, final String adId, final boolean isTest) {

        GoogleAdvertisingIdTask task = new GoogleAdvertisingIdTask();

        // 구글 광고 식별자 요청
        task.setOnFinishListener(new GoogleAdvertisingIdTask.OnFinishListener() {
            @Override
            public void onFinish(GoogleAdvertisingIdTask task) {

                // isTest selects "completeTest", so test completions are posted under their own
                // action name.
                String action = isTest ? "completeTest" : "complete";

                RequestParams params = new RequestParams();

                params.add("action", action);
                params.add("adId", adId);
                params.add("userId", Common.getUserId(context));
                params.add("userKey", Common.getUserKey(context));
                // Read inside onFinish, so the ID is used only after the task has finished.
                params.add("googleAdId", task.getGoogleAdId());

                // Both callbacks are empty, so the caller gets no signal of success or failure.
                Net.post(params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[]  response) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,	byte[] response, Throwable t) {

                    }
                });

            }

        });

        // The task receives the application context, while onFinish still uses the caller's
        // context to read the user ID and key.
        task.execute(context.getApplicationContext());

    }
}
