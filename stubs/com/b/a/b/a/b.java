// Stand-in: Universal Image Loader 1.9.5 under the shortened name the code uses; hands on to the real one.
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

/** FailReason. */
public class b extends FailReason {
    public b(FailReason reason) {
        super(reason.getType(), reason.getCause());
    }
}
