/*
 * Calls ViewEventCallback.onAction when a registered view, or a row of a registered container, is
 * found at least partly on screen during show(). Single views move from pendingViews to
 * exposedViews once reported, and hide() copies them back. Containers keep their callback in the
 * view tag and their reported positions in exposedPositions, which hide() empties. Views are held
 * through WeakReference keys, so collected views are skipped or dropped.
 */
package app.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reports views once per visible period. Single views are registered through registerView.
 * ListView, RecyclerView and LinearLayout containers are registered through registerContainer
 * and report each position once until hide(). The maps are unsynchronized, so call every method
 * from one thread.
 */
public class ViewExposureTracker implements ViewInteractor {

    /**
     * Lazily created by getInstance with double-checked locking; every caller shares the same
     * maps.
     */
    private static ViewExposureTracker instance;

    /**
     * Views registered but not yet reported in the current visible period.
     */
    private HashMap<WeakReference<View>, ViewEventCallback> pendingViews = new HashMap<>();
    /**
     * Views already reported; hide() copies them back into pendingViews.
     */
    private HashMap<WeakReference<View>, ViewEventCallback> exposedViews = new HashMap<>();
    /**
     * Per container, the positions already reported since the last hide().
     */
    private HashMap<WeakReference<View>, ArrayList<Integer>> exposedPositions = new HashMap<>();

    private ViewExposureTracker() {
    }

    public static ViewExposureTracker getInstance() {
        if (instance == null) {
            synchronized (ViewExposureTracker.class) {
                if (instance == null) {
                    instance = new ViewExposureTracker();
                }
            }
        }
        return instance;
    }

    @Override
    public void registerView(View view, ViewEventCallback callback) {
        if (callback != null) {
            // WeakReference does not override equals, so each call adds a separate entry, even for
            // a view that is already registered; a null callback is ignored.
            pendingViews.put(new WeakReference<>(view), callback);
        }
    }

    @Override
    public void registerContainer(View view, ViewEventCallback callback) {
        if (callback != null) {
            // The callback is kept as the view's tag, replacing any earlier tag, and the report
            // methods read it back from there.
            view.setTag(callback);
            // A fresh empty list means a newly registered container reports every visible position
            // on the next show().
            exposedPositions.put(new WeakReference<>(view), new ArrayList<Integer>());
        }
    }

    @Override
    public void show() {
        View view;
        Iterator<Map.Entry<WeakReference<View>, ViewEventCallback>> iterator = pendingViews.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<WeakReference<View>, ViewEventCallback> entry = iterator.next();
            view = entry.getKey().get();
            if (view != null) {
                // Views that are not visible stay pending and are checked again on the next
                // show().
                if (isViewVisible(view)) {
                    // An Integer tag is passed as the index; any other tag, or none, gives -1.
                    if (view.getTag() != null && view.getTag() instanceof Integer) {
                        int index = (int) view.getTag();
                        entry.getValue().onAction(index);
                    } else {
                        entry.getValue().onAction(-1);
                    }
                    exposedViews.put(entry.getKey(), entry.getValue());
                    // Removing through the iterator is what allows pendingViews to change while
                    // the loop runs over it.
                    iterator.remove();
                }
            } else {
                // The view was garbage collected, so its entry is dropped.
                iterator.remove();
            }
        }
        for (Map.Entry<WeakReference<View>, ArrayList<Integer>> entry : exposedPositions.entrySet()) {
            view = entry.getKey().get();
            if (view == null) {
                // Collected containers are skipped, but their entries stay in the map until
                // clearAll().
                continue;
            }
            // Checked in this order; other container types report nothing.
            if (view instanceof ListView) {
                reportListViewExposure(((ListView) view), entry);
            } else if (view instanceof RecyclerView) {
                reportRecyclerViewExposure(((RecyclerView) view), entry);
            } else if (view instanceof LinearLayout) {
                reportLinearLayoutExposure(((LinearLayout) view), entry);
            }
        }
    }

    @Override
    public void hide() {
        // Copies reported views back to pending so the next show() reports them again;
        // exposedViews itself is not emptied.
        pendingViews.putAll(exposedViews);
        for (Map.Entry<WeakReference<View>, ArrayList<Integer>> entry : exposedPositions.entrySet()) {
            // Emptying the lists lets every container position be reported again.
            entry.getValue().clear();
        }
    }

    public ViewExposureTracker clearAll() {
        pendingViews.clear();
        exposedViews.clear();
        exposedPositions.clear();
        // Returns this so calls can be chained.
        return this;
    }

    private ViewExposureTracker reportListViewExposure(ListView listView,
                                                       Map.Entry<WeakReference<View>, ArrayList<Integer>> entry) {
        ViewEventCallback callback = (ViewEventCallback) listView.getTag();
        // On-screen child i is adapter position firstPosition + i, e.g. a first visible position
        // of 7 makes child 2 position 9.
        int firstPosition = listView.getFirstVisiblePosition();
        int listViewSize = listView.getChildCount();
        for (int i = 0; i < listViewSize; i++) {
            // Partly visible children count, since isViewVisible only needs some part of the view
            // on screen.
            if (!isViewVisible(listView) || !isViewVisible(listView.getChildAt(i))) {
                continue;
            }
            int index = i + firstPosition;
            if (!entry.getValue().contains(index)) {
                // Header rows are not reported and data rows report their position after the
                // headers, e.g. position 5 with one header reports 4. The unshifted position is
                // what gets recorded.
                if (listView.getHeaderViewsCount() > 0) {
                    if (index >= listView.getHeaderViewsCount()) { // 包含header
                        callback.onAction(index - listView.getHeaderViewsCount());
                    }
                } else {
                    callback.onAction(index);
                }
                entry.getValue().add(index);
            }
        }
        return this;
    }

    private ViewExposureTracker reportRecyclerViewExposure(RecyclerView recyclerView,
                                                           Map.Entry<WeakReference<View>, ArrayList<Integer>> entry) {
        ViewEventCallback callback = (ViewEventCallback) recyclerView.getTag();
        LinearLayoutManager linearLayoutManager = null;
        // Only LinearLayoutManager and its subclasses are handled; with any other layout manager
        // nothing is reported.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        }
        if (linearLayoutManager != null) {
            int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
            // Attached children are matched to positions by their offset from the first visible
            // one.
            int listViewSize = linearLayoutManager.getChildCount();
            for (int i = 0; i < listViewSize; i++) {
                if (!isViewVisible(recyclerView) || !isViewVisible(linearLayoutManager.getChildAt(i))) {
                    continue;
                }
                int index = i + firstPosition;
                if (!entry.getValue().contains(index)) {
                    callback.onAction(index);
                    entry.getValue().add(index);
                }
            }
        }
        return this;
    }

    private ViewExposureTracker reportLinearLayoutExposure(LinearLayout linearLayout,
                                                           Map.Entry<WeakReference<View>, ArrayList<Integer>> entry) {
        ViewEventCallback callback = (ViewEventCallback) linearLayout.getTag();
        final int listViewSize = linearLayout.getChildCount();
        for (int i = 0; i < listViewSize; i++) {
            if (!isViewVisible(linearLayout) || !isViewVisible(linearLayout.getChildAt(i))) {
                continue;
            }
            // For a LinearLayout the child index itself is the reported position.
            if (!entry.getValue().contains(i)) {
                callback.onAction(i);
                entry.getValue().add(i);
            }
        }
        return this;
    }

    private boolean isViewVisible(View view) {
        Rect localRect = new Rect();
        // getLocalVisibleRect returns true when any part of the view is on screen, so partial
        // visibility counts as visible.
        return view.getLocalVisibleRect(localRect);
    }

    // 视图未完整显示、某个祖先不可见或被后面的兄弟视图遮挡时返回 true
    public boolean isViewNotFullyVisible(View view) {
        Rect viewFullyRect = new Rect();
        // Fills the view's on-screen rectangle; comparing its size with the measured size detects
        // clipping, e.g. a 100px tall view showing 60px fails verticalMatch.
        boolean viewPartiallyVisible = view.getGlobalVisibleRect(viewFullyRect);

        boolean verticalMatch = viewFullyRect.bottom - viewFullyRect.top >= view.getMeasuredHeight();
        boolean horizontalMatch = viewFullyRect.right - viewFullyRect.left >= view.getMeasuredWidth();
        if (!(viewPartiallyVisible && verticalMatch && horizontalMatch)) {
            return true;
        }

        View current = view;
        while (current.getParent() instanceof ViewGroup) {
            ViewGroup viewParent = ((ViewGroup) current.getParent());
            if (viewParent.getVisibility() != View.VISIBLE) {
                return true;
            }
            // Only siblings after the current view are checked, as those are drawn on top; if
            // indexOfChild finds nothing it returns the child count, and the loop is skipped.
            for (int i = indexOfChild(current, viewParent) + 1; i < viewParent.getChildCount(); i++) {
                View viewSibling = viewParent.getChildAt(i);
                Rect rectViewPartiallyVisible = new Rect();
                view.getGlobalVisibleRect(rectViewPartiallyVisible);
                Rect rectViewSiblingPartiallyVisible = new Rect();
                viewSibling.getGlobalVisibleRect(rectViewSiblingPartiallyVisible);
                // 如果有交集，就是被盖住了
                if (Rect.intersects(rectViewPartiallyVisible, rectViewSiblingPartiallyVisible)) {
                    return true;
                }
            }
            // Moves up one level and repeats, so a later sibling overlapping the view at any
            // ancestor level also counts as covering it.
            current = viewParent;
        }
        return false;
    }

    private int indexOfChild(View view, ViewGroup viewGroup) {
        int i;
        for (i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i) == view) {
                return i;
            }
        }
        // Reaching here means the view was not found, and i equals the child count.
        return i;
    }
}
