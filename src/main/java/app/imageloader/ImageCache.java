/*
 * Keeps one process-wide loader that pairs a byte-bounded memory LRU cache with a disk cache and a
 * pool of five threads that run download tasks. init must run before any display or cache call,
 * because the caches and the pool are only created there. displayImage and displayWithCallback
 * skip a url already in tasks and park the callback until onImageLoaded or onLoadError, which
 * arrive on the main thread, clear both entries. Downloaded bitmaps are written to disk through
 * onBitmapReady.
 */
package app.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.aldevan.cantaloupe.utils.LogUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import z9.z9.z9.image.disk.BitmapDiskCache;
import app.lib.core.util.image.cache.CacheKeys;
import sdk.ad.core.util.image.callback.ImageDisplayCallback;
import com.jakewharton.disklrucache.DiskLruCache;

@SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
public class ImageCache extends AbstractImageLoader implements ImageLoadTask.LoadListener {
	private static final String TAG = "c";

	private static ImageCache instance;
	private static final String DISK_CACHE_DIR_NAME = "images_jasmine";
	private static final long DISK_CACHE_SIZE = 8 * 1024 * 1024;
	private static final int THREAD_COUNT = 5;

	private Context context;
	private String cacheDir;
	private LruCache<String, Bitmap> memoryCache;
	private ExecutorService executor;
	private DiskLruCache diskCache;
	// Both maps are keyed by CacheKeys.hashKey(url), while the memory cache is keyed by the raw
	// url.
	private Map<String, ImageDisplayCallback> callbacks = new LinkedHashMap<>();
	private Map<String, ImageLoadTask> tasks = new LinkedHashMap<>();

	private ImageCache() {
	}

	public static ImageCache getInstance() {
		if (instance == null) {
			synchronized (ImageCache.class) {
				if (instance == null) {
					instance = new ImageCache();
				}
			}
		}
		return instance;
	}

	// Only the first call has any effect: once cacheDir is set, later calls keep the existing
	// directory, caches and pool, even with different arguments. A null or empty cachePath falls
	// back to the app's cache directory.
	private void initCache(Context context, String cachePath, int maxMemory) {
		if (cacheDir == null || "".equals(cacheDir)) {
			if (cachePath == null || "".equals(cachePath)) {
				cacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
			} else {
				cacheDir = cachePath;
				if (!cacheDir.endsWith(File.separator)) {
					cacheDir += File.separator;
				}
			}
			// maxMemory is a byte budget because sizeOf counts row bytes times height; for
			// example, a 1000 by 1000 ARGB_8888 bitmap costs 4,000,000 bytes.
			memoryCache = new LruCache<String, Bitmap>(maxMemory) {
				protected int bitmapSize(String key, Bitmap bitmap) {
					return bitmap.getRowBytes() * bitmap.getHeight();
				}

				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmapSize(key, bitmap);
				}
			};
			//硬盘缓存
			this.context = context;
			diskCache = BitmapDiskCache.open(cacheDir + DISK_CACHE_DIR_NAME, context, DISK_CACHE_SIZE);
			// 创建线程池
			executor = Executors.newFixedThreadPool(THREAD_COUNT);

		}
	}

	private void submitTask(Runnable task) {
		executor.execute(task);
	}

	private Bitmap getFromMemory(String url) {
		return memoryCache.get(url);
	}

	@Override
	public void putToDisk(String url, Bitmap bitmap) {
		synchronized (diskCache) {
			BitmapDiskCache.saveBitmap(url, bitmap, diskCache);
		}
	}

	@Override
	public void putToMemory(String url, Bitmap bitmap) {
		// An existing entry is kept, so the first bitmap stored for a url wins, and a null bitmap
		// is never cached.
		if (getBitmap(url) == null && bitmap != null) {
			memoryCache.put(url, bitmap);
		}
	}

	@Override
	public void removeFromDisk(String url) {
		BitmapDiskCache.removeFromCache(url, diskCache);
	}

	public void init(Context context, String cacheDir, int maxMemory) {
		initCache(context, cacheDir, maxMemory);
	}

	public void init(Context context, String cacheDir) {
		// One eighth of the heap limit, e.g. 32 MB when the runtime allows 256 MB.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 8);
		initCache(context, cacheDir, maxMemory);
	}

	@Override
	public void displayWithCallback(String url, ImageView imageView, ImageDisplayCallback callback) {
		String key = CacheKeys.hashKey(url);
		ImageLoadTask task = tasks.get(key);
		// A second request for a url that is still loading is dropped, so its view is not updated
		// when the first load finishes.
		if (task != null) {
			return;
		}
		// A url already loading returns above, so its pending callback is kept.
		callbacks.put(key, callback);
		submitTask(task = new ImageLoadTask(url, imageView, this));
		tasks.put(key, task);
	}

	@Override
	public void displayImage(String url, ImageView imageView) {
		String key = CacheKeys.hashKey(url);
		ImageLoadTask task = tasks.get(key);
		if (task != null) {
			return;
		}
		submitTask(task = new ImageLoadTask(url, imageView, this));
		tasks.put(key, task);
	}

	@Override
	public void displayWithListener(String url, ImageView imageView, ImageLoadTask.LoadListener listener) {
		// No deduplication and no tasks entry: results go only to the given listener, so nothing
		// is cached unless that listener does it.
		submitTask(new ImageLoadTask(url, imageView, listener));
	}

	@Override
	public Bitmap loadFromDisk(String url, int reqWidth, int reqHeight) {
		return BitmapDiskCache.loadSampledBitmap(url, diskCache, reqWidth, reqHeight);
	}

	// Runs on the main thread through the task's handler, which is why the view can be set here.
	@Override
	public void onImageLoaded(String url, ImageView imageView, Bitmap bitmap) {
		putToMemory(url, bitmap);
		String key = CacheKeys.hashKey(url);
		ImageDisplayCallback callback = callbacks.get(key);
		if (callback != null) {
			bitmap = callback.transform(url, bitmap);
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
			callback.onDisplayed(url, imageView, bitmap);
			callbacks.remove(key);
		} else {
			// Without a callback, the view is updated directly.
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
		// Removing the entry lets a later request for the same url start a new download.
		ImageLoadTask task = tasks.get(key);
		if (task != null) {
			tasks.remove(key);
		}
	}

	@Override
	public void onLoadError(String url, int code, String errMsg) {
		String key = CacheKeys.hashKey(url);
		ImageDisplayCallback callback = callbacks.get(key);
		// Without a callback the error is reported nowhere and the view keeps its current image.
		if (callback != null) {
			callback.onError(url, code, errMsg);
			callbacks.remove(key);
		}
		ImageLoadTask task = tasks.get(key);
		if (task != null) {
			tasks.remove(key);
		}
	}

	@Override
	public void onBitmapReady(String url, Bitmap bitmap) {
		putToDisk(url, bitmap);
	}

	@Override
	public Bitmap getBitmap(String url) {
		return getFromMemory(url);
	}

	@Override
	public void clear() {
		// Only the disk cache is emptied; bitmaps already in memory stay available through
		// getBitmap.
		BitmapDiskCache.deleteCache(diskCache);
		// delete() also closes the cache, so the emptied directory is opened again for later loads.
		diskCache = BitmapDiskCache.open(cacheDir + DISK_CACHE_DIR_NAME, context, DISK_CACHE_SIZE);
	}


	@Override
	public void shutdown() {
		try {
			if (executor != null && !executor.isShutdown()) {
				executor.shutdown();
				executor = null;
			}
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage());
		}

		BitmapDiskCache.closeCache(diskCache);
	}
}
