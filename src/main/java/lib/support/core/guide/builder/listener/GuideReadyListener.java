package lib.support.core.guide.builder.listener;

import com.aldevan.cantaloupe.engine.guide.core.GuideLayout;

/**
 * 引导层已添加到页面后回调
 */
public interface GuideReadyListener {
    /**
     * @param layout 已显示的引导层，child 0 为页面布局
     */
    void onReady(GuideLayout layout);
}
