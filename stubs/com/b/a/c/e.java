// Stand-in: Universal Image Loader 1.9.5 under the shortened name the code uses; hands on to the real one.
package com.b.a.c;

import android.content.Context;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/** StorageUtils. */
public class e {
    public static File a(Context context) {
        return StorageUtils.getCacheDirectory(context);
    }
}
