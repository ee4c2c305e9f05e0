// Stand-in: Universal Image Loader 1.9.5 under the shortened name the code uses; hands on to the real one.
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.ImageSize;

/** ImageSize. */
public class e extends ImageSize {
    public e(int width, int height) {
        super(width, height);
    }
}
