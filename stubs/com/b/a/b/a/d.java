// Stand-in: Universal Image Loader 1.9.5 under the shortened name the code uses; hands on to the real one.
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/** ImageScaleType. */
public enum d {
    NONE, NONE_SAFE, IN_SAMPLE_POWER_OF_2, IN_SAMPLE_INT, EXACTLY, EXACTLY_STRETCHED;

    public ImageScaleType real() {
        return ImageScaleType.valueOf(name());
    }
}
