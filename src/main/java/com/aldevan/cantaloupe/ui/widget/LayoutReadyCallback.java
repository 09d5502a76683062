/*
 * Bridges the exposure tracker's view event to a visibility check. Any action, whatever its index,
 * posts a VisibilityCheckTask onto the container's message queue.
 */
package com.aldevan.cantaloupe.ui.widget;

import android.view.ViewGroup;

import app.util.ViewInteractor;

public class LayoutReadyCallback implements ViewInteractor.ViewEventCallback {
    public final ViewGroup container;
    public final JasmineTemplateView view;

    public LayoutReadyCallback(JasmineTemplateView view, ViewGroup container) {
        this.view = view;
        this.container = container;
    }

    @Override
    public void onAction(int index) {
        container.post(new VisibilityCheckTask(this));
    }
}
