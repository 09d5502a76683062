/*
 * Runs on the main thread after an image load finishes: it puts the bitmap into the target
 * ImageView, then either reports a failure through the ad view or hands the bitmap and container
 * to the ad view to show the creative.
 */
package com.aldevan.cantaloupe.ui.widget;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageDisplayTask implements Runnable {
    public final ImageView imageView;
    public final Bitmap bitmap;
    public final ImageLoadCallback callback;

    public ImageDisplayTask(ImageLoadCallback callback, ImageView imageView, Bitmap bitmap) {
        this.callback = callback;
        this.imageView = imageView;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        imageView.setImageBitmap(bitmap);
        // A null drawable after setImageBitmap counts as a failed display, and the error report
        // uses id 0.
        if (imageView.getDrawable() == null) {
            JasmineTemplateView.getAdListener(callback.view).onAdError("Creative loading failed:onImageDisplayFail");
            JasmineTemplateView.reportExposureFor(callback.view, "Creative loading failed,err:bitmap|imgView is null", 0);
            return;
        }
        JasmineTemplateView.showAdContentFor(callback.view, callback.container, bitmap);
    }
}
