// Stand-in: Universal Image Loader 1.9.5 under the shortened name the code uses; hands on to the real one.
package com.b.a.a.b.a;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;

/** LruMemoryCache. */
public class b extends LruMemoryCache {
    public b(int maxSize) {
        super(maxSize);
    }
}
