// Stand-in: Universal Image Loader 1.9.5 under the shortened name the code uses; hands on to the real one.
package com.b.a.a.a.b;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

/** Md5FileNameGenerator. */
public class b extends Md5FileNameGenerator {

    /** generate */
    public String a(String imageUri) {
        return generate(imageUri);
    }
}
