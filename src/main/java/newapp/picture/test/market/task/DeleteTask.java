/*
 * Deletes one market post on the server and reports the outcome on the UI thread. doInBackground
 * runs request, which posts an encrypted delete command and returns the raw response or null.
 * onPostExecute passes that string to onResult, which shows a toast, sets the deleted flag and
 * then calls the listener in every case. The listener reads the outcome through isDeleted.
 */
package newapp.picture.test.market.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.common.net.HttpRequest;
import com.common.net.CryptoHelper;

import newapp.picture.test.AppConfig;
import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.common.base.UserSession;

import org.json.JSONObject;

public class DeleteTask extends AsyncTask {
    private Context context;
    /**
     * Stays false unless the server answers with result "delete".
     */
    private boolean deleted;
    private String postId;
    private ResultCallback<DeleteTask> listener;

    public DeleteTask(Context context, String postId, ResultCallback<DeleteTask> listener) {
        this.deleted = false;
        this.context = context;
        this.postId = postId;
        this.listener = listener;
    }

    /**
     * Builds the command JSON and encrypts it with a CryptoHelper keyed by the session's secret
     * key. It sends that as "v" and the plain user id as "t". Any exception prints the trace and
     * returns null.
     */
    protected String request(Void... params) {
        try {
            JSONObject data = new JSONObject();
            data.put("action", "market");
            data.put("actionType", "delete");
            data.put("userid", UserSession.getInstance(this.context).getUserId());
            data.put("idx", this.postId);
            // request body is encrypted with the session token
            String v = CryptoHelper.encode(new CryptoHelper(UserSession.getInstance(this.context).getSecretKey()).encrypt(data.toString()));
            HttpRequest http = new HttpRequest(this.context);
            http.setUrl(AppConfig.marketUrl);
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
     * A null response makes the JSONObject constructor throw, so it ends in the catch with the
     * ".1" error toast. A parsed reply without "delete" shows the server's msg if there is one,
     * else the ".2" toast.
     */
    protected void onResult(String res) {
        super.onPostExecute(res);
        try {
            JSONObject json = new JSONObject(res);
            if (json.getString("result").equals("delete")) {
                Toast.makeText(this.context, "게시물을 삭제하였습니다.", 0).show();
                this.deleted = true;
            } else if (json.has("msg")) {
                Toast.makeText(this.context, json.getString("msg"), 0).show();
            } else {
                Toast.makeText(this.context, "게시물 삭제 중 오류가 발생하였습니다.2", 0).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.context, "게시물 삭제 중 오류가 발생하였습니다.1", 0).show();
        }
        if (listener != null) {
            listener.onResult(this);
        }
    }

    public boolean isDeleted() {
        return this.deleted;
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
