/*
 * Serves sized display requests from the memory cache, then the disk cache, and hands misses to
 * the unsized asynchronous overloads that subclasses implement. A disk hit is copied into memory,
 * so the next request for the same url skips the disk read.
 */
package app.imageloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.lib.core.util.image.api.ImageCacheApi;
import app.lib.core.util.image.api.ImageLoader;
import sdk.ad.core.util.image.callback.ImageDisplayCallback;

public abstract class AbstractImageLoader
		implements ImageLoader, ImageCacheApi, ImageLoadTask.LoadListener {

	/**
	 * Runs on the caller's thread, so a disk hit is decoded before this returns. reqWidth and
	 * reqHeight only shape the disk decode, because a memory hit comes back at whatever size it
	 * was stored.
	 */
	private Bitmap getBitmap(String url, int reqWidth, int reqHeight) {
		// 优先从内存中取
		Bitmap mBitmap = getBitmap(url);
		if (mBitmap != null) {
			return mBitmap;
		}
		// 从硬盘中取
		mBitmap = loadFromDisk(url, reqWidth, reqHeight);
		if (mBitmap != null) {
			// 存入内存
			putToMemory(url, mBitmap);
			return mBitmap;
		}
		return null;
	}

	@Override
	public void displayWithCallback(String url, ImageView view, int reqWidth, int reqHeight,
									ImageDisplayCallback callback) {

		Bitmap mBitmap = getBitmap(url, reqWidth, reqHeight);
		if (mBitmap != null) {
			if (callback != null) {
				mBitmap = callback.transform(url, mBitmap);
				if (view != null) {
					view.setImageBitmap(mBitmap);
				}
				callback.onDisplayed(url, view, mBitmap);
			} else {
				if (view != null) {
					view.setImageBitmap(mBitmap);
				}
			}
		} else {
			displayWithCallback(url, view, callback);
		}
	}

	@Override
	public void displayImage(String url, ImageView view, int reqWidth, int reqHeight) {
		Bitmap mBitmap = getBitmap(url, reqWidth, reqHeight);
		if (mBitmap != null) {
			if (view != null) {
				view.setImageBitmap(mBitmap);
			}
		} else {
			displayImage(url, view);
		}
	}

	public abstract void displayWithListener(String url, ImageView view, ImageLoadTask.LoadListener listener);
}
