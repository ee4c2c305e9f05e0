package com.rentanix.adlib.platform;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * Builds the device part of ad request queries and the cache keys for request URLs.
 */
public final class PlatformManager {
    private static PlatformManager instance;

    public static PlatformManager getInstance() {
        if (instance == null) {
            instance = new PlatformManager();
        }
        return instance;
    }

    /**
     * A query holding the device's parameters; the app's package is added when context is set.
     */
    public Uri.Builder createQueryBuilder(Context context) {
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("os", "android");
        builder.appendQueryParameter("osver", Build.VERSION.RELEASE);
        builder.appendQueryParameter("model", Build.MODEL);
        builder.appendQueryParameter("lang", Locale.getDefault().getLanguage());
        if (context != null) {
            builder.appendQueryParameter("app", context.getPackageName());
        }
        return builder;
    }

    /**
     * The MD5 hex digest of url; url itself if no digest is available.
     */
    public String makeCacheKey(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return url;
        }
    }
}
