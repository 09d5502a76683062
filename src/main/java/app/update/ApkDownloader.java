/*
 * Downloads an APK through the system DownloadManager, then opens the system installer, reporting
 * each stage to a DownloadCallback. download enqueues the request, calls onStart and registers
 * completeReceiver. Each download-complete broadcast runs checkDownloadStatus, which looks up this
 * downloadId and either reports onFailed, or reports onComplete, registers packageAddedReceiver
 * and calls installApk. The context, downloadManager and downloadId fields are shared by all these
 * steps, and recycle unregisters both receivers.
 */
package app.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import app.update.recycle.BaseRecyclable;

import com.aldevan.cantaloupe.utils.LogUtils;

import java.io.File;

public class ApkDownloader extends BaseRecyclable {
    public static final String LOG_TAG = "a";
    private Context context;
    /**
     * Id returned by DownloadManager.enqueue and used in every later query; it stays 0 until a
     * download is enqueued.
     */
    private long downloadId;
    private DownloadManager downloadManager;
    private String apkName;
    private int requestCode = 1001110;

    /**
     * apkName is both the notification title and the base of the saved file name, to which .apk is
     * appended.
     */
    public void download(String downloadUrl, String apkName) throws Throwable {

        this.apkName = apkName;

        downloadInner(downloadUrl, apkName);

    }

    /**
     * Needs the constructor's context for storage paths, the DownloadManager service and receiver
     * registration. Uri.encode keeps the listed URL characters and escapes the rest, such as
     * spaces. Errors are printed and rethrown, so a failure before the last step leaves no
     * receiver registered.
     */
    public void  downloadInner(String downloadUrl, String apkName)  throws Throwable {
        try {
            LogUtils.d(LOG_TAG, "downloadApkInner enter , packageName = "
                    + apkName);

            // 为下载请求定制
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(
                    Uri.encode(downloadUrl, "@#&=*+-_.,:!?()/~'%")));

            // 设置允许移动网络下载
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
            // 根据URL的扩展名设置MIME类型
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            // The MIME type is guessed from the URL's file extension; an unknown extension gives
            // null.
            String mimeString = mimeTypeMap.getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(downloadUrl));
            request.setMimeType(mimeString);
            // 在通知栏中显示
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            request.setTitle(apkName);
            // 在系统下载管理界面中显示
            request.setVisibleInDownloadsUi(true);
            LogUtils.d(LOG_TAG, "final apkName = " + apkName);
            int sdkInt = Build.VERSION.SDK_INT;
            // On Android Q and later the file goes to the app's own external Downloads directory.
            // setDestinationInExternalFilesDir runs after setDestinationUri and replaces that
            // destination, so the saved name is apkName plus .apk.
            if (sdkInt >= Build.VERSION_CODES.Q) {
                File apkFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkName);

                request.setDestinationUri(Uri.fromFile(apkFile));
                request.setDestinationInExternalFilesDir(context.getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, apkName + ".apk");
                LogUtils.d(LOG_TAG, "installAPK downloadFileUri = setDestinationInExternalFilesDir"
                        + apkFile.getAbsolutePath());

            } else {
                // Before Q, the public Downloads directory is used when external storage is
                // mounted and present.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                        && Environment.getExternalStorageDirectory() != null
                        && Environment.getExternalStorageDirectory().exists()) {
                    // 设置文件存放目录
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName + ".apk");

                    LogUtils.d(LOG_TAG, "installAPK downloadFileUri = Environment.getExternalStorageDirectory().getAbsolutePath()"
                            + Environment.getExternalStorageDirectory().getAbsolutePath());
                } else {
                    // Otherwise the absolute path of the external cache directory is passed as the
                    // directory argument, or the internal cache directory's path when the external
                    // one is null.
                    File fileDir = context.getApplicationContext().getExternalCacheDir();
                    File cacheDir = context.getApplicationContext().getCacheDir();
                    if (fileDir != null) {
                        LogUtils.d(LOG_TAG, "installAPK downloadFileUri = getExternalCacheDir");
                        request.setDestinationInExternalPublicDir(fileDir.getAbsolutePath(), apkName + ".apk");
                    } else {
                        LogUtils.d(LOG_TAG, "installAPK downloadFileUri = getCacheDir");
                        request.setDestinationInExternalPublicDir(cacheDir.getAbsolutePath(), apkName + ".apk");
                    }
                }
            }

            //通过系统服务来获取 DownloadManager
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // 这里的id很重要，根据这个id来查询状态
            downloadId = downloadManager.enqueue(request);
            callback.onStart();
            // 注册下载广播
            LogUtils.d(LOG_TAG, "DownloadUtils:注册下载广播 , downloadId = " + downloadId);
            // DOWNLOAD_COMPLETE is broadcast for every finished download, not only this one;
            // checkDownloadStatus limits its query to downloadId.
            context.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            LogUtils.d(LOG_TAG, "registerReceiver enter");
        }catch (Throwable e){
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Listener whose methods default to no-ops, so callers override only the events they need.
     * EMPTY is the shared instance used when no callback is given.
     */
    public static abstract class DownloadCallback {

        public static final DownloadCallback EMPTY = new DownloadCallback() {
        };

        public void onStart() {

        }

        public void onFailed(long downloadApkId) {
        }

        public void onInstalled(long downloadApkId) {
        }

        public void onComplete(long downloadApkId) {
        }
    }

    /**
     * Replaced in the constructor; a null callback becomes EMPTY, so later calls never need a null
     * check.
     */
    private DownloadCallback callback = DownloadCallback.EMPTY;


    public ApkDownloader(Context context, DownloadCallback callback) {
        this.context = context;
        this.callback = callback != null ? callback : DownloadCallback.EMPTY;
    }

    // 检查下载状态
    private void checkDownloadStatus() {
        // Reads the status of downloadId only. Paused, pending and running states are ignored;
        // only success and failure lead to action.
        try {

            DownloadManager.Query query = new DownloadManager.Query();
            //通过下载的id查找(可以传多个,所以用不定参数)
            query.setFilterById(downloadId);

            Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                        break;

                    case DownloadManager.STATUS_RUNNING:
                        break;

                    case DownloadManager.STATUS_SUCCESSFUL:
                        // The package receiver is registered before installApk starts the
                        // installer, so the ACTION_PACKAGE_ADDED broadcast from the install is not
                        // missed. addDataScheme("package") is needed for that broadcast to match
                        // the filter.
                        callback.onComplete(downloadId);

                        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
                        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                        intentFilter.addDataScheme("package");
                        context.registerReceiver(packageAddedReceiver, intentFilter);

                        installApk();


                        break;

                    case DownloadManager.STATUS_FAILED:
                        // On failure completeReceiver is unregistered, so no further broadcasts
                        // are handled. The catch covers a receiver that is already unregistered.
                        callback.onFailed(downloadId);
                        try {
                            context.unregisterReceiver(completeReceiver);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                }
            }
            c.close();
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 打开系统安装界面安装已下载的APK。
     */
    private void installApk() {
        // 获取下载文件的Uri
        Uri downloadFileUri = downloadManager.getUriForDownloadedFile(downloadId);
        // A null URI skips installation and leaves completeReceiver registered.
        if (downloadFileUri != null) {
            LogUtils.d(LOG_TAG, "installAPK enter ， downloadFileUri.getPath() = "
                    + downloadFileUri.getPath()
                    + " , downloadFileUri.getEncodedPath() = " + downloadFileUri);
            LogUtils.d(LOG_TAG, "installAPK downloadFileUri = "
                    + downloadFileUri);
            int sdkInt = Build.VERSION.SDK_INT;
            // From Android N, handing a file URI to another app raises FileUriExposedException for
            // apps targeting N or later. This path therefore uses the DownloadManager content URI
            // and grants the installer read access to it.
            if (sdkInt >= Build.VERSION_CODES.N) {
                // 适配Android N版本
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
                // 添加对目标应用临时授权该Uri所代表的文件
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // 由于没有在Activity环境下启动Activity,设置此标签
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // completeReceiver is removed once the installer has started, so later download
                // broadcasts are ignored.
                context.unregisterReceiver(completeReceiver);
            } else {
                installFromFile();
                context.unregisterReceiver(completeReceiver);
            }
            LogUtils.d(LOG_TAG, "installAPK Build.VERSION.SDK_INT = "
                    + sdkInt);
        }
    }

    /**
     * Pre-N path: builds a file URI from the download's local path and starts the installer only
     * if that file exists.
     */
    private void installFromFile() {
        // 根据downloadId得到下载后的文件
        File outputFile = getDownloadedFile();
        if (outputFile.exists()) {
            Intent install = new Intent();
            install.setAction(Intent.ACTION_VIEW);
            install.addCategory(Intent.CATEGORY_DEFAULT);
            install.setDataAndType(Uri.fromFile(outputFile),
                    "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(install);
        }
    }

    /**
     * Queries downloadId, restricted to successful downloads, and turns COLUMN_LOCAL_URI into a
     * File. Returns null when the id is -1, no row matches or the column is empty.
     */
    private File getDownloadedFile() {
        File file = null;
        if (downloadId != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor cur = downloadManager.query(query);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    String filename = cur.getString(cur
                            .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                    if (!TextUtils.isEmpty(filename)) {
                        file = new File(Uri.parse(filename).getPath());
                    }
                }
                cur.close();
            }
        }
        return file;
    }

    /**
     * 下载完成广播接收器
     */
    private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(LOG_TAG, "receiver enter , checkStatus");
            // Delegates to the static checkStatus, so the check runs against this downloader's
            // downloadId.
            checkStatus(ApkDownloader.this);

        }
    };

    public BroadcastReceiver packageAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_PACKAGE_ADDED is acted on, although the filter also admits
            // ACTION_MEDIA_MOUNTED.
            if (intent.getAction()==null||!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())){
                return;
            }

            String packageName = intent.getData().getSchemeSpecificPart();

            LogUtils.d(LOG_TAG, "packageAddedReceiver = "
                    + packageName);

            // Any added package triggers onInstalled; the package name is only logged and not
            // compared with the download.
            callback.onInstalled(downloadId);

            // Unregisters itself, so onInstalled is reported at most once per registration.
            context.unregisterReceiver(this);
        }
    };

    /**
     * 校验下载状态。
     */
    public static void checkStatus(final ApkDownloader checker) {
        // Static entry point used by completeReceiver; it runs the status check of checker.
        checker.checkDownloadStatus();
    }

    @Override
    public boolean recycle() {
        // Marks the object recycled first, then unregisters both receivers. Each call is wrapped
        // because unregisterReceiver throws for a receiver that was never registered or was
        // already removed. Always returns true.
        super.recycle();
        try {
            context.unregisterReceiver(completeReceiver);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            context.unregisterReceiver(packageAddedReceiver);
        } catch (Throwable th) {

            th.printStackTrace();

        }
        return true;
    }
}
