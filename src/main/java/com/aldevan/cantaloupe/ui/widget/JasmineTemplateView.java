/*
 * An ad template view that inflates one of four layouts and takes a creative and a listener
 * through a launch call, then renders them. render validates the creative and starts an image
 * load; the load's callback shows the content, wires close and click handling, and starts shown
 * and exposure detection. A click is dispatched by the creative's mode to a deep link, an in-app
 * web page or an APK download. Each outcome goes back through the feedback client as a click,
 * exposure, error or transfer report. Launch must come before render, and feed ads also need
 * initExposeManager, because later steps read creative, adListener, appId, adType and
 * recyclerView.
 */
package com.aldevan.cantaloupe.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevan.cantaloupe.R;
import com.aldevan.cantaloupe.bean.BaseResp;
import com.aldevan.cantaloupe.bean.CreateResp;
import com.aldevan.cantaloupe.bean.ResponseData;
import com.aldevan.cantaloupe.common.CreateFeedAdType;
import com.aldevan.cantaloupe.common.LandingAdType;
import com.aldevan.cantaloupe.common.PolymericAdType;
import com.aldevan.cantaloupe.common.TemplateType;
import com.aldevan.cantaloupe.ui.activity.WebViewActivityJuHeApi;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.report.ReportUtils;
import app.sdk.core.report.track.event.anim.ViewAnimator;
import ad.define.ApiAdUrlDefine;
import app.task.AppLauncher;
import app.task.RtaClient;
import app.update.ApkDownloader;
import sdk.ad.core.util.image.ImageLoader;
import app.util.PreferenceStore;
import app.util.ViewExposureTracker;

public final class JasmineTemplateView extends FrameLayout {

    private AutoSplitTextView titleView;
    private ImageView dislikeView;
    private LogoImageView contentImageView;
    private ImageView iconView;
    private AutoSplitTextView descView;
    private Button createButton;

    /**
     * Static and read by the constructor to pick the layout, so it must be set before a view is
     * built, and it applies to every instance built afterwards.
     */
    public static int mTypeId;

    private AdEventListener adListener;
    private CreateResp.CreativesBean creative;
    /**
     * Shared by the click animation, URL macro replacement and download report URLs, so all of
     * them read the same tracking values.
     */
    private ApiAdUrlDefine trackingHelper = new ApiAdUrlDefine();
    private String adType;
    /**
     * Maps an exposure id to true once a report for it has been sent; a failed exposure report
     * removes the entry again.
     */
    private ConcurrentHashMap<Integer, Boolean> exposedMap = new ConcurrentHashMap<>();
    private RecyclerView recyclerView;
    private AdFrameLayout adLayout;
    private ViewGroup container;

    private String appId;

    private Context context;

    public JasmineTemplateView(Context context) {
        this(context, null);
    }

    public JasmineTemplateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JasmineTemplateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // On a view not yet attached, getRootView returns the view itself, so the chosen layout is
        // inflated directly into this FrameLayout.
        View rootView = inflater.inflate(getLayoutId(mTypeId), (ViewGroup) getRootView(), true);
        bindViews(rootView);

        // Attributes are applied after bindViews because the setters write into the bound child
        // views.
        parseAttributes(context, attrs);
    }

    /**
     * Maps the template type id to a layout; an id that matches none of the four types falls back
     * to the same layout as PICTURE_BOTTOM.
     */
    private int getLayoutId(int id) {
        if (id == TemplateType.PICTURE_TOP.getTemplateTypeId()) {
            return R.layout.jasmine_template_ad_cardview;
        } else if (id == TemplateType.PICTURE_BOTTOM.getTemplateTypeId()) {
            return R.layout.jasmine_template_ad_view;
        } else if (id == TemplateType.PICTURE_LEFT.getTemplateTypeId()) {
            return R.layout.jasmine_template_ad_smail_view;
        } else if (id == TemplateType.PICTURE_RIGHT.getTemplateTypeId()) {
            return R.layout.jasmine_template_ad_smail_right_view;
        } else {
            return R.layout.jasmine_template_ad_view;
        }
    }

    @SuppressLint({"Recycle", "CustomViewStyleable"})
    private void bindViews(View view) {
        titleView = view.findViewById(R.id.tv_native_ad_title);
        dislikeView = view.findViewById(R.id.img_native_dislike);
        contentImageView = view.findViewById(R.id.iv_native_image);
        iconView = view.findViewById(R.id.iv_native_icon);
        descView = view.findViewById(R.id.tv_native_ad_desc);
        createButton = view.findViewById(R.id.btn_native_create);
    }

    private void parseAttributes(Context ctx, AttributeSet attrs) {
        // Iterating with getIndexCount and getIndex visits only the attributes actually set, so an
        // unset attribute never calls its setter.
        TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.JasmineTemplateView);
        int count = typedArray.getIndexCount();
        for (int i = 0; i < count; i++) {
            int index = typedArray.getIndex(i);
            applyAttribute(index, typedArray);
        }
        typedArray.recycle();
    }

    private void applyAttribute(int index, TypedArray array) {
        if (index == R.styleable.JasmineTemplateView_template_title)
            setTemplateTitle(array.getText(index));
        if (index == R.styleable.JasmineTemplateView_template_desc)
            setTemplateDesc(array.getText(index));
        if (index == R.styleable.JasmineTemplateView_template_content_drawable)
            setTemplateContentDrawable(array.getDrawable(index));
        if (index == R.styleable.JasmineTemplateView_template_logo_drawable)
            setTemplateLogoDrawable(array.getDrawable(index));
        if (index == R.styleable.JasmineTemplateView_template_cancel_drawable)
            setTemplateCancel(array.getDrawable(index));
    }

    /**
     * The setters return this so calls can be chained, as renderCreative does with the title and
     * description.
     */
    public JasmineTemplateView setTemplateTitle(CharSequence text) {
        titleView.setText(text);
        return this;
    }

    public JasmineTemplateView setTemplateDesc(CharSequence text) {
        descView.setText(text);
        return this;
    }

    public JasmineTemplateView setTemplateContentDrawable(Drawable drawable) {
        contentImageView.setImageDrawable(drawable);
        return this;
    }

    public JasmineTemplateView setTemplateLogoDrawable(Drawable drawable) {
        iconView.setImageDrawable(drawable);
        return this;
    }

    public JasmineTemplateView setTemplateCancel(Drawable drawable) {
        dislikeView.setImageDrawable(drawable);
        return this;
    }

    /**
     * Show AD  渲染展示创意
     *
     * @param adViewContainer container the creative is shown in
     */
    public void render(ViewGroup adViewContainer) {
        renderCreative(adViewContainer);
    }

    public final void renderCreative(ViewGroup container) {
        // Only a missing-resource exception is caught; every failure path calls onAdError and
        // stops before the image load starts.
        try {
            if (container == null) {
                adListener.onAdError("Creative loading failed");
                return;
            }
            this.container = container;
            // The container is hidden first and made visible again only in showAdContent, so every
            // early return below leaves it hidden.
            container.setVisibility(View.GONE);
            // A creative needs a title or a description, plus a media URL; for example, an empty
            // title with a set description passes this check.
            if (TextUtils.isEmpty(creative.getDesc()) && TextUtils.isEmpty(creative.getTitle())) {
                adListener.onAdError("Creative loading failed");
                return;
            }
            if (TextUtils.isEmpty(creative.getMediaUrl())) {
                adListener.onAdError("Creative loading failed");
                return;
            }
            // The create button is hidden for every creative rendered here.
            createButton.setVisibility(GONE);
            setTemplateTitle(creative.getTitle()).setTemplateDesc(creative.getDesc());
            // The callback keeps this view and the container, so the loader's success or error can
            // be routed back; display continues in ImageLoadCallback and ImageDisplayTask.
            ImageLoadCallback imageLoadCallback = new ImageLoadCallback(this, container);
            ImageLoader.displayWithCallback(creative.getMediaUrl(), contentImageView, imageLoadCallback);
        } catch (Resources.NotFoundException e) {
            adListener.onAdError("Creative loading failed");
        }
    }

    /**
     * @param recyclerView 外部需要使用隐私曝光检测的列表
     * @return 为支持，Feed等大量 广告曝光埋点检测。
     */
    public JasmineTemplateView initExposeManager(RecyclerView recyclerView) {
        // Must be set before a FEED creative is rendered, because showAdContent waits for this
        // list's next global layout to fire onAdShown.
        this.recyclerView = recyclerView;
        return this;
    }

    public void launchTemplateFeed(CreateResp.CreativesBean creativesBean, AdFrameLayout adLayout,
                                   int adItemCount, String requestType, AdEventListener adEventListener) {
        // Without a listener the call returns silently and nothing is stored.
        if (adEventListener == null)
            return;
        // creative and adListener are stored before validation, so they stay set even when a check
        // below fails; appId, adLayout and adType are set only once every check passes.
        creative = creativesBean;
        this.adListener = adEventListener;

        // appId comes from stored preferences and defaults to empty, which the next check rejects.
        String value = (String) PreferenceStore.getValue(context, "appId", "");

        if (TextUtils.isEmpty(value)) {
            this.adListener.onAdError("appId is illegal");
            return;
        }
        // adItemCount is only checked to be positive; it is not stored.
        if (adItemCount <= 0) {
            this.adListener.onAdError("takeCount is Data is too small");
            return;
        }

        // Only the FEED type name is accepted here; model and banner ads go through
        // launchTemplateModel.
        if (TextUtils.isEmpty(requestType) || !requestType.equals(PolymericAdType.FEED.getAdTypeName())) {
            this.adListener.onAdError("adType is illegal,Type error！");
            return;
        } else {
            appId = value;
            this.adLayout = adLayout;
            this.adType = requestType;
        }
    }

    public void launchTemplateModel(CreateResp.CreativesBean creativesBean, AdFrameLayout adLayout,
                                    String requestType, AdEventListener adEventListener) {
        if (adEventListener == null)
            return;
        creative = creativesBean;
        this.adListener = adEventListener;

        String value = (String) PreferenceStore.getValue(context, "appId", "");

        if (TextUtils.isEmpty(value)) {
            this.adListener.onAdError("appId is illegal");
            return;
        }

        // Accepts the NATIVE_MODEL or BANNER type name and rejects FEED, so these ads take the
        // container-based exposure path in showAdContent.
        if (TextUtils.isEmpty(requestType) || (!requestType.equals(PolymericAdType.NATIVE_MODEL.getAdTypeName())
                && !requestType.equals(PolymericAdType.BANNER.getAdTypeName()))) {
            this.adListener.onAdError("adType is illegal,Type error！");
            return;
        } else {
            appId = value;
            this.adLayout = adLayout;
            this.adType = requestType;
        }
    }

    /**
     * @return 获取当前 Feed广告对象模型
     */
    public CreateResp.CreativesBean getItem() {
        return creative;
    }

    /**
     * 上报点击型任务
     *
     * @param isClick              passed on with the click report
     * @param taskFeedBackCallback 任务回调
     */
    public void clickTaskFeedBack(boolean isClick, FeedBackCallback taskFeedBackCallback) {
        // Without a callback, no click report is sent.
        if (taskFeedBackCallback == null)
            return;

        // Sends a CLICK report for the current creative; success gives onResult(true, "") and
        // failure passes the client's error to onResult(false, error).
        RtaClient.getInstance(context).reportFeedback(appId, creative.getId(),
                creative.getCreativeId(), CreateFeedAdType.CLICK.getAdTypeId(),
                creative.getLandingUrl(), "", isClick, new RtaClient.FeedListener() {
                    @Override
                    public void onSuccess(BaseResp resp) {
                        taskFeedBackCallback.onResult(true, "");
                    }

                    @Override
                    public void onFailed(String error) {
                        taskFeedBackCallback.onResult(false, error);
                    }
                });
    }

    /**
     * 兼容性适配
     */
    public Drawable setCancelDrawable() {
        // Returns the close icon without applying it; from Lollipop on, the theme-aware
        // getDrawable overload is used, and older versions use the single-argument one.
        Drawable cancelDrawable;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            cancelDrawable = context.getResources().getDrawable(R.drawable.jasmine_express_close_icon, context.getTheme());
        } else {
            cancelDrawable = context.getResources().getDrawable(R.drawable.jasmine_express_close_icon);
        }
        return cancelDrawable;
    }

    public void destroy() {
        // Calls the detach hook directly instead of removing the view from its parent.
        onDetachedFromWindow();
    }

    /**
     * These static accessors let the package's callback and task classes reach a given view's
     * private state and methods.
     */
    public static AdEventListener getAdListener(JasmineTemplateView view) {
        return view.adListener;
    }

    public static void reportExposureFor(JasmineTemplateView adView, String msg, Integer adId) {
        adView.reportExposure(msg, adId);
    }

    public static void showAdContentFor(JasmineTemplateView view, ViewGroup container, Bitmap bitmap) {
        view.showAdContent(container, bitmap);
    }

    public static void handleClickFor(JasmineTemplateView view) {
        view.handleClick();
    }

    public static ConcurrentHashMap getExposedMap(JasmineTemplateView view) {
        return view.exposedMap;
    }

    public static void reportTransferFor(JasmineTemplateView view, String info) {
        view.reportTransfer(info);
    }

    public static ApiAdUrlDefine getTrackingHelper(JasmineTemplateView view) {
        return view.trackingHelper;
    }

    /**
     * Called once the creative image has been displayed.
     */
    private void showAdContent(ViewGroup adContainer, Bitmap bitmap) {
        // Reached on the main thread through ImageDisplayTask, only after the bitmap has reached
        // contentImageView.
        contentImageView.setAdVisible(true);

        // The icon shows the same creative bitmap, rounded with a corner radius of 15 pixels.
        RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        d.setCornerRadius(15);
        iconView.setImageDrawable(d);

        // Closing empties the whole container, not only this view, and then notifies onAdClosed.
        dislikeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adContainer.removeAllViews();
                getAdListener(JasmineTemplateView.this).onAdClosed(JasmineTemplateView.this);
            }
        });

        // Clicks are bound only when the container is a FrameLayout and the content image is
        // visible, so otherwise clicks on the creative do nothing. The callback reports
        // onAdClicked first, then runs the landing action.
        if (adContainer instanceof FrameLayout) {
            if (contentImageView.getVisibility() == VISIBLE) {
                // Binds the click handling to the whole container.
                ViewAnimator.animate(adContainer, new ViewAnimator.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(View v, boolean finished, ApiAdUrlDefine clickInfo) {
                        getAdListener(JasmineTemplateView.this).onAdClicked(JasmineTemplateView.this);
                        handleClickFor(JasmineTemplateView.this);
                    }
                }, trackingHelper);
            }
        }
        // Undoes the GONE set in renderCreative.
        if (adContainer.getVisibility() != View.VISIBLE) {
            adContainer.setVisibility(View.VISIBLE);
        }

        // Feed ads fire onAdShown after the RecyclerView's next layout and get no exposure
        // tracking here. Other types fire onAdShown on the container's next layout and register
        // the container for exposure. Each listener removes itself, so onAdShown fires once per
        // render.
        if (PolymericAdType.FEED.getAdTypeName().equals(adType)) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    adListener.onAdShown(JasmineTemplateView.this);
                }
            });
        } else {
            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    adContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    getAdListener(JasmineTemplateView.this).onAdShown(JasmineTemplateView.this);
                }
            });
            // clearAll drops views registered earlier, so only the most recently rendered
            // container is tracked; its callback leads to VisibilityCheckTask, which reports
            // exposure id -1.
            ViewExposureTracker.getInstance().clearAll().registerView(adContainer, new LayoutReadyCallback(this, adContainer));
            ViewExposureTracker.getInstance().show();
        }
    }

    /**
     * Synchronized on the view, so marking the id and starting the report happen together for
     * concurrent callers. An empty error means a successful exposure and sends EXPOSURE; any text
     * sends an ERROR report.
     */
    private void reportExposure(String error, Integer adId) {
        synchronized (this) {
            // The id is marked before the report completes; a failed exposure report removes the
            // mark, while error reports leave it in place.
            exposedMap.put(adId, true);
            CreateFeedAdType type;
            if (TextUtils.isEmpty(error)) {
                type = CreateFeedAdType.EXPOSURE;
            } else {
                type = CreateFeedAdType.ERROR;
            }
            RtaClient.getInstance(context).reportFeedback(appId, creative.getId(), creative.getCreativeId(),
                    type.getAdTypeId(), creative.getLandingUrl(), error, false,
                    new RtaClient.FeedListener() {
                        @Override
                        public void onSuccess(BaseResp resp) {
                            // Only an exposure report leads to onAdExposed; the result of an ERROR
                            // report is not passed on.
                            if (TextUtils.isEmpty(error))
                                getAdListener(JasmineTemplateView.this).onAdExposed(JasmineTemplateView.this);
                        }

                        @Override
                        public void onFailed(String s) {
                            if (TextUtils.isEmpty(error)) {
                                getExposedMap(JasmineTemplateView.this).remove(adId);
                                getAdListener(JasmineTemplateView.this).onAdError(s);
                            }
                        }
                    });
        }
    }

    private void reportTransfer(String error) {
        // Sends a TRANSFER report with an empty error for success or a prefixed failure message;
        // its result is ignored.
        RtaClient.getInstance(context).reportFeedback(appId, creative.getId(), creative.getCreativeId(),
                CreateFeedAdType.TRANSFER.getAdTypeId(), creative.getLandingUrl(), error, false, new RtaClient.FeedListener() {
                    @Override
                    public void onSuccess(BaseResp resp) {
                    }

                    @Override
                    public void onFailed(String s) {
                    }
                });
    }

    private void handleClick() {
        // Reached from the click animation callback, after onAdClicked has already fired.
        if (creative == null) {
            this.adListener.onAdError("Failed to load ad data");
            return;
        }
        if (TextUtils.isEmpty(creative.getMode())) {
            this.adListener.onAdError("Unknown ad type error");
            return;
        }

        String linkUrl = creative.getLandingUrl();
        String title = creative.getTitle();
        String packageX = creative.getPackageX();
        String mode = creative.getMode();

        // Dispatches on the landing mode; a non-empty mode that matches none of DP, H5 or DOWNLOAD
        // does nothing and reports no error.
        if (LandingAdType.DP.getAdTypeName().equals(mode)) {
            openDeepLink(linkUrl, packageX);
        } else if (LandingAdType.H5.getAdTypeName().equals(mode)) {
            openWebLink(linkUrl, title);
        } else if (LandingAdType.DOWNLOAD.getAdTypeName().equals(mode)) {
            startDownload(linkUrl, packageX);
        }
    }

    private void openDeepLink(String linkUrl, String packageX) {
        if (TextUtils.isEmpty(linkUrl)) {
            adListener.onAdError("Advertising data destination link unknown error");
            return;
        }
        if (TextUtils.isEmpty(packageX)) {
            adListener.onAdError("Advertising data destination package name unknown error");
            return;
        }
        // The link, the package name and an installed package are all required before the app is
        // woken; the wake-up result is reported as a transfer.
        if (!AppLauncher.isPackageInstalled(context, packageX)) {
            adListener.onAdError("Advertising data target package name is not installed");
            return;
        }
        AppLauncher.getInstance(context).wakeUpByPackage(linkUrl, packageX, new AppLauncher.WakeupCallback() {
            @Override
            public void onSuccess() {
                reportTransferFor(JasmineTemplateView.this, "");
            }

            @Override
            public void onFailure(String error) {
                reportTransferFor(JasmineTemplateView.this, "TransferRate Failed:" + error);
            }
        });
    }

    private void openWebLink(String linkUrl, String title) {
        // isValidUrl runs first, so an empty or null link yields false before the WEB_URL pattern
        // is tried.
        boolean isWeb = URLUtil.isValidUrl(linkUrl) && Patterns.WEB_URL.matcher(linkUrl).matches();
        if (TextUtils.isEmpty(linkUrl) || !isWeb) {
            adListener.onAdError("Advertising data destination link unknown error");
            return;
        }

        if (TextUtils.isEmpty(title)) {
            adListener.onAdError("Advertising data destination link title unknown error");
            return;
        }
        try {
            // Macros in the landing URL are filled from trackingHelper before the page opens; any
            // exception here or while opening the page becomes onAdError.
            String url = ReportUtils.replaceMacros(linkUrl, trackingHelper);
            WebViewActivityJuHeApi.open(context, title, url, new WebViewActivityJuHeApi.WebViewCallback() {
                @Override
                public void onResult(boolean success, String error) {
                    if (success)
                        reportTransferFor(JasmineTemplateView.this, "");
                    else
                        reportTransferFor(JasmineTemplateView.this, "TransferRate Failed:" + error);
                }
            });
        } catch (Exception e) {
            adListener.onAdError("Advertising data destination error:" + e.getMessage());
        }
    }

    private void startDownload(String linkUrl, String packageX) {
        // The same two-step URL check as openWebLink guards the download link.
        boolean isWeb = URLUtil.isValidUrl(linkUrl) && Patterns.WEB_URL.matcher(linkUrl).matches();
        if (TextUtils.isEmpty(linkUrl) || !isWeb) {
            adListener.onAdError("Advertising data destination link unknown error");
            return;
        }

        if (TextUtils.isEmpty(packageX)) {
            adListener.onAdError("Advertising data destination package name unknown error");
            return;
        }
        //download
        try {
            String packName = packageX;
            if (TextUtils.isEmpty(packageX)) {
                packName = UUID.randomUUID().toString();
            }
            // The tracking URL lists come from buildDownloadAdData, not from the creative.
            ResponseData.AdData adData = buildDownloadAdData();

            ApkDownloader apkDownloader = new ApkDownloader(context.getApplicationContext(), new ApkDownloader.DownloadCallback() {
                @Override
                public void onStart() {
                    // Each stage reports its own URL list through ReportUtils with the tracking
                    // helper. Completion reports installer start before download completion, and
                    // failure reports nothing.
                    super.onStart();
                    //监听启动下载
                    ReportUtils.reportUrls("onStartDownload", adData.download_start_url, getTrackingHelper(JasmineTemplateView.this));
                }

                @Override
                public void onComplete(long downloadApkId) {
                    super.onComplete(downloadApkId);
                    // Reports the finished download and the installer start
                    ReportUtils.reportUrls("onStartApkInstaller", adData.installer_start_url, getTrackingHelper(JasmineTemplateView.this));
                    ReportUtils.reportUrls("onDownloadCompleted", adData.download_track_url, getTrackingHelper(JasmineTemplateView.this));
                }

                @Override
                public void onInstalled(long downloadApkId) {
                    super.onInstalled(downloadApkId);
                    //监听安装完成
                    ReportUtils.reportUrls("onApkInstalled", adData.install_track_url, getTrackingHelper(JasmineTemplateView.this));
                }

                @Override
                public void onFailed(long downloadApkId) {
                    super.onFailed(downloadApkId);
                }
            });
            apkDownloader.download(linkUrl, packName);
        } catch (Throwable e) {
            e.printStackTrace();
            adListener.onAdError("Advertising data destination error:" + e.getMessage());
        }
    }

    /**
     * Builds an AdData whose four tracking lists each hold one fixed string equal to the field's
     * name; the ResponseData wrapping it is filled, but only the AdData is returned.
     */
    private ResponseData.AdData buildDownloadAdData() {
        ResponseData responseData = new ResponseData();
        List<ResponseData.AdData> adDataList = new ArrayList<>();
        ResponseData.AdData adData = new ResponseData.AdData();
        ArrayList<String> download_start_url = new ArrayList<>();
        download_start_url.add("download_start_url");
        adData.setDownload_start_url(download_start_url);

        ArrayList<String> download_track_url = new ArrayList<>();
        download_track_url.add("download_track_url");
        adData.setDownload_track_url(download_track_url);

        ArrayList<String> installer_start_url = new ArrayList<>();
        installer_start_url.add("installer_start_url");
        adData.setInstaller_start_url(installer_start_url);


        ArrayList<String> install_track_url = new ArrayList<>();
        install_track_url.add("install_track_url");
        adData.setInstall_track_url(install_track_url);
        adDataList.add(adData);

        responseData.setAdDataList(adDataList);
        return adData;
    }

    /**
     * Host callbacks; onAdError can fire from launch validation, image loading, click handling or
     * a failed exposure report.
     */
    public interface AdEventListener {
        /**
         * ad req error  or   must some param complete
         */
        void onAdError(String msg);

        /**
         * onshow | exposure
         */
        void onAdShown(JasmineTemplateView view);

        /**
         * srv report finish && complete exposure 曝光结束
         */
        void onAdExposed(JasmineTemplateView view);

        /**
         * click Area
         */
        void onAdClicked(JasmineTemplateView view);

        /**
         * when click cancel Button
         */
        void onAdClosed(JasmineTemplateView view);
    }

    /**
     * The result of clickTaskFeedBack: true with an empty message on success, or false with the
     * client's error.
     */
    public interface FeedBackCallback {
        void onResult(boolean isSuccess, String errorMsg);
    }
}
