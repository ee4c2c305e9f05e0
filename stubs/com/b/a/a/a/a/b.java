// Stand-in: Universal Image Loader 1.9.5 under the shortened name the code uses; hands on to the real one.
package com.b.a.a.a.a;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;

import java.io.File;

/** UnlimitedDiskCache. */
public class b extends UnlimitedDiskCache {
    public b(File cacheDir) {
        super(cacheDir);
    }
}
