package app.ui.exposure;

import android.view.ViewGroup;

/**
 * Called for every qualifying item on every check, so one item can report many times and receivers
 * must accept duplicates.
 */
public interface ExposureCallback {
	/**
	 * @param isVisible   item是否可见
	 * @param position    item所在位置
	 * @param container   item父容器view
	 * @param data        遍历到的子view, 没有时是null
	 * @param exposeTime  曝光的时间:如果不可见时间是0
	 * @param lastVisiblePosition 最后一个可见item的位置
	 */
	void onItemExposure(boolean isVisible, int position, ViewGroup container, Object data,
						Long exposeTime,int lastVisiblePosition);
}
