/*
 * Measures how long something stays exposed and checks whether a view is fully on screen. The
 * start time lives in the companion object, so every instance shares it, and markStart should run
 * before getExposeTime. The visibility check first compares the view's visible rectangle with its
 * measured size. It then walks up the parents, looking for a hidden ancestor or a later-drawn
 * sibling that overlaps.
 */
package view.exposure

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import com.aldevan.cantaloupe.utils.LogUtils

class ExposureHelper {
    fun markStart() {
        startTime = System.currentTimeMillis()
        LogUtils.e(ExposureHelper::class.java.simpleName, "startTime:$startTime")
    }

    fun getExposeTime(): Long {
        val time = System.currentTimeMillis()
        // If markStart was never called, startTime is 0, so this returns the whole current epoch
        // time.
        val exposeTime = time - startTime
        LogUtils.e(ExposureHelper::class.java.simpleName, "ExposeTime:$exposeTime")
        return exposeTime
    }

    /**
     * Returns true when the view is not fully shown: it is null, clipped, inside a hidden
     * parent, or overlapped by a sibling drawn after it somewhere up the hierarchy.
     */
    @Deprecated("")
    fun isNotFullyVisible(view: View?): Boolean {
        if (view == null) {
            return true
        }
        val localVisibleRect = Rect()
        val visibility = view.getLocalVisibleRect(localVisibleRect)
        // Example: with a measured height of 200 and a visible rect from 50 to 200, the visible
        // height is 150, so the view counts as clipped.
        val heightVisibility = localVisibleRect.bottom - localVisibleRect.top >= view.measuredHeight
        val widthVisibility = localVisibleRect.right - localVisibleRect.left >= view.measuredWidth
        val totalViewVisibility = visibility && heightVisibility && widthVisibility
        if (totalViewVisibility) {
            var currentView: View = view
            while (currentView.parent is ViewGroup) {
                val currentParent = (currentView.parent?.let { it as ViewGroup })
                        ?: return true
                if (currentParent.visibility != View.VISIBLE) {
                    return true
                }
                // Adding 1 limits the check to siblings drawn after this view; if the view is not
                // found, start equals childCount and nothing is checked.
                val start: Int = indexOfChild(currentView, currentParent) + 1
                for (i in start until currentParent.childCount) {
                    val viewRectLocal = Rect()
                    currentView.getGlobalVisibleRect(viewRectLocal)
                    val otherViewRect = Rect()
                    currentParent.getChildAt(i).getGlobalVisibleRect(otherViewRect)
                    if (Rect.intersects(viewRectLocal, otherViewRect)) {
                        return true
                    }
                }
                // Moves up one level so the parent is checked against its own later siblings.
                currentView = currentParent
            }
            return false
        } else {
            return true
        }
    }

    /** Index of [child] in [parent], or the child count when it is not found. */
    fun indexOfChild(child: View?, parent: ViewGroup?): Int {
        if (child == null || parent == null) {
            // Null input gives 0, not the child count.
            return 0
        }
        var i = 0
        while (i < parent.childCount && parent.getChildAt(i) !== child) {
            i++
        }
        return i
    }

    companion object {
        private var startTime: Long = 0
    }
}
