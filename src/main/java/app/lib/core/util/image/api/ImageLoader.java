/*
 * Contract for loading a url into an ImageView, with or without a target size and with or without
 * a completion callback.
 */
package app.lib.core.util.image.api;

import android.widget.ImageView;

import sdk.ad.core.util.image.callback.ImageDisplayCallback;

/**
 * Display side of the image cache (implemented by AbstractImageLoader / ImageCache).
 * Width and height 0 mean no size limit.
 */
public interface ImageLoader {

    void displayWithCallback(String url, ImageView view, ImageDisplayCallback callback);

    void displayWithCallback(String url, ImageView view, int reqWidth, int reqHeight,
                             ImageDisplayCallback callback);

    void displayImage(String url, ImageView view);

    void displayImage(String url, ImageView view, int reqWidth, int reqHeight);
}
