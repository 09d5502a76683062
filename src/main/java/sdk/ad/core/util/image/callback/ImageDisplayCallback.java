/*
 * Contract for putting a loaded bitmap into an ImageView. transform may hand back the bitmap it
 * was given, and onError reports a failed load with a code and a message.
 */
package sdk.ad.core.util.image.callback;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * The one display callback of the image stack (ImageLoader, ImageCache, AbstractImageLoader).
 * transform runs first, its result is set on the view, then onDisplayed; a failed load calls onError.
 */
public interface ImageDisplayCallback {

    /**
     * 展示前处理图片，返回要展示的 bitmap（不处理时原样返回）
     */
    Bitmap transform(String url, Bitmap bitmap);

    void onDisplayed(String url, ImageView imageView, Bitmap bitmap);

    void onError(String url, int code, String msg);
}
