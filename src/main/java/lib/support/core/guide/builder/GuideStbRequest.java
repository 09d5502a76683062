/*
 * Builder that puts one GuideLayout over an activity, at most once per label. The setters only
 * store values. show checks them and looks up the guide_ flag for the label in PreferenceStore. It
 * then adds the layout to the anchor or to the window's decor view, records the label as shown and
 * hands the layout to the ready listener.
 */
package lib.support.core.guide.builder;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.aldevan.cantaloupe.engine.guide.core.GuideLayout;

import app.util.PreferenceStore;
import lib.support.core.guide.builder.listener.GuideReadyListener;
import lib.support.core.guide.builder.model.SplashAdConfig;

/**
 * 引导层构建：
 * GuideStbRequest.with(activity).setLabel(..).anchor(view).setOnReadyListener(..).addPage(config).show()
 * A label is shown once (remembered in PreferenceStore under "guide_" + label) unless setAlwaysShow(true).
 */
public final class GuideStbRequest {

    private static final String KEY_PREFIX = "guide_";

    private final Activity activity;
    private String label;
    private boolean alwaysShow = false;
    private View anchor;
    private GuideReadyListener readyListener;
    private SplashAdConfig page;

    private GuideStbRequest(Activity activity) {
        this.activity = activity;
    }

    public static GuideStbRequest with(Activity activity) {
        return new GuideStbRequest(activity);
    }

    /**
     * @param label 引导层标识，决定是否已显示过
     */
    public GuideStbRequest setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * @param alwaysShow true 时每次都显示，不受“显示一次”限制
     */
    public GuideStbRequest setAlwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
        return this;
    }

    /**
     * @param anchor 引导层添加到的容器（通常是 decorView）；不是 ViewGroup 时用页面的 decorView
     */
    public GuideStbRequest anchor(View anchor) {
        this.anchor = anchor;
        return this;
    }

    public GuideStbRequest setOnReadyListener(GuideReadyListener listener) {
        this.readyListener = listener;
        return this;
    }

    /**
     * 一个引导层显示一页，再次调用替换前一页
     */
    public GuideStbRequest addPage(SplashAdConfig config) {
        this.page = config;
        return this;
    }

    /**
     * 添加引导层并回调 onReady；已显示过且不是 alwaysShow 时什么都不做。
     * Throws IllegalArgumentException for a missing activity, label or page.
     */
    public void show() {
        if (activity == null) {
            throw new IllegalArgumentException("guide activity is null");
        }
        if (TextUtils.isEmpty(label)) {
            throw new IllegalArgumentException("guide label is null");
        }
        // A config whose setLayoutRes was never called keeps layoutRes 0, so it is rejected here
        // before any view is made.
        if (page == null || page.getLayoutRes() == 0) {
            throw new IllegalArgumentException("guide page layout is not set");
        }
        String key = KEY_PREFIX + label;
        // The flag is read with default FALSE, so an unknown label counts as not yet shown; with
        // alwaysShow the flag is not read but is still written below.
        if (!alwaysShow && (Boolean) PreferenceStore.getValue(activity, key, Boolean.FALSE)) {
            return;
        }
        ViewGroup parent;
        // A null anchor is not a ViewGroup either, so it also falls back to the decor view.
        if (anchor instanceof ViewGroup) {
            parent = (ViewGroup) anchor;
        } else {
            parent = (ViewGroup) activity.getWindow().getDecorView();
        }
        GuideLayout layout = new GuideLayout(activity, page);
        parent.addView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The label is marked as shown as soon as the layout is added, so it counts as shown even
        // if the layout is dismissed right away.
        PreferenceStore.putValue(activity, key, Boolean.TRUE);
        // Runs after the flag is saved, so a listener that throws cannot make the guide appear
        // again.
        if (readyListener != null) {
            readyListener.onReady(layout);
        }
    }
}
