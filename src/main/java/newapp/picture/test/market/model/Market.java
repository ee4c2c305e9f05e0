package newapp.picture.test.market.model;

import newapp.picture.test.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One market post, as the server's list sends it.
 */
public class Market
{
    /** 게시물 번호: the paging cursor and the id of delete and report */
    public String idx;
    public String userId;
    public String nickname;
    public String age;
    public String label;
    public String content;
    /** km from this device, as text */
    public String distance;
    /** "Y" photo shown, "C" photo being checked, "N" no photo */
    public String photoState;
    private String gender;
    private String region;
    private String photo;

    public Market (JSONObject json) throws JSONException
    {
        idx = json.getString("idx");
        userId = json.getString("userid");
        nickname = json.optString("nickname");
        age = json.optString("age");
        label = json.optString("label");
        content = json.optString("content");
        distance = json.optString("distance", "0");
        photoState = json.optString("photoState", "N");
        gender = json.optString("sex");
        region = json.optString("region");
        photo = json.optString("photo");
    }

    public String getGender ()
    {
        return gender;
    }

    public String getRegion ()
    {
        return region;
    }

    /** The photo's address; it carries a query, so "&type=thumbNail" can follow it. */
    public String getPhotoUrl ()
    {
        return AppConfig.baseUrl + "/marketPhoto.php?name=" + photo;
    }
}
