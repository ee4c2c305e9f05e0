/*
 * Holds the photo fields for a profile update. setPhotoData clears hasPhoto, sets photoName to the
 * Base64 of the user id with newlines removed, and builds photoUri from that name and the date.
 */
package newapp.picture.test.profile.request;

import android.util.Base64;

import newapp.picture.test.AppConfig;

public class ProfilePhotoParams {

    public boolean hasPhoto = false;
    public String photoName = "";
    public String photoUri = "";

    public void setPhotoData(String userId, String photoDate){
        this.hasPhoto = false;
        this.photoName = Base64.encodeToString(userId.getBytes(), android.util.Base64.DEFAULT).replace("\n", "");
        this.photoUri = AppConfig.PHOTO_URL + this.photoName + "&photoDate=" + photoDate;
    }
}
