/*
 * Asks the server, off the main thread, whether a given user has a profile photo. doInBackground
 * builds a JSON request, encrypts it with the session's secret key and posts it. onPostExecute
 * parses the reply on the UI thread, fills the photo fields and the succeeded flag, and shows a
 * toast on failure. It then notifies the callback, so callers read the outcome through the
 * getters.
 */
package newapp.picture.test.profile.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.common.net.CryptoHelper;
import com.common.net.HttpRequest;

import newapp.picture.test.AppConfig;
import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.common.base.UserSession;

import org.json.JSONObject;

public class PhotoCheckTask extends AsyncTask {

    private Context context;
    private UserSession userSession;
    private String userId;

    private ResultCallback<PhotoCheckTask> callback;
    private boolean succeeded = false;

    private String photoYn;
    private String photoConfirmYn;
    private String photoDate;

    public PhotoCheckTask(Context context, String userId, ResultCallback<PhotoCheckTask> callback){
        this.context = context;
        this.userId = userId;

        this.callback = callback;
        this.userSession = UserSession.getInstance(context);
    }

    /**
     * Returns the raw response string, or null if building, encrypting or sending throws; args is
     * not used.
     */
    protected String requestPhotoCheck(Object[] args){

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("action", "profile");
            jsonObj.put("actionType", "photoCheck");
            jsonObj.put("userid", userId);

            // The whole JSON goes encrypted in the single 'v' parameter, while 't' carries the
            // session's own user id, which need not be the userId being checked.
            String v = CryptoHelper.encode(new CryptoHelper(this.userSession.getSecretKey()).encrypt(jsonObj.toString()));
            HttpRequest adr = new HttpRequest(context);
            adr.setUrl(AppConfig.SERVER_URL);
            adr.setReferer(AppConfig.SERVER_URL);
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

    public boolean isSucceeded(){
        return succeeded;
    }

    public String getUserId() {
        return userId;
    }

    public String getPhotoYn() {
        return photoYn;
    }

    public String getPhotoConfirmYn(){
        return photoConfirmYn;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return this.requestPhotoCheck(args);
    }

    public String getPhotoDate() {
        return photoDate;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        try {
            // A null or non-JSON response throws here and falls to the catch, which shows the
            // generic error toast.
            JSONObject jsonObject = new JSONObject((String) o);
            if (jsonObject.getString("result").equals("success")) {
                // Absent flags default to "N" and an absent date to an empty string, so a success
                // reply always leaves usable values.
                photoYn = jsonObject.optString("photoYN", "N");
                photoConfirmYn = jsonObject.optString("photoConfirmYN", "N");
                photoDate = jsonObject.optString("photoDate", "");
                succeeded = true;

            } else {
                Toast newToast = null;
                if (jsonObject.has("msg"))
                    newToast = Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                else
                    newToast = Toast.makeText(context, "정보를 불러오는 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT);
                newToast.show();
            }
        } catch(Exception e){
            e.printStackTrace();
            Toast.makeText(context, "정보를 불러오는 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();

        }


        // The callback runs on success and failure alike, so it must check isSucceeded first; the
        // getters stay null after a failure.
        if(callback != null){
            callback.onResult(this);
        }
    }
}
