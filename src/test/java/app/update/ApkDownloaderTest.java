/*
 * Drives ApkDownloader under Robolectric. Each test starts a download and reads back the request
 * that the shadowed DownloadManager recorded. It then simulates the system finishing it by setting
 * that request's status and broadcasting ACTION_DOWNLOAD_COMPLETE. The shared callback appends
 * each event as text to the events list, so whole sequences are checked with one string
 * comparison. Whether the downloader is still listening is read from the application's registered
 * receivers. This shows the receiver stays while a download runs and is removed on a final status
 * or on recycle.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new test instance is made per test method, so this list always starts empty.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Each entry carries the download id, e.g. "complete 0", so order, kind and id are asserted
     * together.
     */
    private final ApkDownloader.DownloadCallback callback = new ApkDownloader.DownloadCallback() {
        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onComplete(long id) {
            events.add("complete " + id);
        }

        @Override
        public void onFailed(long id) {
            events.add("failed " + id);
        }
    };

    /**
     * Takes the request at index count minus one, the newest, so the helper still finds the right
     * request after earlier downloads in the same test.
     */
    private ShadowDownloadManager.ShadowRequest download(ApkDownloader downloader, String name) throws Throwable {
        downloader.download("http://127.0.0.1:1/apk/" + name + ".apk", name);
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        return shadowOf(dm.getRequest(dm.getRequestCount() - 1));
    }

    private void finish(ShadowDownloadManager.ShadowRequest request, int status) {
        request.setStatus(status);
        // The broadcast always carries id 0, and the assertions expect that same id back in the
        // callback and at the end of the installer's content Uri.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Broadcast receivers run on the paused main looper, so idling it is what delivers the
        // completion before the assertions run.
        ShadowLooper.idleMainLooper();
    }

    private boolean listening() {
        // True while any receiver for the completion action is registered, which is how the tests
        // see whether the downloader has unregistered.
        return shadowOf(app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Test
    public void downloadCompletesAndOpensInstaller() throws Throwable {
        ApkDownloader downloader = new ApkDownloader(app, callback);
        ShadowDownloadManager.ShadowRequest request = download(downloader, "demo");
        assertEquals("[start]", events.toString());
        assertEquals("http://127.0.0.1:1/apk/demo.apk", request.getUri().toString());
        assertEquals("demo", request.getTitle().toString());
        assertTrue(listening());

        // A successful status must both report completion and start an ACTION_VIEW activity for
        // the package-archive MIME type on the download's content Uri.
        finish(request, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("[start, complete 0]", events.toString());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://downloads/all_downloads/0", install.getData().toString());
        assertFalse(listening());
        // After completion, recycle must leave no receiver for ACTION_PACKAGE_ADDED and must set
        // the recycled flag.
        downloader.recycle();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED,
                android.net.Uri.parse("package:x"))));
        assertTrue(downloader.isRecycled());
    }

    @Test
    public void failedOrRunningDownloadsOpenNoInstaller() throws Throwable {
        ApkDownloader downloader = new ApkDownloader(app, callback);
        ShadowDownloadManager.ShadowRequest request = download(downloader, "demo");
        // A running status is not final: no callback fires and the receiver stays, which is why
        // the later failed broadcast is still received.
        finish(request, DownloadManager.STATUS_RUNNING);
        assertEquals("[start]", events.toString());
        assertTrue(listening());
        finish(request, DownloadManager.STATUS_FAILED);
        assertEquals("[start, failed 0]", events.toString());
        assertFalse(listening());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A null callback must not stop download from queueing the request or registering its
        // receiver.
        ApkDownloader second = new ApkDownloader(app, null);
        String url = "http://127.0.0.1:1/apk/other.apk?v=2&n=a%20b";
        second.download(url, "other");
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals("a query and an escape as given", url, shadowOf(dm.getRequest(dm.getRequestCount() - 1)).getUri().toString());
        assertTrue(listening());
        // Recycling before any completion broadcast also unregisters the completion receiver.
        second.recycle();
        assertFalse(listening());
    }
}
