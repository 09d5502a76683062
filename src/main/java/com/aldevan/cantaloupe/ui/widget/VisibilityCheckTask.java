/*
 * Once posted by LayoutReadyCallback, checks that the ad container is measured and visible, then
 * reports either an exposure or an error through the ad view.
 */
package com.aldevan.cantaloupe.ui.widget;

import android.view.View;

import app.ui.exposure.ViewVisibilityUtils;

public class VisibilityCheckTask implements Runnable {
    public final LayoutReadyCallback callback;

    public VisibilityCheckTask(LayoutReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // A zero measured width or height fails the check even when visibility is VISIBLE.
        boolean layoutValid = callback.container.getMeasuredWidth() != 0 &&
                callback.container.getMeasuredHeight() != 0;
        boolean containerVisible = callback.container.getVisibility() == View.VISIBLE;

        if (layoutValid && containerVisible && ViewVisibilityUtils.isViewVisible(callback.container)) {
            // An empty message makes reportExposure send an EXPOSURE report under id -1.
            JasmineTemplateView.reportExposureFor(callback.view, "", -1);
        } else {
            JasmineTemplateView.getAdListener(callback.view).onAdError("The ad container is not visible, please check the code settings。 No ads return");
        }
    }
}
