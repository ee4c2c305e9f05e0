/*
 * Listens for broadcasts whose data URI names a package. It loads the watch list that doAlert's
 * "packadd" command saves in the "PackageList" preferences, and reports a listed package through
 * BrabelorSession.putCPI. A nonzero status in the callback removes that package and rewrites the
 * list; status 1 also shows a toast with the app's label.
 */
package com.brabelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.brabelor.http.util.RedLog;
import com.brabelor.lib.BrabelorSession;
import com.brabelor.lib.SessionCallback;

import java.util.ArrayList;
import java.util.List;

public class IntentReceiver extends BroadcastReceiver {
	Context mContext;
	PackageManager mPm;
	String packageName;
	SharedPreferences prefs;
	/**
	 * The list is a field that onReceive appends to without clearing, so it also holds entries
	 * loaded by earlier calls on this instance.
	 */
	ArrayList<String> packageList = new ArrayList<String>();

	@Override
	public void onReceive(Context context, Intent intent) {
		RedLog.d("IntentReceiver>> PACKAGE_OBSERVER_Intent action = " + intent.getAction());
		RedLog.d("IntentReceiver>> PACKAGE_OBSERVER_Intent data = " + intent.getData());

		Uri uri = intent.getData();

		if (uri != null) {
			RedLog.d("IntentReceiver>> Uri: " + uri.toString());
			// For "package:com.example.app" the scheme-specific part is "com.example.app".
			packageName = uri.getSchemeSpecificPart();
			RedLog.d("IntentReceiver>> packageName: " + packageName);
			prefs = context.getSharedPreferences("PackageList", Context.MODE_PRIVATE);
			int size = prefs.getInt("PL_size", 0);
			for (int i = 0; i < size; i++) {
				packageList.add(prefs.getString("PN_" + i, null));
			}
			RedLog.d("IntentReceiver>> PackageList: " + packageList.toString());
			if (packageList.contains(packageName)) {
				mContext = context;
				mPm = mContext.getPackageManager();
				BrabelorSession.putCPI(mContext, packageName, new SessionCallback() {
					@Override
					public void onResult(Context context, Object resultData) {
						if (resultData != null) {
							// The unboxing cast requires resultData to be an Integer.
							final int status = (Integer) resultData;
							RedLog.d("IntentReceiver>> putCPI onResult>> status : " + status);
							if (status != 0) {
								// Preferences are rewritten only when removal actually found the
								// package.
								if (packageList.remove(packageName)) {
									// 배열에서 삭제 성공시, SharedPreferences 갱신
									SharedPreferences.Editor editor = prefs.edit();
									editor.clear();
									editor.putInt("PL_size", packageList.size());
									for (int i = 0; i < packageList.size(); i++) {
										editor.remove("PN_" + i);
										editor.putString("PN_" + i, packageList.get(i));
									}
									editor.commit();
								}
								if (status == 1) {
									// 설치확인/적립, 토스트 메시지 생성
									List<ApplicationInfo> packages = mPm.getInstalledApplications(PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_UNINSTALLED_PACKAGES);
									// Stays null if the package is not listed, so the toast then
									// reads "[null]".
									String packageLabelName = null;
									for (ApplicationInfo packageInfo : packages) {
										if (packageInfo.packageName.equals(packageName)) {
											packageLabelName = packageInfo.loadLabel(mPm).toString();
											break;
										}
									}
									Toast.makeText(mContext, "[" + packageLabelName + "] 설치확인/적립되었습니다.", Toast.LENGTH_SHORT).show();
								}
							}
						} else {
							RedLog.d("IntentReceiver>> putCPI 조회  결과 없음.");
						}
					}

				});
			}
		}
	}
}
