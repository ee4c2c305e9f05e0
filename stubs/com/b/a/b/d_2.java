// Stand-in: Universal Image Loader 1.9.5 under the shortened name the code uses; hands on to the real one.
package com.b.a.b;

import android.widget.ImageView;

import com.b.a.b.a.e;
import com.b.a.b.f.c;
import com.nostra13.universalimageloader.core.ImageLoader;

/** ImageLoader. */
public class d_2 {
    private static final d_2 INSTANCE = new d_2();

    /** getInstance */
    public static d_2 a() {
        return INSTANCE;
    }

    /** init */
    public void a(e_2 configuration) {
        ImageLoader.getInstance().init(configuration.real);
    }

    /** isInited */
    public boolean b() {
        return ImageLoader.getInstance().isInited();
    }

    /** clearMemoryCache */
    public void c() {
        ImageLoader.getInstance().clearMemoryCache();
    }

    /** getLoadingUriForView */
    public String a(ImageView imageView) {
        return ImageLoader.getInstance().getLoadingUriForView(imageView);
    }

    /** cancelDisplayTask */
    public void b(ImageView imageView) {
        ImageLoader.getInstance().cancelDisplayTask(imageView);
    }

    /** displayImage */
    public void a(String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView);
    }

    /** displayImage */
    public void a(String uri, ImageView imageView, c_2 options) {
        ImageLoader.getInstance().displayImage(uri, imageView, options.real);
    }

    /** displayImage */
    public void a(String uri, ImageView imageView, c_2 options, c listener) {
        ImageLoader.getInstance().displayImage(uri, imageView, options.real, listener);
    }

    /** loadImage: the bitmap at the target size, with no view */
    public void a(String uri, e targetSize, c_2 options, c listener) {
        ImageLoader.getInstance().loadImage(uri, targetSize, options.real, listener);
    }
}
