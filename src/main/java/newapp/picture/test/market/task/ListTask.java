/*
 * Fetches one page of market posts and puts them into the MarketList the caller passes in,
 * changing that list on the UI thread. request sends an encrypted list command with the category,
 * the user id, the location from AppConfig, and length and lastIdx when they are set. onResult
 * parses the reply as a JSON array of Market objects, records how many were added and whether
 * parsing finished, then always calls the listener.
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
import newapp.picture.test.market.model.Market;
import newapp.picture.test.market.model.MarketList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListTask extends AsyncTask {
    private Context context;
    /**
     * Number of posts this response added, read through getCount after the listener fires. 0 means
     * an empty page.
     */
    private int count;
    private String category;
    private boolean loaded;
    private int length;
    /**
     * 0 marks a first-page load: it is not sent to the server, and onResult clears the list before
     * adding.
     */
    private int lastIdx;
    private MarketList markets;
    private ResultCallback<ListTask> listener;

    public ListTask(Context context, MarketList markets, String category, int length, int lastIdx, ResultCallback<ListTask> listener) {
        this.loaded = false;
        this.count = 0;
        this.context = context;
        this.markets = markets;
        this.category = category;
        this.length = length;
        this.lastIdx = lastIdx;
        this.listener = listener;
    }

    protected String request(Void... params) {
        try {
            JSONObject data = new JSONObject();
            data.put("action", "market");
            data.put("actionType", "list");
            data.put("category", category);
            data.put("userid", UserSession.getInstance(this.context).getUserId());
            data.put("latitude", AppConfig.latitude);
            data.put("longitude", AppConfig.longitude);
            data.put("app", "youngtalk");
            // length and lastIdx are sent only when they are above 0, so 0 leaves both to the
            // server's defaults.
            if (this.length > 0) {
                data.put("length", this.length);
            }
            if (this.lastIdx > 0) {
                data.put("lastIdx", this.lastIdx);
            }
            // request body is encrypted with the session token
            String v = CryptoHelper.encode(new CryptoHelper(UserSession.getInstance(this.context).getSecretKey()).encrypt(data.toString()));
            HttpRequest http = new HttpRequest(this.context);
            http.setUrl(AppConfig.marketUrl);
            http.setPost(true);
            http.addParam("v", v);
            http.addParam("t", UserSession.getInstance(this.context).getUserId());
            http.execute();
            // Returns null after any exception, and onResult then fails to parse it.
            return http.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected void onResult(String res) {
        super.onPostExecute(res);
        try {
            JSONArray response = new JSONArray(res);
            // a first page replaces the list, later pages append
            if (this.lastIdx == 0) {
                // The list is cleared only after the reply parses as an array, so a failed
                // first-page request keeps the old posts.
                this.markets.clear();
            }
            for (int i = 0; i < response.length(); i++) {
                // If a Market fails to build partway through, the posts before it stay added and
                // count includes them, but loaded remains false.
                this.markets.add(new Market(response.getJSONObject(i)));
                this.count++;
            }
            this.loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.context, "게시물을 불러오는 중 오류가 발생하였습니다.1", 0).show();
        }
        if (listener != null) {
            listener.onResult(this);
        }
    }

    /**
     * True only when every element of the reply was parsed and added.
     */
    public boolean isLoaded() {
        return this.loaded;
    }

    public int getCount() {
        return this.count;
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
