/*
 * Loads feed ads for a RecyclerView and passes their events back to the host. init stores the
 * list, the current ad views and the host callback, and attaches one ExposureTracker per list.
 * launchFeed reads the saved appId, asks RtaClient for feed ads, builds one JasmineTemplateView
 * per creative up to the requested count and hands the views to onAdLoad. Per-view events go
 * through FeedAdEventListener. Exposure is checked when scrolling stops, on each view's first
 * render and by the tracker itself. State lives in a singleton, so init must run before
 * launchFeed, and a later init redirects later requests.
 */
package com.aldevan.cantaloupe.engine;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevan.cantaloupe.bean.CreateResp;
import com.aldevan.cantaloupe.common.PolymericAdType;
import com.aldevan.cantaloupe.common.RecycleAdType;
import com.aldevan.cantaloupe.ui.widget.AdFrameLayout;
import com.aldevan.cantaloupe.ui.widget.JasmineTemplateView;
import com.aldevan.cantaloupe.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import app.task.RtaClient;
import app.ui.exposure.ExposureCallback;
import app.ui.exposure.ExposureTracker;
import app.util.PreferenceStore;

/**
 * 信息流列表广告引擎：请求 feed 广告，每条创意生成一个 JasmineTemplateView，交给列表插入，
 * 转发各广告 view 的事件，并对滑入可见区域的广告上报曝光。
 */
public final class FeedListEngine {

    private static final String TAG = "FeedListEngine";

    private static volatile FeedListEngine instance;

    private Context context;
    private RecyclerView recyclerView;
    /**
     * Views of the last successful load; each load replaces them, and destroyAd clears them when
     * given this same list object.
     */
    private List<JasmineTemplateView> adViews;
    private InfoFlowAdCallBack callBack;

    // 曝光检测，每个 RecyclerView 只挂一次
    private ExposureTracker exposureTracker;
    /**
     * The list the current exposureTracker watches; used to attach only once and to ignore scroll
     * events from other lists.
     */
    private RecyclerView trackedView;

    private FeedListEngine(Context context) {
        this.context = context;
    }

    /**
     * 单例。The latest non-null context (as its application context) is kept, so a later host
     * activity does not work through an old one.
     */
    public static FeedListEngine getInstance(Context context) {
        if (instance == null) {
            synchronized (FeedListEngine.class) {
                if (instance == null) {
                    // Created without a context; the lines below set it whenever a caller passes
                    // one.
                    instance = new FeedListEngine(null);
                }
            }
        }
        if (context != null) {
            instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        return instance;
    }

    /**
     * @param recyclerView 承载广告的列表
     * @param adViews      当前的广告 view（可为 null）
     * @param callBack     结果回调，本次 launchFeed 的广告事件都交给它
     */
    public FeedListEngine init(RecyclerView recyclerView, List<JasmineTemplateView> adViews, InfoFlowAdCallBack callBack) {
        this.recyclerView = recyclerView;
        this.adViews = adViews;
        this.callBack = callBack;
        // For a list already tracked this returns early, so repeated init calls on one list keep
        // the existing tracker.
        attachExposure(recyclerView);
        return this;
    }

    /**
     * 请求 feed 广告。成功时回调 onAdLoad(广告 view 列表, PRIMEVAL)，失败时 onAdError。
     * Only the first outcome of a request is passed on (RtaClient may report a failed try and then
     * the retry's result).
     *
     * @param adFrame 列表所在的 AdFrameLayout
     * @param count   广告条数
     * @param posId   广告位
     */
    public void launchFeed(final AdFrameLayout adFrame, final int count, String posId) {
        // Callback and list are copied now, so an init during the request does not change where
        // this request's results go.
        final InfoFlowAdCallBack adCallBack = callBack;
        final RecyclerView list = recyclerView;
        // With no callback there is nowhere to report, so the call returns silently.
        if (adCallBack == null) {
            return;
        }
        if (list == null) {
            adCallBack.onAdError("recyclerView is null");
            return;
        }
        if (count <= 0) {
            adCallBack.onAdError("takeCount is Data is too small");
            return;
        }
        final Context viewContext = list.getContext();
        // appId is read through the list's context; an empty value means SDK init has not saved
        // one yet.
        String appId = (String) PreferenceStore.getValue(viewContext, "appId", "");
        if (TextUtils.isEmpty(appId)) {
            adCallBack.onAdError("sdk initialization failed ，Please call after successful initialization！！！");
            return;
        }
        LogUtils.d(TAG, "launchFeed posId=" + posId + ", count=" + count);
        RtaClient.getInstance(viewContext).requestAd(appId, count, PolymericAdType.FEED.getAdTypeName(), new RtaClient.CreateListener() {
            // done lets only the first of possibly several listener calls count, since RtaClient
            // may report a failed try and then the retry's outcome.
            private boolean done = false;

            @Override
            public void onSuccess(CreateResp createResp) {
                if (done) {
                    return;
                }
                done = true;
                // getAds never returns null, but a null response is still handled.
                List<CreateResp.CreativesBean> ads = createResp == null ? null : createResp.getAds();
                if (ads == null || ads.isEmpty()) {
                    adCallBack.onAdError("sdk no ads available!!!");
                    return;
                }
                List<JasmineTemplateView> views = new ArrayList<>();
                for (CreateResp.CreativesBean creative : ads) {
                    // Skips rather than stops: with count 2 and three creatives the third is
                    // dropped, and a null creative does not use up a slot.
                    if (creative == null || views.size() >= count) {
                        continue;
                    }
                    JasmineTemplateView view = new JasmineTemplateView(viewContext);
                    view.launchTemplateFeed(creative, adFrame, count, PolymericAdType.FEED.getAdTypeName(),
                            new FeedAdEventListener(adCallBack));
                    view.initExposeManager(list);
                    views.add(view);
                }
                // Every creative was null, so this is reported the same way as an empty answer.
                if (views.isEmpty()) {
                    adCallBack.onAdError("sdk no ads available!!!");
                    return;
                }
                // The new views replace the stored ones; the previous views are not destroyed
                // here.
                adViews = views;
                // The PRIMEVAL id, 1, tells the host these are native ad views.
                adCallBack.onAdLoad(views, RecycleAdType.PRIMEVAL.getAdTypeId());
            }

            @Override
            public void onFailed(String error) {
                if (done) {
                    return;
                }
                done = true;
                adCallBack.onAdError(error);
            }
        });
    }

    /**
     * 列表滚动状态变化：停下时重新检测曝光
     */
    public void initAdListener(RecyclerView recyclerView, int newState) {
        // Runs only when scrolling stops, a tracker exists and the event comes from the tracked
        // list.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && exposureTracker != null && recyclerView == trackedView) {
            exposureTracker.checkExposure();
        }
    }

    /**
     * 配置列表行的 AdFrameLayout 为 feed 类型：不拦截，子 view（广告容器）照常收到点击，触摸照常记录。
     *
     * @param adFrame  行的 AdFrameLayout
     * @param flag     true 时该行接收触摸；false 时触摸穿透到下层
     * @param callBack 配置完成回调
     */
    public void initAdFrameData(AdFrameLayout adFrame, boolean flag, InitAdFrameCallBack callBack) {
        // With no callback nothing is configured at all.
        if (callBack == null) {
            return;
        }
        if (adFrame == null) {
            callBack.onFailed("adFrame is null");
            return;
        }
        // flag true passes false to setConsume, and flag false passes true.
        adFrame.setConsume(!flag);
        adFrame.configure(false, PolymericAdType.FEED.getAdTypeId());
        callBack.onSuccess();
    }

    /**
     * 销毁广告 view 并清空列表
     */
    public void destroyAd(List<JasmineTemplateView> views) {
        if (views == null) {
            return;
        }
        for (JasmineTemplateView view : views) {
            if (view != null) {
                view.destroy();
            }
        }
        // The caller's list is emptied in place, so anything backed by it sees an empty list.
        views.clear();
        // Identity comparison: only the exact list object kept from the last load is released.
        if (adViews == views) {
            adViews = null;
        }
    }

    private void attachExposure(RecyclerView list) {
        // The same list again returns early and keeps the existing tracker and its state.
        if (list == null || list == trackedView) {
            return;
        }
        trackedView = list;
        // A new list gets a fresh tracker, which replaces the earlier one in this field.
        exposureTracker = new ExposureTracker();
        exposureTracker.attach(list, new ExposureCallback() {
            @Override
            public void onItemExposure(boolean isVisible, int position, ViewGroup container, Object data,
                                       Long exposeTime, int lastVisiblePosition) {
                // Only visible positions that hold an ad view are considered; ordinary rows are
                // ignored.
                if (!isVisible || !(data instanceof JasmineTemplateView)) {
                    return;
                }
                JasmineTemplateView adView = (JasmineTemplateView) data;
                // 同一位置只上报一次（上报失败时 JasmineTemplateView 会移除记录）
                if (adView.getItem() != null && !JasmineTemplateView.getExposedMap(adView).containsKey(position)) {
                    JasmineTemplateView.reportExposureFor(adView, "", position);
                }
            }
        });
    }

    /**
     * 单个广告 view 的事件转发给 InfoFlowAdCallBack
     */
    private final class FeedAdEventListener implements JasmineTemplateView.AdEventListener {
        /**
         * One listener per ad view, bound to the callback of the request that made the view.
         */
        private final InfoFlowAdCallBack adCallBack;
        /**
         * Kept per view, so each ad view passes on at most one onAdShow.
         */
        private boolean shown = false;

        FeedAdEventListener(InfoFlowAdCallBack adCallBack) {
            this.adCallBack = adCallBack;
        }

        @Override
        public void onAdError(String msg) {
            adCallBack.onAdError(msg);
        }

        @Override
        public void onAdShown(final JasmineTemplateView view) {
            // JasmineTemplateView calls this once per render; only the first is passed on.
            if (shown) {
                return;
            }
            shown = true;
            adCallBack.onAdShow();
            // 广告内容已显示，检测一次曝光
            final RecyclerView list = trackedView;
            if (list != null && exposureTracker != null) {
                // Copied so the posted check uses this tracker even if a new list is attached
                // before it runs.
                final ExposureTracker tracker = exposureTracker;
                // Posted to the list so the check runs on a later main-thread pass, after the
                // rendered ad is in place.
                list.post(new Runnable() {
                    @Override
                    public void run() {
                        tracker.checkExposure();
                    }
                });
            }
        }

        @Override
        public void onAdExposed(JasmineTemplateView view) {
            // Exposure is reported through the tracker callback in attachExposure, so here it is
            // only logged.
            LogUtils.d(TAG, "feed ad exposed");
        }

        @Override
        public void onAdClicked(JasmineTemplateView view) {
            // Always reports true; clicks have no failure path here.
            adCallBack.onAdClick(true);
        }

        @Override
        public void onAdClosed(JasmineTemplateView view) {
            // The closed view itself goes to the host as obj, so the host can tell which row it
            // came from.
            adCallBack.onAdCancel(view);
        }
    }

    /**
     * 列表广告结果回调
     */
    public interface InfoFlowAdCallBack {
        /**
         * @param obj      广告 view 列表
         * @param adTypeId {@link RecycleAdType} 的 id
         */
        void onAdLoad(List<?> obj, int adTypeId);

        void onAdClick(boolean isSucc);

        void onAdError(String msg);

        void onAdCancel(Object obj);

        void onAdShow();
    }

    /**
     * 列表行 AdFrameLayout 配置结果回调
     */
    public interface InitAdFrameCallBack {
        void onSuccess();

        void onFailed(String msg);
    }
}
