package kr.dorvidex.adcast.module;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;

import kr.dorvidex.adcast.ui.DrawableResource;

public class Common {
	public final static String GOOGLE_ACCOUNT_KEY = "GOOGLE_ACCOUNT";
	public final static String GOOGLE_PASSWORD = "GOOGLE_PASSWORD";
	
	public final static String GOOGLE_CREDENTIAL_KEY = "GOOGLE_CREDENTIAL_KEY";
	
	public static Callable<Void> globalCallableFunction;
	
	/**
	 * Global Callable Function
	 * Callable Function을 전역적으로 사용하고 싶을 경우 사용.
	 * @param callableFunc
	 */
	public static void setGlobalCallableFunction(Callable<Void> callableFunc){
		globalCallableFunction = callableFunc;
	}
	
	/**
	 * Block Screen Capturing
	 * 화면 캡쳐를 방지하는 코드
	 * @param activity
	 */
	public static void blockScreenCapturing(Activity activity){
		activity.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
	}

	/**
	 * InArray Check
	 * Indexed Array 에 검색할 값이 존재하는지 확인하는 메서드
	 * 
	 * @param needle
	 * @param haystack
	 * @return boolean
	 */
	public static boolean inArray(String needle, String[] haystack) {
		for (String element : haystack) {
			if (element.equals(needle)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Dip to Px
	 * 
	 * @param context
	 * @param dp
	 * @return
	 */
	public static int dp(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Application 설치여부 확인하는 메서드
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean isInstalled(Context context, String packageName) {
		PackageManager pkgmanager = context.getPackageManager();

		try {
			pkgmanager.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Application 을 실행하는 메서드
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean runApplication(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();

		try {
			Intent it = pm.getLaunchIntentForPackage(packageName);
			context.startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}

	/**
	 * 네트워크 환경 확인
	 * 
	 * @param context
	 * @return
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		String networkType = "";

		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				networkType = "wifi";
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				networkType = "lte";
			}
		}
		return networkType;
	}
	
	/**
	 * Device의 SDK 버전을 반환하는 메서드
	 * @return int
	 */
	public static int getSdkVersion(){
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Acquire unique id value of device
	 * 
	 * @return
	 */
	private static String getDeviceId(Context context) {
		String udid;

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			udid = tm.getDeviceId();
		} catch (SecurityException e) {
			// from Android 10, or without the phone-state permission: the Android id below
			udid = null;
		}

		if (udid == null) {
			udid = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}

		return udid;
	}

	/**
	 * Acquire the name of the first Google account, or an empty string
	 * 
	 * @return
	 */
	private static String getEmail(Context context) {
		Account[] accounts = AccountManager.get(context).getAccounts();
		for (Account account : accounts) {
			if (account.type.equals("com.google")) {
				return account.name;
			}
		}

		return "";
	}

	/**
	 * Acquire device's phone number
	 * 
	 * @return
	 */
	private static String getMobile(Context context) {
		String phoneNum = "";

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			phoneNum = tm.getLine1Number();
		} catch (SecurityException e) {
			// without the phone-state permission: no number
		}

		if (phoneNum == null)
			phoneNum = "";

		return phoneNum;
	}

	/**
	 * Generate MD5 hash function
	 * 
	 * @param string
	 * @return
	 */
	private static String getMD5Hash(String string) {
		MessageDigest digest;

		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(string.getBytes(), 0, string.length());

			BigInteger hash = new BigInteger(1, digest.digest());
			return hash.toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Generate Base64 hash function
	 * 
	 * @param string
	 * @return
	 */
	private static String getBase64Hash(String string) {
		return new String(android.util.Base64.encode(string.getBytes(), 0));
	}
	
	/**
	 * Acquire ADCAST_APP_ID from the application meta-data
	 * 
	 * @param context
	 * @return AppId
	 */
	public static String getAppId(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = applicationInfo.metaData;
			return bundle.getString("ADCAST_APP_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Acquire user key using device id and generate md5 hash
	 * 
	 * @return UserKey
	 */
	public static String getUserKey(Context context) {
		String userKey = getDeviceId(context);
		userKey = getMD5Hash(userKey);

		return userKey.trim().replace("\n", "");
	}

	/**
	 * Acquire user id using device id and generate base64 hash
	 * 
	 * @return UserId
	 */
	public static String getUserId(Context context) {
		String userId = getDeviceId(context);
		userId = getBase64Hash(userId);

		return userId.trim().replace("\n", "");
	}

	/**
	 * 생성된 hash key 값 및 사용자의 이메일정보 및 전화번호를 저장한다.
	 * 
	 */
	public static boolean checkDevice(Context context) {
		SharedPreferences mPref = context.getSharedPreferences(
				"kr.dorvidex.adcast", Context.MODE_PRIVATE);

		String prefUserId = mPref.getString("userId", null);
		String prefUserKey = mPref.getString("userKey", null);
		String prefEmail = mPref.getString("email", null);
		String prefMobile = mPref.getString("mobile", null);

		/* 등록정보 확인 */
		if (prefUserId == null || prefUserKey == null || prefEmail == null
				|| prefMobile == null) {
			prefUserId = Common.getUserId(context);
			prefUserKey = Common.getUserKey(context);
			prefEmail = Common.getEmail(context);
			prefMobile = Common.getMobile(context);

			SharedPreferences.Editor mEdit = mPref.edit();
			mEdit.putString("userId", prefUserId);
			mEdit.putString("userKey", prefUserKey);
			mEdit.putString("email", prefEmail);
			mEdit.putString("mobile", prefMobile);
			mEdit.commit();
		}

		/* 이상유무 확인 */
		if (prefUserId.equals(Common.getUserId(context))
				&& prefUserKey.equals(Common.getUserKey(context))
				&& prefEmail.equals(Common.getEmail(context))
				&& prefMobile.equals(Common.getMobile(context))) {
			/* 기기 정보 저장 */
			Config.USER_ID = prefUserId;
			Config.USER_KEY = prefUserKey;
			Config.EMAIL = prefEmail;
			Config.MOBILE = prefMobile;
		} else {
			return false;
		}

		return true;
	}
	
	/**
	 * Android Universal Image Loader 초기화
	 * 
	 * @param context
	 */
	public static void initAUIL(Context context) {
		File cacheDir = StorageUtils.getCacheDirectory(context);
		
        DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(DrawableResource.empty())
		.showImageForEmptyUri(DrawableResource.empty())
		.showImageOnFail(DrawableResource.empty())
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.resetViewBeforeLoading(true)
		.delayBeforeLoading(0)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
        
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.diskCacheExtraOptions(300, 300, null)
		.denyCacheImageMultipleSizesInMemory()
		.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
		.memoryCacheSize(2 * 1024 * 1024)
		.memoryCacheSizePercentage(13)
		.diskCacheSize(50 * 1024 * 1024)
		.diskCacheFileCount(100)
		.threadPoolSize(3)
		.defaultDisplayImageOptions(options)
		.diskCache(new UnlimitedDiskCache(cacheDir))
		.diskCacheSize(50 * 1024 * 1024)
		.diskCacheFileCount(100)
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.build();
		ImageLoader.getInstance().init(config);
	}
}
