// Stand-in: Universal Image Loader 1.9.5 under the shortened name the code uses; hands on to the real one.
package com.b.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/** ImageLoaderConfiguration. */
public class e_2 {
    final ImageLoaderConfiguration real;

    e_2(ImageLoaderConfiguration real) {
        this.real = real;
    }

    /** ImageLoaderConfiguration.Builder. */
    public static class a {
        private final ImageLoaderConfiguration.Builder builder;

        public a(Context context) {
            builder = new ImageLoaderConfiguration.Builder(context);
        }

        /** diskCacheExtraOptions */
        public a a(int maxWidth, int maxHeight, BitmapProcessor processor) {
            builder.diskCacheExtraOptions(maxWidth, maxHeight, processor);
            return this;
        }

        /** denyCacheImageMultipleSizesInMemory */
        public a a() {
            builder.denyCacheImageMultipleSizesInMemory();
            return this;
        }

        /** memoryCache */
        public a a(MemoryCache cache) {
            builder.memoryCache(cache);
            return this;
        }

        /** memoryCacheSize */
        public a b(int size) {
            builder.memoryCacheSize(size);
            return this;
        }

        /** memoryCacheSizePercentage */
        public a c(int percentage) {
            builder.memoryCacheSizePercentage(percentage);
            return this;
        }

        /** diskCacheSize */
        public a d(int size) {
            builder.diskCacheSize(size);
            return this;
        }

        /** diskCacheFileCount */
        public a e(int count) {
            builder.diskCacheFileCount(count);
            return this;
        }

        /** threadPoolSize */
        public a a(int size) {
            builder.threadPoolSize(size);
            return this;
        }

        /** defaultDisplayImageOptions */
        public a a(c_2 options) {
            builder.defaultDisplayImageOptions(options.real);
            return this;
        }

        /** diskCache */
        public a a(DiskCache cache) {
            builder.diskCache(cache);
            return this;
        }

        /** diskCacheFileNameGenerator */
        public a a(FileNameGenerator generator) {
            builder.diskCacheFileNameGenerator(generator);
            return this;
        }

        /** build */
        public e_2 b() {
            return new e_2(builder.build());
        }
    }
}
