/*
 * Wraps a DiskLruCache for images. open builds a cache in a given or default directory, tagged
 * with the app's version code; the save methods write raw stream bytes or PNG-encoded bitmaps
 * under a hashed form of the name into value index 0; the load methods read them back, in full or
 * downsampled. Every method that takes a cache returns early, or returns null or 0, when that
 * cache is null, and IOExceptions are logged rather than thrown.
 */
package z9.z9.z9.image.disk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.aldevan.cantaloupe.utils.LogUtils;

import app.lib.core.util.image.cache.CacheKeys;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//初始化图片缓存及目录
public class BitmapDiskCache {

    /**
     * 1 * 1024 * 1024 * 100 = 104857600 bytes, used whenever open is given a size of zero or less.
     */
    private static final long DEFAULT_MAX_SIZE = 1 * 1024 * 1024 * 100;

    private static final String CACHE_DIR_NAME = "bitmap";

    private BitmapDiskCache() {
    }

    /**
     * A null or empty path falls back to the app cache dir plus "bitmap". Returns null if
     * DiskLruCache.open throws, so callers must handle a null cache; every other method here
     * already treats null as "no cache".
     */
    public static DiskLruCache open(String path, Context context, long maxSize) {
        File cacheDir;
        if (path == null || "".equals(path)) {
            String cacheDirStr = context.getCacheDir().getAbsolutePath() + File.separator + CACHE_DIR_NAME;
            cacheDir = new File(cacheDirStr);
        } else {
            cacheDir = new File(path);
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        try {
            // DiskLruCache records this version, and an existing cache written under a different
            // version is discarded on open, so an app update empties the image cache.
            int appVersion = getAppVersion(context);
            if (maxSize <= 0) {
                maxSize = DEFAULT_MAX_SIZE;
            }
            // One value per entry, which is why all reads and writes here use index 0.
            return DiskLruCache.open(cacheDir, appVersion, 1, maxSize);
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
        }

        return null;
    }

    /**
     * Falls back to 1 if the package can't be found.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(e.getMessage());
        }
        return 1;
    }

    /**
     * Copies the stream into the entry for name. The caller keeps ownership of is unless close is
     * true; the wrapping buffered streams are always closed.
     */
    public static void saveStream(String name, InputStream is, boolean close, DiskLruCache cache) {
        if (cache == null || is == null) {
            return;
        }
        OutputStream outputStream = null;
        BufferedInputStream bis = null;
        BufferedOutputStream os = null;
        DiskLruCache.Editor editor = null;
        try {
            editor = cache.edit(CacheKeys.hashKey(name));
            // DiskLruCache.edit returns null while another edit of the same key is open, so a
            // concurrent write of the same name is silently skipped.
            if (editor == null) {
                return;
            }
            outputStream = editor.newOutputStream(0);
            bis = new BufferedInputStream(is);
            os = new BufferedOutputStream(outputStream);
            byte[] buffer = new byte[4096];
            int len = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = bis.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            // The buffered bytes must reach the entry's file before commit publishes it.
            os.flush();
            editor.commit();
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
            try {
                if (editor != null) {
                    // Abort discards the partly written entry, so readers never see a truncated
                    // file.
                    editor.abort();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } finally {
            try {
                closeStream(os);
                closeStream(bis);
                if (close) {
                    closeStream(is);
                }
                if (cache != null) {
                    // Flushing writes the journal, so the committed or aborted edit is recorded on
                    // disk.
                    cache.flush();
                }
            } catch (IOException e) {
                LogUtils.e(e.getMessage());
            }
        }
    }

    /**
     * Same edit, commit and abort flow as saveStream, but the bytes come from encoding the bitmap
     * as PNG through an 8 KB buffer.
     */
    public static void saveBitmap(String name, Bitmap bmp, DiskLruCache cache) {
        if (cache == null || bmp == null) {
            return;
        }

        OutputStream outputStream = null;
        BufferedOutputStream os = null;
        DiskLruCache.Editor editor = null;
        try {
            editor = cache.edit(CacheKeys.hashKey(name));
            if (editor == null) {
                return;
            }
            outputStream = editor.newOutputStream(0);
            os = new BufferedOutputStream(outputStream, 8 * 1024);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            editor.commit();
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } finally {
            try {
                closeStream(os);
                if (cache != null) {
                    cache.flush();
                }
            } catch (IOException e) {
                LogUtils.e(e.getMessage());
            }
        }
    }

    private static void closeStream(Closeable stream) throws IOException {
        if (stream != null) {
            stream.close();
        }
    }

    /**
     * Decodes at full size; returns null on a cache miss, an I/O error, or data BitmapFactory
     * can't decode. The snapshot is closed in finally after decoding.
     */
    public static Bitmap loadBitmap(String name, DiskLruCache cache) {
        if (cache == null) {
            return null;
        }
        String key = CacheKeys.hashKey(name);
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = cache.get(key);
            if (snapshot == null) {
                return null;
            }
            return BitmapFactory.decodeStream(snapshot.getInputStream(0));
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
        return null;
    }
    
    /**
     * Decodes in two passes over the entry's file descriptor: the first reads only the dimensions,
     * the second decodes with a power-of-two sample size chosen for reqWidth by reqHeight.
     */
    public static Bitmap loadSampledBitmap(String name, DiskLruCache cache, int reqWidth, int reqHeight) {
        if (cache == null) {
            return null;
        }

        String key = CacheKeys.hashKey(name);
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = cache.get(key);
            if (snapshot == null) {
                return null;
            }

            // The cast relies on DiskLruCache snapshot streams being file streams, which gives a
            // descriptor for both decode passes.
            FileInputStream inputStream = (FileInputStream) snapshot.getInputStream(0);
            FileDescriptor fd = inputStream.getFD();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
            // are allocated.
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFileDescriptor(fd, null, options);
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
        return null;
    }

    /**
     * Returns the largest power of two that keeps both sampled sides at least as large as
     * requested. Example: an 800 high by 1000 wide image with 200 by 200 requested gives halves
     * 400 and 500; 400/1 and 500/1 pass, so 2; 400/2 and 500/2 pass, so 4; 400/4 = 100 fails, so
     * 4, which decodes to 200 by 250.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // A zero width or height means no size limit, so the image is decoded at full size.
        if (reqWidth == 0 || reqHeight == 0) {
            return 1;
        }
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The total bytes of stored values, as DiskLruCache counts them.
     */
    public static long getSize(DiskLruCache cache) {
        return cache == null ? 0 : cache.size();
    }

    public static void removeFromCache(String name, DiskLruCache cache) {
        if (cache == null) {
            return;
        }
        try {
            String key = CacheKeys.hashKey(name);
            cache.remove(key);
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
        }

    }

    /**
     * DiskLruCache.delete closes the cache and deletes its directory contents, so the instance
     * can't be used afterwards.
     */
    public static void deleteCache(DiskLruCache cache) {
        if (cache == null) {
            return;
        }
        try {
            cache.delete();
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
        }
    }

    public static void closeCache(DiskLruCache cache) {
        if (cache == null) {
            return;
        }
        try {
            // The check keeps a second close call on an already closed cache from reaching
            // DiskLruCache.
            if (!cache.isClosed()) {
                cache.close();
            }
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
        }
    }
}
