/*
 * Stand-in for the image binder of the MTop client library (not served by any registry): it puts
 * a picture fetched from an address into an ImageView, handing the work on to Universal Image
 * Loader, which it sets up with its defaults where the app has not.
 */
package android.taobao.imagebinder;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageBinder {

    public ImageBinder(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    public void setImageDrawable(String url, ImageView view) {
        ImageLoader.getInstance().displayImage(url, view);
    }
}
