/*
 * Builds a full-screen overlay from a SplashAdConfig. The page layout is inflated into it, and the
 * config's background color fills it. The overlay consumes every touch the page does not. When the
 * config is cancelable, a tap on the overlay itself or the release of the back key starts
 * dismissAnimated, which fades the view out and then removes it from its parent. Focus is taken on
 * attach so that back key events reach dispatchKeyEvent at all.
 */
package com.aldevan.cantaloupe.engine.guide.core;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import lib.support.core.guide.builder.model.SplashAdConfig;

/**
 * 引导层：child 0 为页面布局（match_parent），背景色取自配置。
 * It takes the touches that the page leaves, so views below it get none; when cancelable, such a
 * tap (outside the page's own clickable views) or the back key dismisses it.
 */
public class GuideLayout extends FrameLayout {

    private static final long DISMISS_DURATION = 300L;

    private final boolean cancelable;
    /**
     * Set on the first dismissAnimated call and never cleared, so later taps or back presses
     * during or after the fade do nothing.
     */
    private boolean dismissing = false;

    public GuideLayout(Context context, SplashAdConfig config) {
        super(context);
        cancelable = config.isCancelable();
        setBackgroundColor(config.getBackgroundColor());
        // The explicit params passed to addView below make the page fill the overlay, whatever
        // sizes its XML root declares.
        View page = LayoutInflater.from(context).inflate(config.getLayoutRes(), this, false);
        addView(page, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Being clickable is what consumes the touches even when the overlay is not cancelable;
        // the listener only dismisses when cancelable.
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelable) {
                    dismissAnimated();
                }
            }
        });
        if (cancelable) {
            // Only a focused view, or one holding a focused child, receives key events, so the
            // overlay must be focusable in touch mode for requestFocus in onAttachedToWindow to
            // succeed.
            setFocusableInTouchMode(true);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (cancelable) {
            requestFocus();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and the up of the back key are consumed, so the activity never handles
        // back while a cancelable overlay is shown; only the up dismisses, so one press dismisses
        // once.
        if (cancelable && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dismissAnimated();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 渐隐后从父容器移除；重复调用只生效一次。A layout not attached to a window is removed at once.
     */
    public void dismissAnimated() {
        if (dismissing) {
            return;
        }
        dismissing = true;
        if (!isAttachedToWindow()) {
            removeFromParent();
            return;
        }
        animate().alpha(0f).setDuration(DISMISS_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                removeFromParent();
            }
        }).start();
    }

    private void removeFromParent() {
        ViewParent parent = getParent();
        // Does nothing when there is no parent, for example after an earlier removal.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }
}
