/*
 * Sends a report about a target user to the report endpoint and shows the outcome on the UI
 * thread. request URL-encodes the two free-text fields and puts them into a JSON command. It
 * encrypts the command with the session's secret key, as the other market tasks do, and posts it.
 * onResult accepts only result "success", shows a toast and then always calls the listener.
 */
package newapp.picture.test.market.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.net.URLEncoder;

import com.common.net.HttpRequest;
import com.common.net.CryptoHelper;

import newapp.picture.test.AppConfig;
import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.common.base.UserSession;

import org.json.JSONObject;

public class ReportTask extends AsyncTask {
    private String content;
    private Context context;
    /**
     * Set to true only on a "success" reply.
     */
    private boolean reported;
    private String reportContent;
    private String targetId;
    private ResultCallback<ReportTask> listener;

    public ReportTask(Context context, String targetId, String content, String reportContent, ResultCallback<ReportTask> listener) {
        this.reported = false;
        this.context = context;
        this.targetId = targetId;
        this.content = content;
        this.reportContent = reportContent;
        this.listener = listener;
    }

    protected String request(Void... params) {
        try {
            JSONObject data = new JSONObject();
            data.put("action", "market");
            data.put("actionType", "report");
            data.put("userid", UserSession.getInstance(this.context).getUserId());
            data.put("targetid", this.targetId);
            // Both texts are URL-encoded as UTF-8 before being put into the JSON: a space becomes
            // "+" and each non-ASCII character becomes its %XX bytes. A null text makes encode
            // throw, which the catch turns into a null response.
            data.put("content", URLEncoder.encode(this.content, "UTF-8"));
            data.put("reportContent", URLEncoder.encode(this.reportContent, "UTF-8"));
            // request body is encrypted with the session token
            String v = CryptoHelper.encode(new CryptoHelper(UserSession.getInstance(this.context).getSecretKey()).encrypt(data.toString()));
            HttpRequest http = new HttpRequest(this.context);
            // Posts to the report endpoint, not to the market one the other tasks use.
            http.setUrl(AppConfig.reportUrl);
            http.setPost(true);
            http.addParam("v", v);
            http.addParam("t", UserSession.getInstance(this.context).getUserId());
            http.execute();
            return http.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null or non-JSON response lands in the catch with the ".1" toast. A reply that is not
     * "success" shows the server's msg if there is one, else the ".2" toast.
     */
    protected void onResult(String res) {
        super.onPostExecute(res);
        try {
            JSONObject json = new JSONObject(res);
            if (json.getString("result").equals("success")) {
                Toast.makeText(this.context, "게시물을 신고하였습니다.", 0).show();
                this.reported = true;
            } else if (json.has("msg")) {
                Toast.makeText(this.context, json.getString("msg"), 0).show();
            } else {
                Toast.makeText(this.context, "게시물 신고 중 오류가 발생하였습니다.2", 0).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.context, "게시물 신고 중 오류가 발생하였습니다.1", 0).show();
        }
        if (this.listener != null) {
            this.listener.onResult(this);
        }
    }

    /**
     * The params are ignored; all request data comes from the constructor.
     */
    protected Object doInBackground(Object[] params) {
        return request();
    }

    protected void onPostExecute(Object result) {
        onResult((String) result);
    }
}
