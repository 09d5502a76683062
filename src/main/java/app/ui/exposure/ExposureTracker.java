/*
 * Reports which RecyclerView items, and which JasmineTemplateView children inside them, are on
 * screen. attach stores the callback and registers scroll and child-attach listeners, each of
 * which calls checkExposure. That method finds the visible position range from the layout manager
 * and passes each position's view to reportItemExposure. With tracking enabled, an item more than
 * half visible along the scroll axis has its nested ViewGroups walked by exposeRecursive, each
 * reported as exposed or not; otherwise the item is reported unexposed. Every check reads the
 * shared recyclerView, listener and enabled fields.
 */
package app.ui.exposure;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.aldevan.cantaloupe.ui.widget.JasmineTemplateView;
import com.aldevan.cantaloupe.utils.LogUtils;

import java.util.LinkedList;

public class ExposureTracker {

	private static final String TAG = "c";
	private RecyclerView recyclerView;
	/**
	 * Checked per item in reportItemExposure. When false, every visible item is reported unexposed
	 * rather than skipped.
	 */
	private boolean enabled = true;
	private ExposureCallback listener;
	private int exposedCount = 0;

	public ExposureTracker() {
		enabled = true;
	}

	public ExposureTracker(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * 得到可见范围内容
	 */
	private int[] getLinearVisibleRange(LinearLayoutManager layoutManager) {
		int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
		int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
		return new int[]{firstVisiblePosition, lastVisiblePosition};
	}

	private int[] getGridVisibleRange(GridLayoutManager layoutManager) {
		int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
		int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
		return new int[]{firstVisiblePosition, lastVisiblePosition};
	}

	private int[] getStaggeredVisibleRange(StaggeredGridLayoutManager layoutManager) {
		int[] firstVisiblePositions = new int[layoutManager.getSpanCount()];
		int[] lastVisiblePositions = new int[layoutManager.getSpanCount()];
		layoutManager.findFirstVisibleItemPositions(firstVisiblePositions);
		layoutManager.findLastVisibleItemPositions(lastVisiblePositions);
		return mergeRange(firstVisiblePositions, lastVisiblePositions);
	}

	/**
	 * Staggered grids report one first and one last position per span. The range is the smallest
	 * first and the largest last: firsts {4, 3} and lasts {9, 10} give {3, 10}.
	 */
	private int[] mergeRange(int[] firstVisiblePositions, int[] lastVisiblePositions) {
		int[] range = new int[]{0, 0};
		range[0] = firstVisiblePositions[0];
		range[1] = lastVisiblePositions[0];
		for (int i = 1; i < firstVisiblePositions.length; i++) {
			if (range[0] > firstVisiblePositions[i]) {
				range[0] = firstVisiblePositions[i];
			}
		}

		for (int i = 1; i < lastVisiblePositions.length; i++) {
			if (range[1] < lastVisiblePositions[i]) {
				range[1] = lastVisiblePositions[i];
			}
		}
		return range;
	}

	/**
	 * @param orientation 0表示 按宽度
	 *                    1表示 按高度
	 */
	private void reportItemExposure(final View view, final int position, int orientation, final int last) {
		// A missing or hidden item returns without any callback, unlike a partly visible one,
		// which is reported unexposed below.
		if (view == null || view.getVisibility() != View.VISIBLE || !view.isShown()
				|| !view.getGlobalVisibleRect(new Rect())) {
			return;
		}


		final Rect rect = new Rect();
		boolean hasVisibleRect = view.getGlobalVisibleRect(rect);
		boolean isVHExposed = false;
		// orientation is the LayoutManager's: VERTICAL compares heights, HORIZONTAL
		// widths. A 301px item needs more than 150px visible.
		if (orientation == RecyclerView.VERTICAL && rect.height() > view.getMeasuredHeight() / 2) {//超过一半可见才算曝光
			isVHExposed = true;
		}
		if (orientation == RecyclerView.HORIZONTAL && rect.width() > view.getMeasuredWidth() / 2) {
			isVHExposed = true;
		}

		//所在控件可见
		if (hasVisibleRect && enabled && isVHExposed) {
			exposeRecursive(view, new ExposureListener() {
				@Override
				public void onExposed(boolean exposed, Object data) {
					if (exposed) {//曝光开始
						// exposeTime is the time of this check, not of the first exposure. Only
						// a ViewGroup item view has children that report here.
						listener.onItemExposure(true, position, (ViewGroup) view, data, System.currentTimeMillis(), last);
					} else {//曝光结束
						listener.onItemExposure(false, position, (ViewGroup) view, data, 0L, last);
					}
				}
			});
		} else {
			// An item view that is not a ViewGroup is reported with a null container.
			listener.onItemExposure(false, position, view instanceof ViewGroup ? (ViewGroup) view : null, null, 0L, last);
		}
	}

	public static ExposureCallback getListener(ExposureTracker tracker) {
		return tracker.listener;
	}

	public void attach(RecyclerView recyclerView, ExposureCallback listener) {
		// The listener is stored before the null check, so getListener returns it even when no
		// RecyclerView was given.
		this.listener = listener;
		this.recyclerView = recyclerView;
		// The listeners are registered even while the list is hidden; each check tests visibility
		// itself, so tracking starts once the list is shown.
		if (this.recyclerView == null) {
			return;
		}
		// Each attach adds another pair of listeners and none are removed, so attaching twice runs
		// every check twice.
		this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// These are all three scroll states, so every state change triggers a check, on
				// top of the per-frame onScrolled calls.
				if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING
						|| newState == RecyclerView.SCROLL_STATE_SETTLING) {
					checkExposure();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				checkExposure();
			}
		});
		this.recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(@NonNull View view) {
				// A newly attached item may already be visible without any scroll, so it is
				// checked at once. Detaching triggers nothing.
				checkExposure();
			}

			@Override
			public void onChildViewDetachedFromWindow(@NonNull View view) {

			}
		});
	}

	@SuppressLint("WrongConstant")
	public void checkExposure() {
		// Serialises checks on this tracker, so two callers never report a range interleaved.
		synchronized (this) {
			//检测自身可见性
			if (recyclerView == null || recyclerView.getVisibility() != View.VISIBLE || !recyclerView.isShown()
					|| !recyclerView.getGlobalVisibleRect(new Rect())) {
				return;
			}
			try {
				int[] range = new int[2];
				View view;
				// For an unrecognised layout manager, type stays -1 and range stays {0, 0}. Only
				// position 0 is then checked, and because it matches neither orientation it is
				// reported unexposed.
				int type = -1;
				RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
				// GridLayoutManager extends LinearLayoutManager, so grids match here first.
				if (layoutManager instanceof LinearLayoutManager) {
					LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
					range = getLinearVisibleRange(linearLayoutManager);
					type = linearLayoutManager.getOrientation();
				} else if (layoutManager instanceof GridLayoutManager) {
					GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
					range = getGridVisibleRange(gridLayoutManager);
					type = gridLayoutManager.getOrientation();

				} else if (layoutManager instanceof StaggeredGridLayoutManager) {
					StaggeredGridLayoutManager layout = (StaggeredGridLayoutManager) layoutManager;
					range = getStaggeredVisibleRange(layout);
					type = layout.getOrientation();

				}
				if (range != null && range.length >= 2) {
					// Both ends are inclusive. An empty list gives -1 for both ends,
					// findViewByPosition finds no view, and that position returns early.
					for (int i = range[0]; i <= range[1]; i++) {
						view = layoutManager.findViewByPosition(i);
						// range[1] is passed to every report as the last visible position.
						reportItemExposure(view, i, type, range[1]);
					}
				} else {
					return;
				}
			} catch (Exception e) {
				// Any exception ends the rest of this pass, and the next event runs a full check
				// again.
				e.printStackTrace();
				LogUtils.d(TAG, e.getMessage());
			}
		}
	}

	/**
	 * 动态设置是否允许曝光
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public interface ExposureListener {
		/**
		 * @param data 遍历到的子view
		 */
		void onExposed(boolean startExpose, Object data);
	}

	/**
	 * 递归遍历所有的子view,返回遍历到的view个数
	 */
	public int exposeRecursive(
			View currentView,
			ExposureListener listener) {
		if (currentView == null || listener == null) {
			return 0;
		}
		int viewCount = 0;
		// Only nested ViewGroups are reported. A JasmineTemplateView counts as exposed when it has
		// a visible rect and isShown, any other ViewGroup is reported unexposed, and either way
		// its subtree is walked too. The count covers leaf views only, so a root holding a layout
		// with two TextViews plus one ImageView returns 3.
		if (currentView instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) currentView;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				if (viewGroup.getChildAt(i) instanceof ViewGroup) {
					if (viewGroup.getChildAt(i) instanceof JasmineTemplateView) {
						if (viewGroup.getChildAt(i).getGlobalVisibleRect(new Rect()) //所在控件可见
								&& viewGroup.getChildAt(i).isShown()) {            //检测自身可见性
							listener.onExposed(true, viewGroup.getChildAt(i));
						} else {
							listener.onExposed(false, viewGroup.getChildAt(i));
						}
					} else {
						listener.onExposed(false, viewGroup.getChildAt(i));
					}
					viewCount += exposeRecursive(viewGroup.getChildAt(i), listener);
				} else {
					viewCount += 1;
				}
			}
		} else {
			viewCount = 1;
		}
		return viewCount;
	}


	/**
	 * 使用广度优先遍历所有的子view,返回遍历到的view个数
	 */
	public int exposeBreadthFirst(View v,
								   ExposureListener listener) {
		if (v == null || listener == null) {
			return 0;
		}
		int viewCount = 0;
		// Unlike exposeRecursive, every dequeued ViewGroup is counted along with each leaf child,
		// and a JasmineTemplateView is reported exposed without any visibility check. A root
		// holding one layout with two TextViews returns 4: the root, the layout and the two
		// leaves.
		if (v instanceof ViewGroup) {
			ViewGroup root = (ViewGroup) v;
			LinkedList<ViewGroup> list = new LinkedList<>();
			list.add(root);
			while (!list.isEmpty()) {
				ViewGroup viewGroup = list.removeFirst();
				viewCount++;
				for (int i = 0; i < viewGroup.getChildCount(); i++) {
					if (viewGroup.getChildAt(i) instanceof ViewGroup) {

						list.addLast((ViewGroup) viewGroup.getChildAt(i));
						if (viewGroup.getChildAt(i) instanceof JasmineTemplateView) {
							listener.onExposed(true, viewGroup.getChildAt(i));
						} else {
							listener.onExposed(false, viewGroup.getChildAt(i));
						}
					} else {
						viewCount++;
					}
				}
			}
		} else {
			viewCount = 1;
		}
		return viewCount;
	}


}
