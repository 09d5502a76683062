/*
 * Dismisses the guide layout held by an InfoFlowAdCallback with its animation, then reports
 * success through that callback's FeedLoadCallback.
 */
package com.aldevan.cantaloupe.engine.control;

public class DelayedSuccessRunnable  implements Runnable{
    private InfoFlowAdCallback adCallback;

    public DelayedSuccessRunnable(InfoFlowAdCallback adCallback) {
        this.adCallback = adCallback;
    }

    @Override
    public void run() {
        adCallback.layout.dismissAnimated();
        adCallback.callback.onSuccess();
    }
}
