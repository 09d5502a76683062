/*
 * Shows a scrolling feed inside a guide overlay laid over the host activity's window, mixing
 * placeholder text rows with template ad views. requestFeed checks its arguments and a stored time
 * limit, then shows a GuideStbRequest page; once that page is ready, the list is set up with a
 * scroll listener, filled with rows and the first ad load starts through FeedListEngine. Each load
 * gets a new InfoFlowAdCallback, which inserts ad views into the shared item list through the
 * package-private accessors and clears the loading flag. Scrolling to the bottom while idle and
 * not loading starts the next load. getInstance keeps one shared instance, replaced whenever a
 * different host is passed.
 */
package com.aldevan.cantaloupe.engine.control;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevan.cantaloupe.R;
import com.aldevan.cantaloupe.engine.FeedListEngine;
import com.aldevan.cantaloupe.engine.guide.core.GuideLayout;
import com.aldevan.cantaloupe.ui.widget.AdFrameLayout;
import com.aldevan.cantaloupe.ui.widget.JasmineTemplateView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lib.support.core.guide.builder.GuideStbRequest;
import lib.support.core.guide.builder.listener.GuideReadyListener;
import lib.support.core.guide.builder.model.SplashAdConfig;
import app.util.PreferenceStore;

/**
 * FeedViewControl
 * 流转控制
 */

public final class FeedViewControl {

    private static final String TAG = "FeedViewControl";
    //1.垂直方向
    public static final int VERTICAL = RecyclerView.VERTICAL;
    //2.广告第一条位置
    public static int FIRST_AD_INDEX = 3;
    //3.广告间隔
    public static int AD_INTERVAL = 10;
    //4.mock data
    public static final int MOCK_ITEM_COUNT = 10;
    //5.RecyclerView
    private RecyclerView recyclerView;

    /**
     * Created in initRecyclerView as a vertical, non-reversed list layout.
     */
    private LinearLayoutManager layoutManager;
    //6.数据集
    private List<FeedItem> items = new ArrayList<>();
    //7.流转广告
    private List<JasmineTemplateView> adViews;

    /**
     * Rebuilt by each populateFeed call; InfoFlowAdCallback reaches it through getAdapter to
     * insert and remove ad rows.
     */
    private InfoFlowAdapter adapter;
    //9.位置
    private HashMap<ViewGroup, Integer> viewPositions = new HashMap<>();

    /**
     * Host activity; getInstance compares it by reference to decide whether the shared instance
     * can be reused.
     */
    private Activity activity;

    /**
     * Root view of the window, cast to FrameLayout, used as the anchor the guide overlay attaches
     * to.
     */
    private View decorView;

    /**
     * Looked up in the overlay page when it is ready and passed to launchFeed on every load.
     */
    private AdFrameLayout adFrame;

    /**
     * Starts true so the scroll listener cannot start a load before the first one reports back;
     * onAdLoad in InfoFlowAdCallback sets it false.
     */
    private boolean loading = true;

    /**
     * Kept from requestFeed so later loads started by scrolling reuse the same placement id.
     */
    private String posId = "";

    /**
     * Volatile so the double-checked lookup in getInstance sees a fully built instance written by
     * another thread.
     */
    private static volatile FeedViewControl INSTANCE;

    /**
     * 获取 {@link FeedViewControl} 单例
     *
     * @param host 必须为 {@link Activity} 类型
     * @return FeedViewControl
     */
    public static FeedViewControl getInstance(Object host) {
        // A new instance is made for a host other than the one the existing instance was made
        // for, so it never shows on the window of an earlier activity.
        if (INSTANCE == null || INSTANCE.activity != host) {
            // The check is repeated under the class lock so two threads that pass the first check
            // together build only one instance for the same host.
            synchronized (FeedViewControl.class) {
                if (INSTANCE == null || INSTANCE.activity != host) {
                    INSTANCE = new FeedViewControl(host);
                }
            }
        }

        return INSTANCE;
    }

    /**
     * The host must be an Activity, or the cast throws ClassCastException; every new instance also
     * stores false under "taskGuidState".
     */
    public FeedViewControl(Object host) {
        activity = (Activity) host;
        decorView = ((FrameLayout) activity.getWindow().getDecorView());
        PreferenceStore.putValue(activity, "taskGuidState", Boolean.FALSE);
    }

    /**
     * A null callback makes the call a silent no-op; every other failure, including an exception
     * while building the overlay, goes to callback.onFailed and nothing is shown.
     */
    public void requestFeed(String taskFeed, String posId, final FeedLoadCallback callback) {
        if (callback == null) {
            return;
        }

        if (TextUtils.isEmpty(taskFeed)) {
            callback.onFailed("task-feed label is null");
            return;
        }

        if (TextUtils.isEmpty(posId)) {
            callback.onFailed("posId is null or illegal！！！");
            return;
        }

        // Holds a time in epoch milliseconds before which requests are refused; the default 0
        // never blocks. For example, a stored value one minute ahead rejects every request in that
        // minute. The stored value must be a Long, or the cast throws.
        final long limitFeedRules = (Long) PreferenceStore.getValue(activity, "limitFeedRules", 0L);
        if (System.currentTimeMillis() < limitFeedRules) {
            callback.onFailed("task-feed request-ad overrun!!!");
            return;
        }

        try {
            this.posId = posId;
            // The page is always shown, cannot be cancelled, has a zero background colour and uses
            // a layout that must hold both the ad frame and the RecyclerView looked up in onReady.
            GuideStbRequest
                    .with(activity)
                    .setLabel(taskFeed)
                    .setAlwaysShow(true)
                    .anchor(decorView)
                    .setOnReadyListener(new GuideReadyListener() {
                        @Override
                        public void onReady(GuideLayout splashAdLayout) {
                            // Both views are searched for in the first child of the guide layout;
                            // if either is missing, onReady returns and neither callback method is
                            // called.
                            adFrame = splashAdLayout.getChildAt(0).findViewById(R.id.adFrameLayout);
                            recyclerView = splashAdLayout.getChildAt(0).findViewById(R.id.recycleView);
                            if (adFrame == null){
                                return;
                            }
                            if (recyclerView == null){
                                return;
                            }
                            // The layout manager and scroll listener are set up before
                            // populateFeed sets the adapter and starts the first ad load.
                            initRecyclerView(splashAdLayout,callback);
                            populateFeed(splashAdLayout,callback);
                        }
                    })
                    .addPage(SplashAdConfig.newInstance()
                            .setBackgroundColor(0)
                            .setCancelable(false)
                            .setLayoutRes(R.layout.jasmine_feed_recycle_ad)
                    ).show(); // 进行流转请求
        } catch (Exception e) {
            // getMessage can be null, so onFailed may receive null here.
            callback.onFailed(e.getMessage());
        }
    }

    /**
     * Each call adds another scroll listener to the view it finds in recyclerView.
     */
    private void initRecyclerView(final GuideLayout layout, final FeedLoadCallback callback) {
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(activity,VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 如果没有在loading，并且空闲中
                if (!loading && newState == RecyclerView.SCROLL_STATE_IDLE){
                    // 内容填充，当到达底部时
                    if (!recyclerView.canScrollVertically(1)){
                        // Set before loadAds so further idle events at the bottom start no second
                        // load until onAdLoad clears the flag.
                        loading = true;
                        loadAds(layout,posId,callback);
                    }
                }
                // 通知引擎滚动状态变化
                FeedListEngine.getInstance(activity).initAdListener(recyclerView,newState);
            }
        });
    }

    private void populateFeed(GuideLayout layout, FeedLoadCallback callback) {
        // 模拟列表数据
        items.clear();
        for (int i = 0; i <= MOCK_ITEM_COUNT; i++) {
            // The loop runs from 0 to MOCK_ITEM_COUNT inclusive, so 10 gives 11 rows, No.0 to
            // No.10. The list is emptied first, so another call starts again from these rows.
            items.add(new FeedItem("No." + i + " Normal Data"));
        }

        // The adapter keeps this same list object, so ad views inserted through addItem are also
        // seen through getItems.
        adapter = new InfoFlowAdapter(items);
        recyclerView.setAdapter(adapter);

        // The first load runs regardless of the loading flag, which is still true at this point.
        loadAds(layout,posId,callback);
    }

    /**
     * Passes the current adViews, which are null before any load has finished, and a fresh
     * InfoFlowAdCallback bound to this control, the overlay and the caller's callback.
     */
    private void loadAds(GuideLayout layout,String posId, final FeedLoadCallback callback) {
        FeedListEngine.getInstance(activity).init(recyclerView,adViews,new InfoFlowAdCallback(this,layout,callback))
                .launchFeed(adFrame, 1, posId);
    }

    /**
     * These accessors are package-private and serve InfoFlowAdCallback, which edits the list,
     * adapter and position map directly.
     */
    void setLoading(boolean loading) {
        this.loading = loading;
    }

    void setAdViews(List<JasmineTemplateView> adViews) {
        this.adViews = adViews;
    }

    List<JasmineTemplateView> getAdViews() {
        return adViews;
    }

    List<FeedItem> getItems() {
        return items;
    }

    HashMap<ViewGroup, Integer> getViewPositions() {
        return viewPositions;
    }

    InfoFlowAdapter getAdapter() {
        return adapter;
    }

    /**
     * Hands the ad views to the engine only when there are any; the instance, list and overlay are
     * left as they are.
     */
    public void destroy(){
        if (activity != null && adViews != null && adViews.size() != 0) {
           FeedListEngine.getInstance(activity).destroyAd(adViews);
        }
    }

    /**
     * 流转请求结果回调
     */
    public interface FeedLoadCallback {
        /**
         * 广告展示后，执行此回调
         */
        void onSuccess();

        /**
         * 参数非法、请求受限、异常或广告出错时，将进入到此回调
         *
         * @param msg 描述信息
         */
        void onFailed(String msg);
    }

    /**
     * 信息流数据
     */
    public class FeedItem {
        private String text;

        public FeedItem(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    //10.列表容器数据
    public class InfoFlowAdapter extends RecyclerView.Adapter<InfoFlowAdapter.MyViewHolder> {
        /**
         * Only items that are JasmineTemplateView instances get the template type; every other
         * item is treated as a FeedItem.
         */
        private static final int VIEW_TYPE_NORMAL = 0;
        private static final int VIEW_TYPE_TEMPLATE = 1;
        /**
         * Container of the template row bound most recently; getContainer prefers it.
         */
        private ViewGroup container;
        /**
         * Holder created most recently by onCreateViewHolder, used by getContainer when no
         * template row has been bound.
         */
        private MyViewHolder holder;
        /**
         * Mixed list of FeedItem rows and ad views, taken as a raw List so both kinds can be
         * stored.
         */
        private List<Object> items;
        private AdFrameLayout adFrame;

        public InfoFlowAdapter(List items) {
            this.items = items;
        }

        @NonNull
        @Override
        public InfoFlowAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Both view types share one row layout; binding chooses whether the title or the ad
            // frame is visible.
            View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.jasmine_feed_list_ad_item,null);
            holder = new MyViewHolder(mView);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
            // 判断数据类型
            final int viewType = getItemViewType(position);

            adFrame = holder.adFrame;
            // Row content is set only inside the engine's onSuccess; onFailed does nothing, so a
            // failed row keeps the visibility and text it already had.
            FeedListEngine.getInstance(activity).initAdFrameData(adFrame,true, new FeedListEngine.InitAdFrameCallBack() {
                @Override
                public void onSuccess() {
                    if (VIEW_TYPE_TEMPLATE == viewType){
                        holder.titleView.setVisibility(View.GONE);
                        holder.adFrame.setVisibility(View.VISIBLE);
                        // 记录当前容器
                        container = holder.container;
                        // 绑定模板广告view
                        bindTemplateView(holder, position, items);
                    }else {
                        holder.titleView.setVisibility(View.VISIBLE);
                        holder.adFrame.setVisibility(View.GONE);
                        holder.titleView.setText(((FeedItem) items.get(position)).getText());
                    }
                }

                @Override
                public void onFailed(String msg) {

                }
            });
        }

        @Override
        public int getItemCount() {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            if (items.get(position) instanceof JasmineTemplateView) {
                return VIEW_TYPE_TEMPLATE;
            }
            return VIEW_TYPE_NORMAL;
        }

        /**
         * Returns the last bound template container, otherwise the container of the last created
         * holder.
         */
        public ViewGroup getContainer() {
            if (container != null) {
                return container;
            }
            return holder.container;
        }

        /**
         * The position is recorded before any early return, so a row that is bound again after a
         * removal updates the position that onAdCancel reads.
         */
        private void bindTemplateView(MyViewHolder holder, final int position, List<Object> items) {
            // 广告模板填充的view
            JasmineTemplateView mTemplateView = (JasmineTemplateView) items.get(position);
            // 记录位置，用于广告移除
            viewPositions.put(mTemplateView, position);
            // 容器中已是该view时直接返回
            if (holder.container.getChildCount() > 0 && holder.container.getChildAt(0) == mTemplateView) {
                // Returning here also skips render, so a view already shown in this container is
                // not rendered again.
                return;
            }
            // 清空容器
            if (holder.container.getChildCount() > 0) {
                holder.container.removeAllViews();
            }
            // 先从原父容器中移除
            if (mTemplateView.getParent() != null) {
                ((ViewGroup) mTemplateView.getParent()).removeView(mTemplateView);
            }
            // 添加模板view广告
            holder.container.addView(mTemplateView);
            // 渲染模板
            mTemplateView.render(holder.container);
        }

        /**
         * Accepts only 0 <= index < size and a non-null view, so appending at index == size is
         * refused; callers must notify the adapter themselves.
         */
        public void addItem(int index, ViewGroup adView) {
            if (index >= 0 && index < items.size() && adView != null) {
                items.add(index, adView);
            }
        }

        /**
         * Rebinding every remaining row from 0 makes bindTemplateView record the shifted positions
         * of ad views that come after the removed one.
         */
        public void removeItem(int position, ViewGroup adView) {
            items.remove(position);
            adapter.notifyItemRemoved(position);
            adapter.notifyItemRangeChanged(0, items.size());
        }

        /**
         * Looks up the title, ad container and ad frame once for each inflated row.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            private TextView titleView;

            private ViewGroup container;

            private AdFrameLayout adFrame;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                adFrame = itemView.findViewById(R.id.adFrame);
                titleView = itemView.findViewById(R.id.infoflow_listview_ad_title);
                container = itemView.findViewById(R.id.infoflow_listview_ad_container);
            }
        }
    }

}
