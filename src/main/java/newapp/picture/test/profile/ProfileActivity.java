/*
 * Lets the user edit their profile (photo, nickname, sex, age, one-line intro and push settings)
 * and sends it to the server. onCreate reads the launch action and then builds the views, and
 * building them loads the stored values. A picked gallery image comes back through
 * onActivityResult into handlePickedImage, which writes a rotated copy to the cache directory and
 * records it in profileInfo. saveProfile later sends that profileInfo to ProfileUpdateTask
 * together with the validated form fields. The async tasks report back through ResultCallback, and
 * the flag firstRun decides the layout and where the screen goes after a successful save.
 */
package newapp.picture.test.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import newapp.picture.test.R;
import newapp.picture.test.common.util.AppHelper;
import newapp.picture.test.common.util.BitmapSaver;
import newapp.picture.test.common.util.FilePathUtil;
import newapp.picture.test.common.base.ResultCallback;
import newapp.picture.test.common.base.UserSession;
import newapp.picture.test.profile.request.ProfilePhotoParams;
import newapp.picture.test.profile.task.PhotoCheckTask;
import newapp.picture.test.profile.task.ProfileUpdateTask;
import newapp.picture.test.profile.task.SexCheckTask;
import newapp.picture.test.ui.MainActivity;

public class ProfileActivity extends Activity {
    /**
     * Lowest age that saveProfile accepts. It is also the offset between an age and its spinner
     * position: position = age - 20 + 1, so position 0 maps to age 19 and acts as "not chosen".
     */
    private static final int minBirthBase = 20;
    /**
     * Never assigned here, so it keeps the int default 0. The gallery request and the check in
     * onActivityResult both use this same value.
     */
    protected static int pickImageRequestCode;
    private Context context = this;
    private UserSession preferences = UserSession.getInstance(context);
    private FrameLayout photoFrame;
    private ImageView photoView;
    private TextView photoConfirmText;
    private EditText nicknameEdit;
    private RadioGroup sexGroup;
    private Spinner ageSpinner;
    private EditText introEdit;
    private CheckBox pushSoundCheck;
    private CheckBox pushVibeCheck;
    private CheckBox pushSwitchCheck;
    private Button confirmButton;
    private TextView informationText;
    private ArrayAdapter<CharSequence> ageAdapter;
    /**
     * Set by readLaunchAction before initViews runs. It hides the photo and info views and makes a
     * successful save open MainActivity.
     */
    private boolean firstRun = false;

    /**
     * Stays null until a server photo is found or a picked image is cached, so ProfileUpdateTask
     * can receive null.
     */
    private ProfilePhotoParams profileInfo;

    private ImageLoader imageLoader;
    private DisplayImageOptions photoDisplayOptions;

    public ProfileActivity() {
        imageLoader = ImageLoader.getInstance();
        // EXACTLY scaling with both memory and disk caching is used both for the picked image and
        // for server photos.
        photoDisplayOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
                .resetViewBeforeLoading(false).delayBeforeLoading(0).cacheInMemory(true).cacheOnDisk(true).build();
    }

    /**
     * Only called for a successful pick result. It turns the returned content URI into a file path
     * and loads that file at 360x360. When the load completes, the image is stored in the cache
     * and shown in the photo view.
     */
    private void handlePickedImage(Intent data) {
        String photoPath;
        if (data.getData() != null) {
            photoPath = FilePathUtil.getPath(context, data.getData());
        } else {
            photoPath = null;
        }

        // A missing URI and a path that cannot be resolved both end here with an error toast, and
        // nothing is loaded.
        if (photoPath == null) {
            Toast.makeText(context, "이미지를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        // show image
        ImageSize targetSize = new ImageSize(360, 360);
        imageLoader.loadImage("file://" + photoPath, targetSize, photoDisplayOptions, new SimpleImageLoadingListener() {
            // Created in onLoadingStarted, and each of the three end callbacks dismisses it, so
            // the dialog does not stay on screen.
            ProgressDialog progressDialog;

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                super.onLoadingStarted(imageUri, view);
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Loading..");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // save into cache
                Md5FileNameGenerator digest = new Md5FileNameGenerator();
                String storedImageName = digest.generate(imageUri);

                try {
                    File photoImage = new File(context.getCacheDir(), storedImageName);
                    // Any earlier copy is deleted first, so the PNG below is written into an empty
                    // file.
                    if (photoImage.exists()) {
                        photoImage.delete();
                    }
                    photoImage.createNewFile();

                    // The loaded bitmap is rotated by the EXIF orientation read from the original
                    // file, because the decoded pixels do not include that rotation.
                    Bitmap bitmap = BitmapSaver.rotate(loadedImage,
                            BitmapSaver.getExifOrientation(new File(Uri.parse(imageUri).getPath())));
                    FileOutputStream fos = new FileOutputStream(photoImage);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
                    fos.close();

                    if (profileInfo == null) {
                        profileInfo = new ProfilePhotoParams();
                    }
                    // These fields are what ProfileUpdateTask later receives. photoUri points at
                    // the cached file, and refreshPhoto shows it from there.
                    profileInfo.hasPhoto = true;
                    profileInfo.photoName = storedImageName;
                    profileInfo.photoUri = Uri.fromFile(photoImage).toString();
                    refreshPhoto();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "이미지를 불러오는 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
                }

                progressDialog.dismiss();
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                progressDialog.dismiss();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                super.onLoadingCancelled(imageUri, view);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * A missing "action" extra leaves firstRun false. Only the exact value "first" sets it.
     */
    private void readLaunchAction() {
        // get launching action
        Intent i = getIntent();
        if (i.getStringExtra("action") != null) {

            // firstRun
            if (i.getStringExtra("action").equals("first")) {
                firstRun = true;
            }
        }
    }

    private void initViews() {

        // The image loader must be configured before any displayImage or loadImage call, and the
        // first of those comes later in this method.
        if (imageLoader.isInited() == false) {
            AppHelper.initImageLoader(context);
        }

        photoFrame = (FrameLayout) findViewById(R.id.profile_photo_fl);
        photoView = (ImageView) findViewById(R.id.profile_photo_iv);
        photoConfirmText = (TextView) findViewById(R.id.profile_photo_confirm_tv);
        nicknameEdit = (EditText) findViewById(R.id.nickname_et);
        sexGroup = (RadioGroup) findViewById(R.id.sex_rg);
        ageSpinner = (Spinner) findViewById(R.id.age_sp);
        introEdit = (EditText) findViewById(R.id.intro_et);
        pushSoundCheck = (CheckBox) findViewById(R.id.push_sound_cb);
        pushVibeCheck = (CheckBox) findViewById(R.id.push_vibe_cb);
        pushSwitchCheck = (CheckBox) findViewById(R.id.push_switch_cb);
        confirmButton = (Button) findViewById(R.id.confirm_btn);
        informationText = (TextView) findViewById(R.id.profile_information_tv);

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pick photo
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("image/*");
                // The image type limits the picker to images. The result comes back to
                // onActivityResult with this request code.
                startActivityForResult(i, pickImageRequestCode);
            }
        });

        // The sex choice stays disabled until SexCheckTask reports back.
        sexGroup.setEnabled(false);
        new SexCheckTask(context, new ResultCallback<SexCheckTask>() {
            @Override
            public void onResult(final SexCheckTask task) {
                // replace OnCheckedChangeListener
                sexGroup.setEnabled(true);
                // Once the task result is known, choosing the opposite of a result of "M" or "F"
                // is reverted and task.getMessage() is shown. For example, with result "M",
                // checking the female button re-checks the male one. Any other result, or a choice
                // that matches it, returns without a toast.
                sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (task.getResult().equals("M") && checkedId == R.id.sex_f_rb) {
                            // revert
                            sexGroup.check(R.id.sex_m_rb);
                        } else if (task.getResult().equals("F") && checkedId == R.id.sex_m_rb) {
                            // revert
                            sexGroup.check(R.id.sex_f_rb);
                        } else {
                            return;
                        }
                        Toast.makeText(context, task.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).execute();

        // The spinner items come from R.array.age, and both loadProfile and saveProfile depend on
        // their order matching the minBirthBase offset.
        ageAdapter = ArrayAdapter.createFromResource(this,
                R.array.age, android.R.layout.simple_spinner_item);
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageSpinner.setAdapter(ageAdapter);

        pushSoundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on sound or vibration clears the "push off" box.
                if (isChecked) {
                    pushSwitchCheck.setChecked(false);
                }
                preferences.setPushSound(isChecked);
            }
        });

        pushVibeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pushSwitchCheck.setChecked(false);
                }
                preferences.setPushVibe(isChecked);
            }
        });

        pushSwitchCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch box means "push off", so its value is stored inverted. Checking it
                // also clears sound and vibration, and their listeners then store false for both.
                if (isChecked) {
                    pushSoundCheck.setChecked(false);
                    pushVibeCheck.setChecked(false);
                }
                preferences.setPushEnabled(!isChecked);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // update main profile info
                saveProfile();
            }
        });

        // On the first run only the profile fields are shown. The photo frame and the info text
        // appear only when editing later.
        if (firstRun == true) {
            photoFrame.setVisibility(View.GONE);
            informationText.setVisibility(View.GONE);
        } else {
            photoFrame.setVisibility(View.VISIBLE);
            informationText.setVisibility(View.VISIBLE);
        }

        // load profile
        loadProfile();
    }

    /**
     * The photo check runs asynchronously, and the form fields below are filled right away from
     * preferences, without waiting for it.
     */
    private void loadProfile() {
        // check photo
        new PhotoCheckTask(context, preferences.getUserId(), new ResultCallback<PhotoCheckTask>() {
            @Override
            public void onResult(PhotoCheckTask result) {
                if (result.isSucceeded()) {
                    // A photo flagged "Y" replaces profileInfo with server data. Its thumbnail is
                    // shown by appending the type parameter to photoUri.
                    if (result.getPhotoYn().equals("Y")) {
                        profileInfo = new ProfilePhotoParams();
                        profileInfo.setPhotoData(
                                result.getUserId(), result.getPhotoDate());
                        imageLoader.displayImage(profileInfo.photoUri + "&type=thumbNail", photoView, photoDisplayOptions);
                        if (result.getPhotoConfirmYn().equals("N")) {
                            photoConfirmText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }).execute();

        nicknameEdit.setText(preferences.getNickname());
        // Only the two stored gender labels check a button. Any other value leaves both unchecked,
        // which saveProfile will reject.
        if (preferences.getGender().equals("남")) {
            sexGroup.check(R.id.sex_m_rb);
        } else if (preferences.getGender().equals("여")) {
            sexGroup.check(R.id.sex_f_rb);
        }
        // Worked example: age 25 gives position 6. A stored age above the list, or below 19, falls
        // back to position 0, which means "not chosen".
        int index = preferences.getAge() - minBirthBase + 1;
        if (index >= ageAdapter.getCount() || index < 0) {
            index = 0;
        }
        ageSpinner.setSelection(index);
        introEdit.setText(preferences.getIntro());
        // The order matters. If push is stored as disabled, checking the switch last clears sound
        // and vibration, and their listeners then save false for both.
        pushSoundCheck.setChecked(preferences.isPushSound());
        pushVibeCheck.setChecked(preferences.isPushVibe());
        pushSwitchCheck.setChecked(!preferences.isPushEnabled());
    }

    /**
     * Validation stops at the first failing rule, with one toast: nickname present and 2 to 8
     * characters after trimming, sex chosen, age chosen, then intro present.
     */
    private void saveProfile() {
        String nickname = nicknameEdit.getText().toString().trim();
        String sex = "";
        if (sexGroup.getCheckedRadioButtonId() == R.id.sex_m_rb) {
            sex = "M";
        } else if (sexGroup.getCheckedRadioButtonId() == R.id.sex_f_rb) {
            sex = "F";
        }
        // This is the inverse of the mapping in loadProfile. Position 6 gives 25, and position 0
        // gives 19, which fails the minBirthBase check below.
        int age = ageSpinner.getSelectedItemPosition() + minBirthBase - 1;
        String intro = introEdit.getText().toString().trim();

        if (nickname == null || nickname.equals("")) {
            Toast.makeText(context, "닉네임을 입력해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        } else if (nickname.length() < 2 || nickname.length() > 8) {
            Toast.makeText(context, "닉네임을 2~8자 이내로 입력해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (sex == null || sex.equals("")) {
            Toast.makeText(context, "성별을 선택해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (age < minBirthBase) {
            Toast.makeText(context, "나이를 선택해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (intro == null || intro.equals("")) {
            Toast.makeText(context, "한줄소개를 입력해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The server receives the value returned by AppHelper.calcAge for the chosen age, not the
        // age itself.
        int birthYear = AppHelper.calcAge(age);

        HashMap<String, String> profileInfoParams = new HashMap<>();
        profileInfoParams.put("nickname", nickname);
        profileInfoParams.put("sex", sex);
        profileInfoParams.put("birthYear", Integer.toString(birthYear));
        profileInfoParams.put("intro", intro);

        // profileInfo is passed as it is. It may be null, hold server photo data, or hold a newly
        // cached picked image.
        new ProfileUpdateTask(context, profileInfoParams, profileInfo, new ResultCallback<ProfileUpdateTask>() {
            @Override
            public void onResult(ProfileUpdateTask result) {
                // On failure nothing is shown here and the screen stays open. On success a first
                // run continues to MainActivity, and the screen always closes.
                if (result.isSucceeded()) {
                    Toast.makeText(context, "프로필을 수정하였습니다.", Toast.LENGTH_SHORT).show();
                    if (firstRun == true) {
                        Intent i = new Intent(context, MainActivity.class);
                        startActivity(i);
                    }
                    finish();
                }
            }
        }).execute();
    }

    /**
     * Any exception from displayImage is only printed, so a failed refresh leaves the previous
     * image in place.
     */
    protected void refreshPhoto() {
        try {
            imageLoader.displayImage(profileInfo.photoUri, photoView, photoDisplayOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // -1 is Activity.RESULT_OK. A cancelled pick sends no usable data, so it is ignored.
        if(resultCode==-1) {
            // image pick success

            if (requestCode == pickImageRequestCode) {
                handlePickedImage(data);
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before the content view is set.
        AppHelper.setSecureWindow(this);

        // The window feature must be requested before setContentView, which would otherwise throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_profile);

        // Must come before initViews, which reads firstRun to choose which views to show.
        readLaunchAction();
        initViews();
    }

}
