/*
 * Holds one guide page's settings for GuideLayout and GuideStbRequest; each setter returns the
 * same object so calls can be chained. The defaults are a transparent background, cancelable, and
 * layout resource 0, which GuideStbRequest.show rejects, so setLayoutRes must always be called.
 */
package lib.support.core.guide.builder.model;

import android.graphics.Color;

/**
 * 一页引导层的配置：背景色、能否取消、页面布局
 */
public class SplashAdConfig {

    private int backgroundColor = Color.TRANSPARENT;
    private boolean cancelable = true;
    private int layoutRes = 0;

    public static SplashAdConfig newInstance() {
        return new SplashAdConfig();
    }

    public SplashAdConfig setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    /**
     * @param cancelable true 时返回键或点击页面外区域关闭引导层
     */
    public SplashAdConfig setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public SplashAdConfig setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public int getLayoutRes() {
        return layoutRes;
    }
}
