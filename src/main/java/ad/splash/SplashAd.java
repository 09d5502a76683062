/*
 * Drives one splash impression from show() to a single end. show() checks its input, places the
 * first creative's image, wires the skip button and the frame's touches, fires onAdPresent and
 * starts a one-second tick on the main thread. The image callback then fires onAdShow and the
 * exposure report. The finished flag, set by stop() on dismiss or fail, is the state that every
 * later tick, touch and image callback checks, so nothing is reported after the end.
 */
package ad.splash;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevan.cantaloupe.bean.BaseResp;
import com.aldevan.cantaloupe.bean.CreateResp;
import com.aldevan.cantaloupe.common.CreateFeedAdType;
import com.aldevan.cantaloupe.common.LandingAdType;
import com.aldevan.cantaloupe.common.PolymericAdType;
import com.aldevan.cantaloupe.ui.activity.WebViewActivityJuHeApi;
import com.aldevan.cantaloupe.ui.widget.AdFrameLayout;
import com.aldevan.cantaloupe.utils.LogUtils;

import java.util.List;
import java.util.UUID;

import ad.define.ApiAdUrlDefine;
import app.report.ReportUtils;
import app.task.AppLauncher;
import app.task.RtaClient;
import app.update.ApkDownloader;
import app.util.PreferenceStore;
import sdk.ad.core.util.image.ImageLoader;
import sdk.ad.core.util.image.callback.ImageDisplayCallback;
import z9.z9.z9.thread.TaskExecutor;

/**
 * 开屏广告：在 adContainer 中展示第一条创意的图片，在 skipView 上倒计时。
 * Skip or time over dismisses it once; a touch on the AdFrameLayout is a click that opens the
 * landing. Exposure, click, skip and time over are reported through RtaClient. All callbacks come
 * on the main thread.
 */
public final class SplashAd {

    private static final String TAG = "SplashAd";
    // 倒计时总秒数
    public static final int COUNTDOWN_SECONDS = 5;
    private static final long TICK_MILLIS = 1000L;
    private static final String SKIP_TEXT = "跳过 ";

    private final Activity activity;
    private final CreateResp createResp;
    /**
     * Null until show() passes its checks. report and handleClick return early while it is null,
     * so a failure found early in show() sends no feedback.
     */
    private CreateResp.CreativesBean creative;
    /**
     * Read in show() from the "appId" preference that SdkInitializer.init stores. Stays "" if it
     * is never read.
     */
    private String appId = "";

    private ViewGroup frame;
    private TextView skipView;
    private AdListener listener;

    /**
     * Seconds left on the label. Each tick takes one off, and it starts at COUNTDOWN_SECONDS.
     */
    private int remaining = COUNTDOWN_SECONDS;
    // 展示结束（跳过、倒计时结束或出错）后不再回调
    private boolean finished = false;
    /**
     * Makes sure onAdShow and the exposure report fire at most once, even if the image callback
     * comes twice.
     */
    private boolean shown = false;

    /**
     * Kept as one Runnable instance so that removeCallbacks can cancel exactly the pending tick.
     */
    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    public SplashAd(Activity activity, CreateResp createResp) {
        this.activity = activity;
        this.createResp = createResp;
    }

    /**
     * 展示开屏广告
     *
     * @param frame       可点击区域，AdFrameLayout 记录触摸
     * @param adContainer 创意图片的容器
     * @param skipView    跳过按钮（倒计时文字）
     * @param adListener  回调
     */
    public void show(ViewGroup frame, ViewGroup adContainer, TextView skipView, AdListener adListener) {
        // Without a listener nothing is shown and no error is reported, because fail would have no
        // one to tell.
        if (adListener == null) {
            return;
        }
        this.listener = adListener;
        this.frame = frame;
        this.skipView = skipView;

        List<CreateResp.CreativesBean> ads = createResp == null ? null : createResp.getAds();
        // Only the first creative is ever used. A missing activity, a null response, an empty list
        // or a null first entry all end in onAdError.
        if (activity == null || ads == null || ads.isEmpty() || ads.get(0) == null) {
            fail("sdk no ads available!!!");
            return;
        }
        if (adContainer == null) {
            fail("adContainer is null");
            return;
        }
        creative = ads.get(0);
        if (TextUtils.isEmpty(creative.getMediaUrl())) {
            fail("Creative loading failed");
            return;
        }
        appId = (String) PreferenceStore.getValue(activity, "appId", "");

        // 创意图片
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Clickable so the down is taken and the up reaches the AdFrameLayout's dispatchTouchEvent.
        imageView.setClickable(true);
        // Clears the container so that only this creative's image is inside it.
        adContainer.removeAllViews();
        adContainer.addView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setupSkipView();
        setupClick();

        // onAdPresent is sent before the countdown and the image load start. The image callback
        // can run inline on a cache hit, so this order keeps onAdPresent ahead of onAdShow.
        listener.onAdPresent();
        startCountdown();

        ImageLoader.displayWithCallback(creative.getMediaUrl(), imageView, new ImageDisplayCallback() {
            @Override
            public Bitmap transform(String url, Bitmap bitmap) {
                return bitmap;
            }

            // ImageCache calls back on the main thread (its TaskHandler, or inline on a cache hit).
            @Override
            public void onDisplayed(String url, ImageView view, Bitmap bitmap) {
                onImageShown(view, bitmap);
            }

            @Override
            public void onError(String url, int code, String msg) {
                // Once the ad is skipped or timed out, a late load error is ignored, so onAdError
                // never follows onAdDismissed.
                if (!finished) {
                    fail("Creative loading failed:" + msg);
                }
            }
        });
    }

    private void setupSkipView() {
        if (skipView == null) {
            return;
        }
        // 未指定位置时跳过按钮放在右上角
        ViewGroup.LayoutParams params = skipView.getLayoutParams();
        // Only FrameLayout params whose gravity is still unspecified are moved to the top end. Any
        // gravity the host set is kept.
        if (params instanceof FrameLayout.LayoutParams
                && ((FrameLayout.LayoutParams) params).gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.TOP | Gravity.END;
            skipView.setLayoutParams(params);
        }
        // The label starts as the skip prefix plus 5. onTick then rewrites it each second.
        skipView.setText(SKIP_TEXT + remaining);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(CreateFeedAdType.SKIP);
            }
        });
    }

    private void setupClick() {
        // If the frame is not an AdFrameLayout, no touch is treated as a click. The splash then
        // only ends by skip, time over or error.
        if (!(frame instanceof AdFrameLayout)) {
            return;
        }
        AdFrameLayout adFrame = (AdFrameLayout) frame;
        // Not intercepting, so the skip button still gets its clicks.
        adFrame.setConsume(false);
        adFrame.configure(false, PolymericAdType.SPLASH.getAdTypeId());
        adFrame.setEventListener(new AdFrameLayout.TouchListener() {
            @Override
            public boolean onTouchDispatched(ApiAdUrlDefine condition, MotionEvent motion) {
                // 点在跳过按钮上的不算广告点击
                if (isOnSkipView(motion)) {
                    // Returning false leaves the touch alone. The skip button's own click listener
                    // then dismisses with SKIP, so one tap is never both a skip and a click.
                    return false;
                }
                handleClick(condition);
                return true;
            }

            @Override
            public void onTouchRecorded(ApiAdUrlDefine condition) {
                // Recorded touches also count as clicks. handleClick reports again on every call
                // for as long as the ad is not finished.
                handleClick(condition);
            }
        });
    }

    private boolean isOnSkipView(MotionEvent motion) {
        if (skipView == null || motion == null || skipView.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        // When the skip view is a direct child of the frame, its hit rect and the event's x and y
        // share the frame's coordinates. Otherwise both sides are compared in screen coordinates,
        // using getRawX and getRawY.
        if (skipView.getParent() == frame) {
            skipView.getHitRect(rect);
            return rect.contains((int) motion.getX(), (int) motion.getY());
        }
        int[] location = new int[2];
        skipView.getLocationOnScreen(location);
        rect.set(location[0], location[1], location[0] + skipView.getWidth(), location[1] + skipView.getHeight());
        return rect.contains((int) motion.getRawX(), (int) motion.getRawY());
    }

    private void onImageShown(ImageView view, Bitmap bitmap) {
        if (finished || shown) {
            return;
        }
        // The bitmap is set only if the loader left the view empty, so an image already placed is
        // not replaced.
        if (view != null && bitmap != null && view.getDrawable() == null) {
            view.setImageBitmap(bitmap);
        }
        shown = true;
        listener.onAdShow();
        report(CreateFeedAdType.EXPOSURE, false);
    }

    private void startCountdown() {
        // Resets the count and removes any queued tick first, so a second start cannot leave two
        // ticks running.
        remaining = COUNTDOWN_SECONDS;
        TaskExecutor.getMainHandler().removeCallbacks(tickTask);
        TaskExecutor.postMainDelayed(tickTask, TICK_MILLIS);
    }

    private void onTick() {
        if (finished) {
            return;
        }
        // Trace: remaining starts at 5. Ticks at 1 s to 4 s show 4, 3, 2 and 1. The fifth tick, at
        // 5 s, reaches 0 and dismisses with TIMEOVER instead of posting again.
        remaining--;
        if (remaining <= 0) {
            dismiss(CreateFeedAdType.TIMEOVER);
            return;
        }
        if (skipView != null) {
            skipView.setText(SKIP_TEXT + remaining);
        }
        TaskExecutor.postMainDelayed(tickTask, TICK_MILLIS);
    }

    /**
     * 跳过或倒计时结束，只回调一次
     */
    private void dismiss(CreateFeedAdType type) {
        if (finished) {
            return;
        }
        // stop() sets finished before the report and the callback. A touch or tick that arrives
        // during onAdDismissed therefore does nothing, and a second dismiss returns early.
        stop();
        report(type, false);
        listener.onAdDismissed();
    }

    private void fail(String msg) {
        // fail does not check finished itself. The image onError path checks it before calling.
        stop();
        LogUtils.e(TAG, msg);
        if (listener != null) {
            listener.onAdError(msg);
        }
    }

    private void stop() {
        finished = true;
        // Removing the tick and both listeners means no path can restart the countdown or reach
        // handleClick after the end.
        TaskExecutor.getMainHandler().removeCallbacks(tickTask);
        if (frame instanceof AdFrameLayout) {
            ((AdFrameLayout) frame).setEventListener(null);
        }
        if (skipView != null) {
            skipView.setOnClickListener(null);
        }
    }

    private void handleClick(ApiAdUrlDefine touchInfo) {
        if (finished || creative == null) {
            return;
        }
        // A click is reported with isClick true, then the listener hears onAdClick, and then the
        // landing opens.
        report(CreateFeedAdType.CLICK, true);
        listener.onAdClick();
        openLanding(touchInfo);
    }

    /**
     * 按落地类型打开：dp 唤起应用，h5 打开网页，download 下载安装包
     */
    private void openLanding(ApiAdUrlDefine touchInfo) {
        String mode = creative.getMode();
        String linkUrl = creative.getLandingUrl();
        String packageX = creative.getPackageX();
        // Without a mode or a landing url, the click is still reported and called back, but
        // nothing opens.
        if (TextUtils.isEmpty(mode) || TextUtils.isEmpty(linkUrl)) {
            LogUtils.e(TAG, "unknown landing: mode=" + mode + ", url=" + linkUrl);
            return;
        }
        try {
            if (LandingAdType.H5.getAdTypeName().equals(mode)) {
                // Only the h5 landing gets its click macros filled from the touch data.
                String url = ReportUtils.replaceMacros(linkUrl, touchInfo);
                WebViewActivityJuHeApi.open(activity, creative.getTitle(), url, new WebViewActivityJuHeApi.WebViewCallback() {
                    @Override
                    public void onResult(boolean success, String error) {
                        LogUtils.d(TAG, "h5 landing " + success + " " + error);
                    }
                });
            } else if (LandingAdType.DP.getAdTypeName().equals(mode)) {
                // The deep link is tried only when the named package is installed. Otherwise the
                // failure is only logged.
                if (!TextUtils.isEmpty(packageX) && AppLauncher.isPackageInstalled(activity, packageX)) {
                    AppLauncher.getInstance(activity).wakeUpByPackage(linkUrl, packageX, new AppLauncher.WakeupCallback() {
                        @Override
                        public void onSuccess() {
                            LogUtils.d(TAG, "deep link opened " + packageX);
                        }

                        @Override
                        public void onFailure(String error) {
                            LogUtils.e(TAG, "deep link failed: " + error);
                        }
                    });
                } else {
                    LogUtils.e(TAG, "deep link package not installed: " + packageX);
                }
            } else if (LandingAdType.DOWNLOAD.getAdTypeName().equals(mode)) {
                // The package name becomes the download's name. Without one, a random UUID is used
                // so that a name always exists.
                String name = TextUtils.isEmpty(packageX) ? UUID.randomUUID().toString() : packageX;
                new ApkDownloader(activity.getApplicationContext(), new ApkDownloader.DownloadCallback() {
                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "download started " + name);
                    }

                    @Override
                    public void onFailed(long downloadApkId) {
                        LogUtils.e(TAG, "download failed " + downloadApkId);
                    }
                }).download(linkUrl, name);
            }
        } catch (Throwable e) {
            LogUtils.e(TAG, "open landing failed: " + e.getMessage());
        }
    }

    private void report(CreateFeedAdType type, boolean isClick) {
        if (creative == null) {
            return;
        }
        final String name = type.getAdTypeName();
        RtaClient.getInstance(activity).reportFeedback(appId, creative.getId(), creative.getCreativeId(),
                type.getAdTypeId(), creative.getLandingUrl(), "", isClick, new RtaClient.FeedListener() {
                    @Override
                    public void onSuccess(BaseResp baseResp) {
                        LogUtils.d(TAG, "report " + name + " ok");
                    }

                    @Override
                    public void onFailed(String error) {
                        LogUtils.e(TAG, "report " + name + " failed: " + error);
                    }
                });
    }

    /**
     * Calls arrive in the order onAdPresent, then onAdShow, then any number of onAdClick, then one
     * onAdDismissed. onAdError can end the sequence instead, and after an end no further call
     * comes.
     */
    public interface AdListener {
        void onAdPresent(); // 广告组件就绪

        void onAdClick(); // 广告被点击

        void onAdShow(); // 创意图片已展示

        void onAdDismissed(); // 跳过或倒计时结束

        void onAdError(String error); // 无创意或图片加载失败
    }
}
