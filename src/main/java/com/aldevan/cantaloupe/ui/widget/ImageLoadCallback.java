/*
 * Receives the image loader's result for one creative and routes it back to the owning
 * JasmineTemplateView. On success, display is handed to an ImageDisplayTask on the main thread. On
 * error, the ad listener and the feedback channel are told directly.
 */
package com.aldevan.cantaloupe.ui.widget;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import sdk.ad.core.util.image.callback.ImageDisplayCallback;
import z9.z9.z9.thread.TaskExecutor;

public class ImageLoadCallback implements ImageDisplayCallback {
    public final ViewGroup container;
    public final JasmineTemplateView view;

    public ImageLoadCallback(JasmineTemplateView view, ViewGroup container) {
        this.view = view;
        this.container = container;
    }

    @Override
    public void onDisplayed(String url, ImageView imageView, Bitmap bitmap) {
        ImageDisplayTask imageDisplayTask = new ImageDisplayTask(this, imageView, bitmap);
        // Posting to the main handler makes the view changes in ImageDisplayTask run on the UI
        // thread, whatever thread called onDisplayed.
        TaskExecutor.getMainHandler().post(imageDisplayTask);
    }

    @Override
    public void onError(String imageUrl, int errorCode, String message) {
        JasmineTemplateView.getAdListener(view).onAdError("Creative loading failed:onImageDisplayFail");
        JasmineTemplateView.reportExposureFor(view, "Creative loading failed,err:bitmap|imgView is null", 0);
    }

    @Override
    public Bitmap transform(String url, Bitmap bitmap) {
        // Returns the bitmap unchanged, so the loader shows the image as downloaded.
        return bitmap;
    }
}
