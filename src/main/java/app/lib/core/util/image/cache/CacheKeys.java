/*
 * Derives every image cache key from the url through one MD5 rule, so that all cache layers look
 * up the same entry.
 */
package app.lib.core.util.image.cache;

import app.util.DeviceUtils;

/**
 * One key rule for the image caches: the lower-case hex MD5 of the url, so memory, task and disk
 * keys agree and disk keys satisfy DiskLruCache's [a-z0-9_-]{1,120}.
 */
public final class CacheKeys {

    private CacheKeys() {
    }

    public static String hashKey(String url) {
        return DeviceUtils.md5(url);
    }
}
