/*
 * Drives one ad's participation flow against the ad server: it reads the ad from the launching
 * intent, joins it, checks the completion conditions and reports completion, showing a toast for
 * each outcome. Join, complete and status requests all go through Net.post with the same user
 * fields from Config. Both join and complete end with a status request, which writes the server's
 * status into the shared item and passes it to the registered listener. Per-ad flags kept in the
 * "kr.dorvidex.adcast" preferences tie join and complete together for apps that must be launched.
 */
package kr.dorvidex.adcast.presenter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import kr.dorvidex.adcast.module.Common;
import kr.dorvidex.adcast.module.Config;
import kr.dorvidex.adcast.module.Item;
import kr.dorvidex.adcast.module.Net;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a Context that is an Activity whenever the intent has no item, because initItem then casts
 * it to finish the screen.
 */
public class ViewPresenter {

    /*
     * Public Interface
     */
    public interface OnChangeStatusListener
    {
        /**
         * Called on the network callback after a successful status refresh, with the item whose
         * status has already been replaced.
         */
        void onChangeStatus(Item item);
    }

    /*
     * Constant
     */
    private static final String[] INSTALL_CHECK_NEEDED_TYPE = {"install", "keyword", "run", "instant-run"};

    /*
     * Private Instance Properties
     */
    private Context context;
    /**
     * Stays null when the intent has no "pointName" extra; getPointName returns it unchanged.
     */
    private String pointName;

    /**
     * The single item shared by every request and check; updateStatus changes its status in place,
     * so callers holding it through getItem see the new value.
     */
    private Item item;

    /**
     * Notified on every successful status refresh, including those that follow join and complete;
     * set by setOnChangeStatusListener.
     */
    private OnChangeStatusListener onChangeStatusListener;


    /*
     * Construct Function
     */
    public ViewPresenter(Context context, Intent intent)
    {
        this.context = context;
        // Reads the ad from the intent immediately, so the item is known before any public method
        // is called.
        init(intent);
    }


    /*
     * Private Methods
     */
    private boolean completeCheck()
    {
        String toastMessage = "";
        // The status from the server comes first: "pre", "invalid" and "done" each end in a toast
        // and false, whatever the ad type.
        if (item.getStatus().equals("pre")) {
            toastMessage = "광고 참여내역이 없습니다. 광고 참여하기 버튼으로 광고에 참여해주세요.";
        } else if (item.getStatus().equals("invalid")) {
            toastMessage = "광고가 존재하지 않거나 참여할 수 없는 광고입니다.";
        } else if (item.getStatus().equals("done")) {
            toastMessage = "참여 완료된 광고입니다. 실제 포인트 지급까지 몇 분 정도 소요될 수 있습니다.";
        } else {
            // Only an active status reaches the type checks; for example, an "install" ad with
            // status "pre" is refused above even when the app is installed.
            if (item.getType().equals("install")) {
                if (Common.isInstalled(context, item.getPackageName()) == true) {
                    return true;
                }
                toastMessage = "적립 조건을 만족하지 못하였습니다. 어플을 설치하고 다시 시도해주세요.";
            } else if (item.getType().equals("keyword")) {
                if (Common.isInstalled(context, item.getPackageName()) == true) {
                    return true;
                }
                toastMessage = "적립 조건을 만족하지 못하였습니다. 어플을 설치하고 다시 시도해주세요.";
            } else if (item.getType().equals("run")) {
                // A "run" ad never passes this local check; the same holds for "mission" and
                // "manual" below.
                toastMessage = "적립 조건을 만족하지 못하였습니다. 어플을 실행하고 다시 시도해주세요.";
            } else if (item.getType().equals("instant-run")) {
                // "instant-run" needs two things: the package is installed and join has stored the
                // per-ad launch flag.
                if (Common.isInstalled(context, item.getPackageName())) {
                    if (isRunApplication() == true) {
                        return true;
                    }
                    toastMessage = "적립 조건을 만족하지 못하였습니다. 실행하기 버튼을 눌러 어플을 실행하고 다시 시도해주세요.";
                } else {
                    toastMessage = "적립 조건을 만족하지 못하였습니다. 어플을 설치하고 다시 시도해주세요.";
                }
            } else if (item.getType().equals("mission")) {
                toastMessage = "적립 조건을 만족하지 못하였습니다. 적립 조건을 만족한 후 다시 시도해주세요.";
            } else if (item.getType().equals("manual")) {
                toastMessage = "운영자 확인 후 자동으로 적립되는 광고입니다. 운영자 확인 후 자동 지급됩니다.";
            } else if (item.getType().equals("review")) {
                if (Common.isInstalled(context, item.getPackageName())) {
                    // A review ad passes only when its adId is a key in the stored "reviewedAdIds"
                    // JSON.
                    if (isAdIdReviewed()) {
                        return true;
                    }
                    toastMessage = "적립 조건을 만족하지 못하였습니다. [참여중]을 눌러 리뷰를 작성해주세요.";
                } else {
                    toastMessage = "적립 조건을 만족하지 못하였습니다. 어플을 설치하고 다시 시도해주세요.";
                }
            } else {
                // Any type not named above passes without a local check and leaves the decision to
                // the server.
                return true;
            }
        }
        // Reached only by failing branches; a passing branch returns before this toast.
        Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
        return false;
    }

    private void completeToServer()
    {
        RequestParams params = new RequestParams();
        params.add("action", "complete");
        params.add("appId", Common.getAppId(context));
        params.add("adId", item.getAdId());
        params.add("userId", Config.USER_ID);
        params.add("userKey", Config.USER_KEY);
        params.add("googleAdId", Config.GOOGLE_AD_ID);
        params.add("email", Config.EMAIL);
        params.add("mobile", Config.MOBILE);
        params.add("userPayload", Config.USER_PAYLOAD);
        // The flag is added only for external ads, so the server sees no such field otherwise.
        if (item.isExternalAd()) params.add("isExternalAd", "true");

        Net.post(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseJson) {
                super.onSuccess(statusCode, headers, responseJson);
                try {
                    int result = responseJson.getInt("result");
                    String msg = responseJson.getString("msg");

                    Toast toast = null;
                    if (result == 0) { // success
                        // After a successful completion the launch flag of an installed
                        // instant-run ad is removed, so a later completeCheck needs a fresh launch
                        // through join.
                        if (isRunnableApplication()) removeRunApplication();

                        msg = "참여 완료처리 되었습니다. 실제 포인트 지급까지 몇 분 정도 소요될 수 있습니다.";
                        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                    } else {
                        // Every branch assigns a toast, so show() below never sees null; codes
                        // other than those named fall back to the server's own msg.
                        if (result == -2001) { // already done
                            msg = "참여 완료된 광고입니다. 실제 포인트 지급까지 몇 분 정도 소요될 수 있습니다.";
                            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                        } else if (result == -3001) { // not exist
                            msg = "광고가 존재하지 않거나 참여할 수 없는 광고입니다.";
                            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                        } else if (result == -4001) {
                            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                        }
                    }

                    toast.show();
                } catch (Exception e) {
                    Toast.makeText(context, "서버와의 통신 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

                // Runs after success, error codes and parse errors alike, so the screen always
                // gets the server's latest status.
                updateStatus(null);
            }
        });
    }

    private void init(Intent intent)
    {
        initItem(intent);
    }

    private void initItem(Intent intent)
    {
        // Both extras are optional; a missing "item" leaves the field null and closes the screen
        // below.
        if (intent != null) {
            if (intent.hasExtra("pointName")) {
                this.pointName = intent.getExtras().getString("pointName");
            }
            if (intent.hasExtra("item")) {
                this.item = intent.getExtras().getParcelable("item");
            }
        }
        if (item == null) {
            Toast.makeText(context, "광고 정보가 올바르지 않습니다.", Toast.LENGTH_SHORT).show();
            ((Activity)context).finish();
        }
    }

    private void joinToServer(boolean isInvalid)
    {
        RequestParams params = new RequestParams();
        params.add("action", "join");
        params.add("appId", Common.getAppId(context));
        params.add("adId", item.getAdId());
        params.add("userId", Config.USER_ID);
        params.add("userKey", Config.USER_KEY);
        params.add("googleAdId", Config.GOOGLE_AD_ID);
        params.add("email", Config.EMAIL);
        params.add("mobile", Config.MOBILE);
        params.add("userPayload", Config.USER_PAYLOAD);
        try {
            // getDeviceId may return null; the catch covers devices where reading it is refused.
            params.add("imei", ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
        } catch (SecurityException e) {
            // from Android 10, or without the phone-state permission: no id, as when it is null
        }

        String googleAccountList = "";
        // Joins the names of all accounts of type "com.google" with commas; for example, accounts
        // "a" and "b" give "a,b", and none gives an empty string.
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (account.type.equals("com.google")) {
                if (googleAccountList.equals("") == false) googleAccountList += ",";
                googleAccountList += account.name;
            }
        }

        params.add("googleUserName", googleAccountList);
        params.add("deviceModelName", Build.MODEL);
        params.add("manufacturerName", Build.MANUFACTURER);
        params.add("networkType", Common.getNetworkType(context));
        // Set only through invalid(), which marks a join for an app that was already installed.
        if (isInvalid) params.add("isInvalid", "true");
        if (item.isExternalAd()) params.add("isExternalAd", "true");

        Net.post(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseJson) {
                super.onSuccess(statusCode, headers, responseJson);
                try {
                    int result = responseJson.getInt("result");
                    String msg = responseJson.getString("msg");

                    Toast toast = null;
                    if (result == 0) { // success
                        // An installed review app gets a prompt and the globally registered
                        // callback, while every other successful join opens the server's "joinURI"
                        // in a viewer.
                        if (item.getType().equals("review")) {
                            if (Common.isInstalled(context, item.getPackageName())) {
                                msg = "적립 조건을 만족하기 위해 리뷰를 작성해주세요.";
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

                                try {
                                    if (Common.globalCallableFunction != null) {
                                        // Errors from the callback are caught here, so they never
                                        // turn into the generic communication toast.
                                        Common.globalCallableFunction.call();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                msg = "광고에 참여 하였습니다. 적립 조건을 만족하신 후 적립하기 버튼을 눌러주세요.";
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                // A missing "joinURI" throws JSONException and falls to the
                                // generic error toast below, after the success toast has already
                                // shown.
                                String joinUrl = responseJson.getString("joinURI");
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(joinUrl)));
                            }
                        } else {
                            msg = "광고에 참여 하였습니다. 적립 조건을 만족하신 후 적립하기 버튼을 눌러주세요.";
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            String joinUrl = responseJson.getString("joinURI");
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(joinUrl)));
                        }
                    } else {
                        // -2001 and -3001 get local messages; any other non-zero code shows the
                        // server's msg.
                        if (result == -2001) { // already complete
                            msg = "이미 참여 완료한 광고입니다.";
                            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                        } else if (result == -3001) { // not exist
                            msg = "광고가 존재하지 않거나 참여할 수 없는 광고입니다.";
                            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                        }
                        toast.show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "서버와의 통신 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

                // As in completeToServer, the status is refreshed whatever the response held.
                updateStatus(null);
            }
        });
    }

    private void removeRunApplication()
    {
        // Same preferences file and key pattern as saveRunApplication and isRunApplication.
        SharedPreferences pref = context.getSharedPreferences("kr.dorvidex.adcast", Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        if (pref.contains("instant_" + item.getAdId())) {
            prefEditor.remove("instant_" + item.getAdId());
        }
        // commit writes synchronously, so the flag is gone before the following status refresh is
        // handled.
        prefEditor.commit();
    }

    private void saveRunApplication()
    {
        SharedPreferences pref = context.getSharedPreferences("kr.dorvidex.adcast", Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        // The key is per ad, "instant_<adId>", in the "kr.dorvidex.adcast" preferences.
        // isRunApplication() reads the same key.
        prefEditor.putBoolean("instant_" + item.getAdId(), true);
        // commit returns only after the write, so a completeCheck right after join reads the flag.
        prefEditor.commit();
    }

    /**
     * The one-off listener lets callers act on fresh status; only onSuccess is handled, so request
     * failures call neither listener.
     */
    private void updateStatus(final OnChangeStatusListener listener)
    {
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
        if (item.isExternalAd()) params.add("isExternalAd", "true");

        Net.post(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseJson) {
                super.onSuccess(statusCode, headers, responseJson);
                try {
                    int result = responseJson.getInt("result");
                    String msg = responseJson.getString("msg");

                    // A non-zero result shows the server's msg and leaves the item's status and
                    // both listeners untouched.
                    if (result != 0) {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    } else {
                        item.setStatus(responseJson.getString("status"));

                        // The registered listener is notified before the one-off listener, so the
                        // screen is updated before complete or itemValidation act.
                        if (onChangeStatusListener != null) {
                            onChangeStatusListener.onChangeStatus(item);
                        }

                        if (listener != null) listener.onChangeStatus(item);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "서버와의 통신 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }

    /*
     * Public Methods
     */
    public void complete()
    {
        // Refreshing first makes completeCheck judge the server's current status rather than the
        // one carried in by the intent.
        updateStatus(new OnChangeStatusListener() {
            @Override
            public void onChangeStatus(Item item) {
                // Runs on the status callback; the item argument is the same shared item
                // completeCheck reads.
                if (completeCheck()) {
                    completeToServer();
                }
            }
        });
    }

    public Item getItem()
    {
        return item;
    }

    public String getPointName()
    {
        return pointName;
    }

    public void invalid()
    {
        // Sends a join with isInvalid set; its response goes through the same handling as a normal
        // join, toasts and joinURI included.
        joinToServer(true);
    }

    public boolean isAdIdReviewed()
    {
        SharedPreferences pref = context.getSharedPreferences("kr.dorvidex.adcast", Activity.MODE_PRIVATE);
        try {
            // The default is an empty JSON object, so with nothing stored the adId lookup simply
            // fails.
            String storedStr = pref.getString("reviewedAdIds", new JSONObject("{}").toString());
            JSONObject storedJson = new JSONObject(storedStr);
            if (storedJson.has(item.getAdId())) {
                return true;
            }
        } catch (JSONException e) {
            // A malformed stored string is logged and counted as not reviewed.
            e.printStackTrace();
        }
        return false;
    }

    public boolean isRunApplication()
    {
        SharedPreferences pref = context.getSharedPreferences("kr.dorvidex.adcast", Activity.MODE_PRIVATE);
        // False until join has launched the app and saved the flag for this adId.
        return pref.getBoolean("instant_" + item.getAdId(), false);
    }

    public boolean isRunnableApplication()
    {
        // True only for "instant-run" ads whose package is installed; join and completeToServer
        // both use it.
        if (item.getType().equals("instant-run") && Common.isInstalled(context, item.getPackageName())) {
            return true;
        }
        return false;
    }

    public void itemValidation() // reports an invalid join when the app is already installed before joining
    {
        updateStatus(new OnChangeStatusListener() {
            @Override
            public void onChangeStatus(Item item) {
                String currentStatus = item.getStatus();
                String type = item.getType();

                // External ads are never reported, whatever their type or status.
                if (item.isExternalAd() == false) {
                    if (Common.inArray(type, INSTALL_CHECK_NEEDED_TYPE)) {
                        // Only a "pre" status counts, so an app installed before joining is
                        // reported, while one installed after joining keeps its active status.
                        if (currentStatus.equals("pre")) {
                            if (Common.isInstalled(context, item.getPackageName())) {
                                invalid();
                            }
                        }
                    }
                }
            }
        });
    }

    public void join()
    {
        // An installed instant-run app is launched locally instead of going to the join endpoint.
        if (isRunnableApplication())
        {
            // If the launch does not succeed, no flag is stored and the normal server join runs
            // below.
            if (Common.runApplication(context, item.getPackageName())) {
                saveRunApplication();
                updateStatus(null);
                return;
            }
        }
        joinToServer(false);
    }

    public void setOnChangeStatusListener(OnChangeStatusListener listener)
    {
        // Holds a single listener; a later call replaces the earlier one, and null stops
        // notifications.
        this.onChangeStatusListener = listener;
    }
}
