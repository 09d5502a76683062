/*
 * Downloads one image url over HTTP or HTTPS, decodes it scaled to the target view's current size,
 * and reports the outcome to a LoadListener. run() hands the download to
 * TaskExecutor.executeBackground. The result is posted to a TaskHandler bound to the main looper,
 * which calls onImageLoaded or onLoadError on that thread, while onBitmapReady is called directly
 * on the download thread. The body is read fully into memory so the image bounds can be measured
 * before the real decode.
 */
package app.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import app.io.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import z9.z9.z9.image.disk.SkippingInputStream;
import z9.z9.z9.thread.TaskExecutor;

@SuppressWarnings("rawtypes")
public class ImageLoadTask implements Runnable {
	@SuppressWarnings("unused")
	private final static String TAG = ImageLoadTask.class.getSimpleName();

	/**
	 * On success, obj carries the bitmap. On failure, arg1 carries the HTTP response code, which
	 * is 0 if no response was received, and obj carries a message string.
	 */
	private final static int MSG_SUCCESS = 100;
	private final static int MSG_FAILURE = 101;

	private String url;
	private ImageView imageView;
	private LoadListener listener;

	private SSLSocketFactory sslSocketFactory;

	private final Bitmap.Config config = Bitmap.Config.ARGB_8888;

	/**
	 * Every decode uses CENTER_INSIDE, so target sizes keep the image's aspect ratio and fit
	 * inside the limits.
	 */
	private final ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;

	public ImageLoadTask(String url, ImageView imageView, LoadListener listener) {
		this.url = url;
		this.imageView = imageView;
		this.listener = listener;
		handler = new TaskHandler(this);
	}

	private TaskHandler handler;

	/**
	 * When both limits are 0, as with a view not yet laid out, the image is decoded at full size.
	 * Otherwise a bounds-only pass reads the size, a power-of-two sample size shrinks the decode,
	 * and a final scale reaches the exact target. Example: a 2000 by 1000 image for a 400 by 400
	 * view targets 400 by 200, samples by 4 to 500 by 250, then scales to 400 by 200.
	 */
	@SuppressWarnings("deprecation")
	private Bitmap decodeBitmap(byte[] data, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap;
		if (maxWidth == 0 && maxHeight == 0) {
			options.inPreferredConfig = config;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} else {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int actualWidth = options.outWidth;
			int actualHeight = options.outHeight;
			int desiredWidth = calculateTargetSize(
					maxWidth,
					maxHeight,
					actualWidth,
					actualHeight,
					scaleType
			);
			int desiredHeight = calculateTargetSize(
					maxHeight,
					maxWidth,
					actualHeight,
					actualWidth,
					scaleType
			);
			options.inJustDecodeBounds = false;
			options.inSampleSize = calculateInSampleSize(
					actualWidth,
					actualHeight,
					desiredWidth,
					desiredHeight
			);
			Bitmap tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			// Sampling alone can leave the bitmap larger than the target, so it is scaled down and
			// the sampled copy is recycled; a result already within the target is kept as is.
			if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth || tempBitmap.getHeight() > desiredHeight)) {
				bitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);
				tempBitmap.recycle();
			} else {
				bitmap = tempBitmap;
			}
		}
		return bitmap;
	}

	/**
	 * Calculate the sample size for decoding: the largest power of two
	 * that does not exceed the smaller of the two side ratios.
	 *
	 * @param actualWidth  first image side
	 * @param actualHeight second image side
	 * @param desiredWidth first desired side
	 * @param desiredHeight second desired side
	 * @return the sample size to use when decoding
	 */
	public static int calculateInSampleSize(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
		double wRatio = (double) actualWidth / (double) desiredWidth;
		double hRatio = (double) actualHeight / (double) desiredHeight;

		double ratio = Math.min(wRatio, hRatio);
		float n = 1.0f;
		// With the 2000 by 1000 image and a 400 by 200 target, both ratios are 5, so n doubles 1,
		// 2, 4 and stops because 8 exceeds 5.
		while ((n * 2) <= ratio) {
			n *= 2;
		}

		return (int) n;
	}

	/**
	 * Returns the target for the first side. A zero request takes its value from the other side's
	 * ratio: a first request of 0 and a second of 300 on a 2000 by 1000 image gives 2000 * 300 /
	 * 1000 = 600. Otherwise the first request is reduced when the aspect ratio would push the
	 * second side past its request.
	 */
	private static int calculateTargetSize(int reqSize1, int reqSize2, int actualSize1, int actualSize2,
										   ImageView.ScaleType scaleType) {
		if (reqSize1 == 0 && reqSize2 == 0) {
			return actualSize1;
		}
		if (scaleType == ImageView.ScaleType.FIT_XY) {
			if (reqSize1 == 0) {
				return actualSize1;
			} else {
				return reqSize1;
			}
		}
		if (reqSize1 == 0) {
			return (int) ((actualSize1 * ((double) reqSize2 / actualSize2)));
		}
		if (reqSize2 == 0) {
			return reqSize1;
		}
		double aspectRatio = (double) actualSize2 / (double) actualSize1;
		int desiredImageWidth;
		if (scaleType == ImageView.ScaleType.CENTER_CROP) {
			if ((reqSize1 * aspectRatio) < reqSize2) {
				desiredImageWidth = (int) ((double) reqSize2 / aspectRatio);
			} else {
				desiredImageWidth = reqSize1;
			}
		} else {
			if ((reqSize1 * aspectRatio) > reqSize2) {
				desiredImageWidth = (int) ((double) reqSize2 / aspectRatio);
			} else {
				desiredImageWidth = reqSize1;
			}
		}
		return desiredImageWidth;
	}

	public void setListener(LoadListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		TaskExecutor.executeBackground(new Runnable() {

			@Override
			public void run() {
				InputStream stream = null;
				Bitmap bitmap = null;
				HttpURLConnection conn = null;
				int responseCode = 0;
				try {
					// Spaces and other characters a url may not hold are percent-encoded. The url's
					// separators and its existing escapes are kept as they are.
					URL mURL = new URL(Uri.encode(url, "@#&=*+-_.,:!?()/~'%"));
					// The scheme check reads the raw url, and a custom socket factory is applied
					// only when one was set through setSslSocketFactory.
					if (getUrl(ImageLoadTask.this).startsWith("https")) {
						conn = (HttpsURLConnection) mURL.openConnection();
						if (sslSocketFactory != null) {
							((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
						}
					} else {
						conn = (HttpURLConnection) mURL.openConnection();
					}
					conn.setDoInput(true);
					conn.setConnectTimeout(20 * 1000);
					conn.setReadTimeout(20 * 1000);
					conn.connect();
					responseCode = conn.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						stream = conn.getInputStream();
						try {
							// The view's current width and height become the decode limits. The
							// whole body is held as bytes because decodeBitmap decodes the same
							// data more than once.
							bitmap = decodeFromBytes(ImageLoadTask.this, StreamUtils.readBytesBuffer(new SkippingInputStream(stream)),
									getImageView(ImageLoadTask.this).getWidth(), getImageView(ImageLoadTask.this).getHeight());
						} catch (IOException e) {
							// If reading the bytes fails, decoding falls back to the stream with
							// no size limit.
							bitmap = BitmapFactory.decodeStream(new SkippingInputStream(stream));
						}

						Handler handler = getHandler(ImageLoadTask.this);
						if (bitmap != null) {
							// The success message is posted before onBitmapReady runs, so the
							// display on the main thread and the disk write on this thread can
							// overlap.
							handler.obtainMessage(MSG_SUCCESS, bitmap).sendToTarget();
							if (getListener(ImageLoadTask.this) != null) {
								getListener(ImageLoadTask.this).onBitmapReady(getUrl(ImageLoadTask.this), bitmap);
							}
						} else {
							Message msg = handler.obtainMessage(MSG_FAILURE);
							msg.arg1 = responseCode;
							msg.obj = "转换失败";
							msg.sendToTarget();
						}
						stream.close();
					} else { //下载失败
						Message msg = getHandler(ImageLoadTask.this).obtainMessage(MSG_FAILURE);
						msg.arg1 = responseCode;
						msg.obj = "下载失败";
						msg.sendToTarget();
					}
				} catch (Throwable e) {
					Message msg = getHandler(ImageLoadTask.this).obtainMessage(MSG_FAILURE);
					msg.arg1 = responseCode;
					msg.obj = e.getMessage();
					msg.sendToTarget();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	public static class TaskHandler extends Handler {

		/**
		 * A weak reference lets the task be collected while a message is pending; that message is
		 * then dropped.
		 */
		private WeakReference<ImageLoadTask> taskRef;

		public TaskHandler(ImageLoadTask mTask) {
			super(Looper.getMainLooper());
			taskRef = new WeakReference<>(mTask);
		}

		@Override
		public void handleMessage(Message msg) {
			ImageLoadTask mTask = taskRef.get();
			if (mTask == null) {
				return;
			}
			LoadListener listener = getListener(mTask);
			if (listener == null) {
				return;
			}
			switch (msg.what) {
				case MSG_FAILURE:
					int code = msg.arg1;
					String errMsg = (String) msg.obj;
					listener.onLoadError(getUrl(mTask), code, errMsg);
					break;
				case MSG_SUCCESS:
					Bitmap bitmap = (Bitmap) msg.obj;
					// 展示图片
					listener.onImageLoaded(getUrl(mTask), getImageView(mTask), bitmap);
					break;
				default:
					break;
			}
		}
	}

	public static LoadListener getListener(ImageLoadTask instance) {
		return instance.listener;
	}

	public static String getUrl(ImageLoadTask instance) {
		return instance.url;
	}

	public static ImageView getImageView(ImageLoadTask instance) {
		return instance.imageView;
	}

	public static SSLSocketFactory getSslSocketFactory(ImageLoadTask instance) {
		return instance.sslSocketFactory;
	}

	public static SSLSocketFactory setSslSocketFactory(ImageLoadTask instance, SSLSocketFactory mSocketFactory) {
		instance.sslSocketFactory = mSocketFactory;
		return instance.sslSocketFactory;
	}

	public static Bitmap decodeFromBytes(ImageLoadTask instance, byte[] data, int maxWidth, int maxHeight) {
		return instance.decodeBitmap(data, maxWidth, maxHeight);
	}

	public static TaskHandler getHandler(ImageLoadTask instance) {
		return instance.handler;
	}

	public static interface LoadListener {

		void onImageLoaded(String url, ImageView imageView, Bitmap bitmap);

		void onLoadError(String url, int responseCode, String errMsg);

		void onBitmapReady(String url, Bitmap bitmap);

	}
}
