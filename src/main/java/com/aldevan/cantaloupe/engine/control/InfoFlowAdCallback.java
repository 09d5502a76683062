/*
 * Receives FeedListEngine's ad events for one load started by FeedViewControl and edits that
 * control's list through its package-private accessors. A loaded batch of template views is spread
 * among the rows; a cancelled ad is removed from its recorded position and the overlay is
 * dismissed; an error dismisses the overlay and reports failure; a shown ad leads, three seconds
 * later, to DelayedSuccessRunnable dismissing the overlay and reporting success.
 */
package com.aldevan.cantaloupe.engine.control;

import com.aldevan.cantaloupe.common.RecycleAdType;
import com.aldevan.cantaloupe.engine.FeedListEngine;
import com.aldevan.cantaloupe.engine.guide.core.GuideLayout;
import com.aldevan.cantaloupe.ui.widget.JasmineTemplateView;

import java.util.List;

import z9.z9.z9.thread.TaskExecutor;

public class InfoFlowAdCallback implements FeedListEngine.InfoFlowAdCallBack {
    private FeedViewControl control;
    /**
     * Package-private so DelayedSuccessRunnable can reach the overlay and the caller's callback.
     */
    GuideLayout layout;
    FeedViewControl.FeedLoadCallback callback;

    public InfoFlowAdCallback(FeedViewControl control, GuideLayout layout, FeedViewControl.FeedLoadCallback callback) {
        this.control = control;
        this.layout = layout;
        this.callback = callback;
    }

    /**
     * 容器广告加载完成回调
     */
    @Override
    public void onAdLoad(List<?> obj,int adTypeId) {
        // The load is done, so reaching the bottom of the list may start the next one.
        control.setLoading(false);
        if (adTypeId == RecycleAdType.PRIMEVAL.getAdTypeId()){
            List<JasmineTemplateView> tplList = (List<JasmineTemplateView>) obj;
            control.setAdViews(tplList);
            for (int i = 0; i < control.getAdViews().size(); i++) {
                // With FIRST_AD_INDEX 3 and AD_INTERVAL 10, ad 0 goes to 3 and ad 1 to 13; with 11
                // rows, only 3 fits, since after that insert the list holds 12 rows and 13 is not
                // below 12.
                final int index = FeedViewControl.FIRST_AD_INDEX + i * FeedViewControl.AD_INTERVAL;
                // pos < 列表长度，才进行添加广告view
                if (index < control.getItems().size()) {
                    JasmineTemplateView mTemplateView = control.getAdViews().get(i);
                    control.getViewPositions().put(mTemplateView, index);
                    control.getAdapter().addItem(index, control.getAdViews().get(i));
                }
            }
            control.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onAdClick(boolean isSucc) {
    }

    @Override
    public void onAdError(String msg) {
        layout.dismissAnimated();
        callback.onFailed(msg);
    }

    @Override
    public void onAdCancel(Object obj) {
        if (obj instanceof JasmineTemplateView && control.getAdapter() != null) {
            // Uses the position stored at insertion or at the latest bind of this view.
            int index = control.getViewPositions().get(obj);
            control.getAdapter().removeItem(index, ((JasmineTemplateView) obj));
            layout.dismissAnimated();
        }
    }

    @Override
    public void onAdShow() {
        TaskExecutor.postMainDelayed(new DelayedSuccessRunnable(this),3000L);
    }
}
