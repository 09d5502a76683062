/*
 * A static front for the ImageCache singleton. preload and preloadResource hand it a context, a
 * cache directory and optionally a memory size, and every other method forwards display, disk
 * caching, removal and clearing requests to that same instance. The overloads without a size call
 * the sized versions with width and height 0.
 */
package sdk.ad.core.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import sdk.ad.core.util.image.callback.ImageDisplayCallback;
import app.imageloader.ImageCache;
import app.imageloader.ImageLoadTask;

public class ImageLoader {


    /**
     * Private, so the class is used only through its static methods.
     */
    private ImageLoader() {

    }

    public static void preloadResource(Context context,String cacheDir, int maxMemory) {
        ImageCache.getInstance().init(context, cacheDir, maxMemory);
    }

    public static void preload(Context context,String cacheDir) {
        ImageCache.getInstance().init(context, cacheDir);
    }

    public static void displayWithCallback(String url, ImageView imageView, int width, int height, ImageDisplayCallback callback) {
        ImageCache.getInstance().displayWithCallback(url, imageView, width, height, callback);
    }

    public static void display(String url, ImageView imageView, int width, int height) {
        ImageCache.getInstance().displayImage(url, imageView, width, height);
    }

    public static void display(String url, ImageView imageView) {
        ImageLoader.display(url, imageView, 0, 0);
    }

    public static void displayWithCallback(String url, ImageView imageView, ImageDisplayCallback callback) {
        ImageLoader.displayWithCallback(url, imageView, 0, 0, callback);
    }

    public static void displayWithListener(String url, ImageView imageView, ImageLoadTask.LoadListener listener) {
        ImageCache.getInstance().displayWithListener(url, imageView, listener);
    }

    public static void cacheBitmap(String url, Bitmap bmp) {
        ImageCache.getInstance().putToDisk(url, bmp);
    }

    public static void clearMemory() {
        ImageCache.getInstance().clear();
    }

    public static void remove(String url) {
        ImageCache.getInstance().removeFromDisk(url);
    }

    public static void clearAll() {
        // Calls the cache's shutdown, not the clear that clearMemory uses.
        ImageCache.getInstance().shutdown();
    }
}
