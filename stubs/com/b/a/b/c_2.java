// Stand-in: Universal Image Loader 1.9.5 under the shortened name the code uses; hands on to the real one.
package com.b.a.b;

import android.graphics.drawable.Drawable;

import com.b.a.b.a.d;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/** DisplayImageOptions. */
public class c_2 {
    final DisplayImageOptions real;

    c_2(DisplayImageOptions real) {
        this.real = real;
    }

    /** DisplayImageOptions.Builder. */
    public static class a {
        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        /** showImageOnLoading */
        public a a(int imageRes) {
            builder.showImageOnLoading(imageRes);
            return this;
        }

        /** showImageOnLoading */
        public a a(Drawable drawable) {
            builder.showImageOnLoading(drawable);
            return this;
        }

        /** showImageForEmptyUri */
        public a b(int imageRes) {
            builder.showImageForEmptyUri(imageRes);
            return this;
        }

        /** showImageForEmptyUri */
        public a b(Drawable drawable) {
            builder.showImageForEmptyUri(drawable);
            return this;
        }

        /** showImageOnFail */
        public a c(int imageRes) {
            builder.showImageOnFail(imageRes);
            return this;
        }

        /** showImageOnFail */
        public a c(Drawable drawable) {
            builder.showImageOnFail(drawable);
            return this;
        }

        /** imageScaleType */
        public a a(d scaleType) {
            builder.imageScaleType(scaleType.real());
            return this;
        }

        /** resetViewBeforeLoading */
        public a a(boolean reset) {
            builder.resetViewBeforeLoading(reset);
            return this;
        }

        /** delayBeforeLoading */
        public a d(int delay) {
            builder.delayBeforeLoading(delay);
            return this;
        }

        /** cacheInMemory */
        public a b(boolean cache) {
            builder.cacheInMemory(cache);
            return this;
        }

        /** cacheOnDisk */
        public a c(boolean cache) {
            builder.cacheOnDisk(cache);
            return this;
        }

        /** build */
        public c_2 a() {
            return new c_2(builder.build());
        }
    }
}
