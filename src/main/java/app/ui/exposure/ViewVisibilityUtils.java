/*
 * Decides whether a view counts as visible on screen. A null view, a visibility other than
 * VISIBLE, a hidden ancestor, an empty global visible rect or a true isObscured each give false.
 * Any view that passes these tests gives true, whatever the later foreground call and ancestor
 * walk find.
 */
package app.ui.exposure;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import app.foreground.ForegroundChecker;

public class ViewVisibilityUtils {
    public static final String TAG = "b";

    /**
     * 判断view是否可见:
     * 1、view的显示:visibility为VISIBLE
     * 2、view可以显示为可见(isShown)
     * 3、view的可见区域存在
     * 4、view没有被遮挡(isObscured)
     */
    public static boolean isViewVisible(View view) {
        if (view == null) {
            return false;
        }
        boolean visible = view.getVisibility() == View.VISIBLE;//1
        boolean shown = view.isShown();//2
        boolean visibleRect = view.getGlobalVisibleRect(new Rect());//3
        if (!visible || !shown || !visibleRect) {
            return false;
        }
        if (isObscured(view)) {
            return false;
        }
        try {
            // The return value is discarded and exceptions are only printed, so foreground state
            // never changes the result.
            ForegroundChecker.getInstance().isAppInForeground(view.getContext());
        }catch (Exception e){
            e.printStackTrace();
        }
        // 一路向上遍历父布局,计算与后续同级view的相交情况,结果不影响可见性判断
        View currentView = view;
        ViewGroup parentNodeView = null;
        // Climbs until the parent is no longer a ViewGroup, at the top of the hierarchy, or until
        // an ancestor is not VISIBLE.
        while ((currentView.getParent()) instanceof ViewGroup) {
            parentNodeView = (ViewGroup) currentView.getParent();
            if (parentNodeView.getVisibility() != View.VISIBLE) {
                break;
            }
            // Starts just after currentView's index. When indexOfChild does not find the view, the
            // start equals the child count and no sibling is visited.
            for (int siblingNum = indexOfChild(currentView, parentNodeView) + 1;//和currentView同一级别view,在index之后的view
                 siblingNum < parentNodeView.getChildCount(); siblingNum++) {

                View sibling = parentNodeView.getChildAt(siblingNum);
                final Rect rect = new Rect();
                currentView.getGlobalVisibleRect(rect);

                final Rect siblingRect = new Rect();
                sibling.getGlobalVisibleRect(siblingRect);

                Rect.intersects(rect, siblingRect);
            }

            currentView = parentNodeView;
        }
        return true;
    }

    /**
     * 获取view在所在ViewGroup中的索引
     */
    private static int indexOfChild(View view, ViewGroup parentNodeView) {
        int index;
        // Returns the child count when view is not a direct child, for example 3 for a parent with
        // three children.
        for (index = 0; index < parentNodeView.getChildCount(); index++) {
            if (parentNodeView.getChildAt(index) == view) {
                break;
            }
        }
        return index;
    }

    /**
     * 遮挡检测目前未启用,始终返回false
     */
    public static boolean isObscured(View view) {
        return false;
    }

}
