/*
 * Asks the server whether the current user may change their sex setting. The encrypted request is
 * posted in the background. onPostExecute stores the reply's result and message and then always
 * calls back, so the caller decides what result means.
 */
package newapp.picture.test.profile.task;

import android.content.Context;
import android.os.AsyncTask;

import com.common.net.CryptoHelper;
import com.common.net.HttpRequest;

import newapp.picture.test.AppConfig;
import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.common.base.UserSession;

import org.json.JSONObject;

public class SexCheckTask extends AsyncTask {

    private ResultCallback<SexCheckTask> callback;
    private Context context;
    private String result = "";

    private String message = "";
    private UserSession userSession;

    public SexCheckTask(Context context, ResultCallback<SexCheckTask> callback){
        this.context = context;
        this.callback = callback;
        this.userSession = UserSession.getInstance(context);

    }

    public String getResult(){
        return result;
    }

    public String getMessage(){
        return message;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("action", "sexCheck");
            jsonObj.put("userid", userSession.getUserId());

            // This local shadows the message field, so building the request leaves what getMessage
            // returns untouched.
            String message = jsonObj.toString();
            String v = CryptoHelper.encode(new CryptoHelper(this.userSession.getSecretKey()).encrypt(message));
            HttpRequest adr = new HttpRequest(context);
            adr.setUrl(AppConfig.SERVER_URL);
            adr.setPost(true);
            adr.addParam("v", v);
            adr.addParam("t", this.userSession.getUserId());
            adr.execute();
            return adr.getResponse();

        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        try {
            // If the reply cannot be parsed, both fields keep their empty defaults. A parsed reply
            // without msg gets the built-in notice that the change is allowed once a week.
            JSONObject jsonObject = new JSONObject((String) o);
            this.result = jsonObject.optString("result", "");
            this.message = jsonObject.optString("msg", "성별 변경은 일주일에 한번만 가능합니다.");
        } catch (Exception e){
            e.printStackTrace();
        }
        if(callback != null){
            callback.onResult(this);
        }
    }
}
