/*
 * Sends profile edits, and optionally a photo file, to the server behind a cancellable progress
 * dialog. onPreExecute shows the dialog and doInBackground posts the encrypted field set.
 * onPostExecute copies any returned nickname, sex, birth year and intro into the user session,
 * then dismisses the dialog and calls back. The dialog's cancel button cancels the task, so
 * onCancelled runs instead and also dismisses and calls back. Both completion paths use the dialog
 * created in onPreExecute, so the task must be started with execute.
 */
package newapp.picture.test.profile.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.common.net.CryptoHelper;
import com.common.net.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import newapp.picture.test.AppConfig;
import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.profile.request.ProfilePhotoParams;

import org.json.JSONObject;

public class ProfileUpdateTask extends AsyncTask {

    private Context context;
    private UserSession userSession;
    private HashMap<String, String> profileFields;
    private ProfilePhotoParams photoParams;
    private ResultCallback<ProfileUpdateTask> callback;
    private boolean succeeded = false;
    private ProgressDialog progressDialog;

    public ProfileUpdateTask(Context context, HashMap<String, String> profileFields, ProfilePhotoParams photoParams, ResultCallback<ProfileUpdateTask> callback){
        this.context = context;
        this.profileFields = profileFields;
        this.photoParams = photoParams;
        this.callback = callback;
        this.userSession = UserSession.getInstance(context);
    }

    /**
     * Returns the raw response, or null if any step throws, including opening the photo file; args
     * is not used.
     */
    protected String requestProfileUpdate(Object[] args){

        try {

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("action", "profile");
            jsonObj.put("actionType", "modify");
            jsonObj.put("userid", this.userSession.getUserId());

            Iterator<Map.Entry<String, String>> itr = profileFields.entrySet().iterator();
            while(itr.hasNext())
            {
                Map.Entry<String, String> entry = itr.next();
                // Each value is URL-encoded as UTF-8 before it goes into the JSON, so "a b" is
                // sent as "a+b"; a null value makes URLEncoder throw and the whole request returns
                // null.
                jsonObj.put(entry.getKey(), URLEncoder.encode(entry.getValue(), "UTF-8"));
            }


            String v = CryptoHelper.encode(new CryptoHelper(this.userSession.getSecretKey()).encrypt(jsonObj.toString()));
            HttpRequest adr = new HttpRequest(context);
            adr.setUrl(AppConfig.SERVER_URL);
            adr.setReferer(AppConfig.SERVER_URL);
            adr.setPost(true);
            adr.addParam("v", v);
            adr.addParam("t", this.userSession.getUserId());
            // A photo is attached only when hasPhoto is set. photoUri must then be an absolute
            // file: URI, because new File(URI) rejects other forms. The part name joins "photo"
            // and photoName with a comma.
            if(photoParams != null && photoParams.hasPhoto) {
                File file = new File(new URI(photoParams.photoUri));
                FileInputStream is = new FileInputStream(file);
                adr.addFile("photo," + this.photoParams.photoName, is);
            }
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

    @Override
    protected Object doInBackground(Object[] args) {
        return this.requestProfileUpdate(args);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // A cancelled task never reaches onPostExecute, so the dialog is dismissed here; succeeded
        // stays false, which tells the callback nothing was saved.
        this.progressDialog.dismiss();

        if(callback != null){
            callback.onResult(this);
        }

    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        try {
            JSONObject jsonObject = new JSONObject((String) o);
            if (jsonObject.getString("result").equals("success")) {

                // Only fields present in the reply overwrite the session; the others keep their
                // stored values.
                if(jsonObject.has("nickname")) userSession.setNickname(jsonObject.optString("nickname", ""));
                if(jsonObject.has("sex")) userSession.setGender(jsonObject.optString("sex", ""));
                // The birth year is stored as an age through AppHelper.calcAge; a non-numeric
                // birthYear is passed on as 0.
                if(jsonObject.has("birthYear")) userSession.setAge(AppHelper.calcAge(jsonObject.optInt("birthYear", 0)));
                if(jsonObject.has("intro")) userSession.setIntro(jsonObject.optString("intro", ""));

                succeeded = true;

            } else {
                Toast newToast = null;
                if (jsonObject.has("msg"))
                    newToast = Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                else
                    newToast = Toast.makeText(context, "프로필 수정 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT);
                newToast.show();
            }
        } catch(Exception e){
            e.printStackTrace();
            Toast.makeText(context, "프로필 수정 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();

        }

        // Dismissed after the reply is handled, whatever the outcome, and before the callback
        // runs.
        this.progressDialog.dismiss();

        if(callback != null){
            callback.onResult(this);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();



        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage("데이터를 서버로 전송중입니다.");
        // The negative button calls cancel(true), which can interrupt the running request and
        // routes completion to onCancelled.
        this.progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProfileUpdateTask.this.cancel(true);
            }
        });
        this.progressDialog.show();
    }
}
