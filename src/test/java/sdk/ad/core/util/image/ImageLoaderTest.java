/*
 * Exercises ImageLoader's lookup order of memory, then the disk cache under the app's cache dir,
 * then a download from the AdServerStub server, under Robolectric. setUp starts or reuses the
 * server, calls Idle.reset on ImageCache's "instance" and preloads the loader. tearDown clears the
 * loader, resets again and calls start() once more, since a test may have stopped the server.
 * Results are read back through the Shown callback and the ImageView's drawable, and disk writes
 * are checked by the DiskLruCache entry file. Downloads are awaited with Idle.until, while memory
 * and disk hits are asserted with no wait.
 */
package sdk.ad.core.util.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.aldevan.cantaloupe.Idle;
import com.jakewharton.disklrucache.DiskLruCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.imageloader.ImageCache;
import app.lib.core.util.image.cache.CacheKeys;
import sdk.ad.core.util.image.callback.ImageDisplayCallback;
import stubs.server.AdServerStub;
import z9.z9.z9.image.disk.BitmapDiskCache;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    private AdServerStub server;
    private Application app;

    /**
     * Records the last onDisplayed and onError arguments for later assertions; the fields keep
     * their defaults until a callback sets them, so error stays null unless onError ran.
     */
    static final class Shown implements ImageDisplayCallback {
        Bitmap bitmap;
        ImageView view;
        int code;
        String error;

        @Override
        public Bitmap transform(String url, Bitmap b) {
            // Identity transform: the loader's decoded bitmap passes through unchanged.
            return b;
        }

        @Override
        public void onDisplayed(String url, ImageView v, Bitmap b) {
            view = v;
            bitmap = b;
        }

        @Override
        public void onError(String url, int c, String msg) {
            code = c;
            error = msg;
        }
    }

    @Before
    public void setUp() {
        server = AdServerStub.start();
        app = RuntimeEnvironment.getApplication();
        Idle.reset(ImageCache.class, "instance");
        ImageLoader.preload(app, null);
    }

    @After
    public void tearDown() {
        ImageLoader.clearAll();
        Idle.reset(ImageCache.class, "instance");
        // A test's stop() clears the running server, so this start() builds a new one on the
        // default port for the next test; if nothing stopped it, the running one is returned.
        AdServerStub.start();
    }

    private File diskEntry(String url) {
        // DiskLruCache stores value 0 of a key in a file named key.0, so this file exists only
        // once an entry for the url's hashed key has been committed to the loader's images_jasmine
        // cache.
        return new File(new File(app.getCacheDir(), "images_jasmine"), CacheKeys.hashKey(url) + ".0");
    }

    private Shown display(String url, ImageView view) {
        Shown shown = new Shown();
        ImageLoader.displayWithCallback(url, view, shown);
        return shown;
    }

    @Test
    public void downloadsShowsAndServesFromMemoryThenDisk() {
        String url = server.baseUrl() + "/img/ad_h5.png";
        ImageView view = new ImageView(app);
        Shown first = display(url, view);
        display(url, new ImageView(app)); // same url while the first is loading: not loaded again
        // The disk check is part of the wait so that the reload after clearAll, which needs the
        // disk copy, finds it.
        assertTrue(Idle.until(() -> first.bitmap != null && diskEntry(url).exists(), 10));
        assertSame(view, first.view);
        assertSame(first.bitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());

        // without a callback, into a view that shows nothing yet, from a url with a query string
        ImageView plain = new ImageView(app);
        ImageLoader.display(url + "?v=2", plain);
        assertTrue(Idle.until(() -> plain.getDrawable() != null, 10));

        // From here any display that succeeds must come from a cache; tearDown brings the server
        // back.
        server.stop();
        ImageView again = new ImageView(app);
        Shown fromMemory = display(url, again);
        // Asserted straight after the call with no wait: a memory hit must reach the callback and
        // the view before displayWithCallback returns, and it must be the very Bitmap instance
        // that was downloaded.
        assertSame(first.bitmap, fromMemory.bitmap);
        assertSame(first.bitmap, ((BitmapDrawable) again.getDrawable()).getBitmap());

        // clearAll shuts the loader down and closes the disk cache; a new loader reads the disk entry
        ImageLoader.clearAll();
        Idle.reset(ImageCache.class, "instance");
        ImageLoader.preload(app, null);
        ImageView fromDiskView = new ImageView(app);
        // The server is still stopped, so only a cached copy can supply this bitmap, and it too
        // must arrive with no wait.
        Shown fromDisk = display(url, fromDiskView);
        assertNotNull(fromDisk.bitmap);
        assertSame(fromDisk.bitmap, ((BitmapDrawable) fromDiskView.getDrawable()).getBitmap());
        assertNull(fromDisk.error);
    }

    @Test
    public void cacheBitmapRemoveClearMemoryAndErrors() {
        // An 8×6 bitmap made in memory, so these cases never depend on a download.
        Bitmap bmp = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // the stand-in answers 404 for these urls, so only a cached copy can show them
        String kept = server.baseUrl() + "/img/kept.png";
        String removed = server.baseUrl() + "/img/removed.png";

        ImageLoader.cacheBitmap(kept, bmp);
        assertTrue(diskEntry(kept).exists());
        assertNull(ImageCache.getInstance().getBitmap(kept)); // disk only
        Shown shownKept = display(kept, new ImageView(app));
        // Not null right after the call, so a disk hit is served synchronously; the assertSame
        // after clearMemory shows this read also filled the memory cache.
        assertNotNull(shownKept.bitmap);
        // a disk read leaves no open file behind
        DiskLruCache cache = BitmapDiskCache.open(app.getCacheDir() + "/reads", app, 1 << 20);
        BitmapDiskCache.saveBitmap(kept, bmp, cache);
        // Counts this process's open file descriptors through Linux's /proc/self/fd.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            assertNotNull(BitmapDiskCache.loadBitmap(kept, cache));
            assertNotNull(BitmapDiskCache.loadSampledBitmap(kept, cache, 4, 3));
        }
        // 100 loads with fewer than 25 new descriptors: one leaked descriptor per load would add
        // about 100 and fail, while the margin absorbs unrelated files opened meanwhile.
        assertTrue(new File("/proc/self/fd").list().length < open + 25);
        BitmapDiskCache.closeCache(cache);

        ImageLoader.cacheBitmap(removed, bmp);
        ImageLoader.remove(removed);
        // remove deletes the entry written just before, so the next display has to go to the
        // server.
        assertFalse(diskEntry(removed).exists());
        Shown missing = display(removed, new ImageView(app));
        assertTrue(Idle.until(() -> missing.error != null, 10));
        // The HTTP status of the failed download reaches onError as its code.
        assertEquals(404, missing.code);
        assertNull(missing.bitmap);

        // clearMemory calls clear(): the disk cache is emptied and open again, the memory copy still shows
        ImageLoader.clearMemory();
        assertFalse(diskEntry(kept).exists());
        assertSame(shownKept.bitmap, display(kept, new ImageView(app)).bitmap);
        String fresh = server.baseUrl() + "/img/ad_dp.png";
        // The new download must still land in the disk cache, which confirms it is usable after
        // clearMemory.
        Shown shownFresh = display(fresh, new ImageView(app));
        assertTrue(Idle.until(() -> shownFresh.bitmap != null && diskEntry(fresh).exists(), 10));
    }
}
