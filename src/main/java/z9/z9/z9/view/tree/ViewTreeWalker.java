/*
 * Calls a visitor on every descendant of a root view group, recursing into each child group right
 * after visiting it.
 */
package z9.z9.z9.view.tree;

import android.view.View;
import android.view.ViewGroup;

public final class ViewTreeWalker {

    public interface ViewVisitor {
        void visit(View view);
    }

    private final ViewVisitor visitor;

    private ViewTreeWalker(ViewVisitor v) {
        visitor = v;
    }

    public static ViewTreeWalker create(ViewVisitor v) {
        return new ViewTreeWalker(v);
    }

    // Visits all descendants depth-first, each parent before its children
    public void traverse(ViewGroup root) {
        // root must not be null, and it is not passed to the visitor itself; recursion depth
        // equals the depth of the view tree.
        int n = root.getChildCount();
        for (int i = 0; i < n; ++i) {
            View c = root.getChildAt(i);
            visitor.visit(c);
            if (c instanceof ViewGroup) {
                traverse((ViewGroup) c);
            }
        }
    }
}
