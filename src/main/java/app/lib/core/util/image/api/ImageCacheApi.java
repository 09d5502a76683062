/*
 * Contract for the image cache's two tiers, memory and disk, both keyed by url, plus clearing
 * everything and shutting the cache down.
 */
package app.lib.core.util.image.api;

import android.graphics.Bitmap;

/**
 * Cache side of the image cache: memory by url, disk by url (implemented by ImageCache).
 */
public interface ImageCacheApi {

    /**
     * 内存中的图片，没有时返回 null
     */
    Bitmap getBitmap(String url);

    void putToMemory(String url, Bitmap bitmap);

    void putToDisk(String url, Bitmap bitmap);

    Bitmap loadFromDisk(String url, int reqWidth, int reqHeight);

    void removeFromDisk(String url);

    void clear();

    void shutdown();
}
