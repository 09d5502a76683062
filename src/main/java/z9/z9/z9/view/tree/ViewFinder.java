/*
 * Collects the descendants of root that carry a given tag or are instances of a given class, by
 * running a matcher as the visitor of a ViewTreeWalker. The root itself is never tested, and
 * matches come back in depth-first order, each parent before its children. Each call builds a new
 * matcher, so the returned list belongs to the caller.
 */
package z9.z9.z9.view.tree;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class ViewFinder {

    private ViewFinder() {}

    public static List<View> findByTag(ViewGroup root, Object tag) {
        TagMatcher m = new TagMatcher(tag);
        ViewTreeWalker.create(m).traverse(root);
        return m.matchList();
    }

    public static <T extends View> List<T> findByClass(
            ViewGroup root, Class<T> cls) {

        ClassMatcher<T> m = new ClassMatcher<>(cls);
        ViewTreeWalker.create(m).traverse(root);
        return m.getMatches();
    }

    public static class TagMatcher implements ViewTreeWalker.ViewVisitor {
        private final Object tag;
        private final List<View> matches;

        private TagMatcher(Object tag) {
            this.tag = tag;
            this.matches = new ArrayList<View>();
        }

        private List<View> matchList() {
            return matches;
        }

        @Override
        public void visit(View view) {
            final Object t = view.getTag();
            // A view with no tag never matches, and because the view's own tag's equals is used, a
            // null search tag matches nothing.
            if (t != null && t.equals(tag)) {
                matches.add(view);
            }
        }
    }

    public static class ClassMatcher<T extends View> implements ViewTreeWalker.ViewVisitor {

        private final Class<T> toMatch;
        private final List<T> matches;

        private ClassMatcher(Class<T> c) {
            toMatch = c;
            matches = new ArrayList<>();
        }

        @Override
        public void visit(View view) {
            if (toMatch.isInstance(view)) {
                // The cast can't fail, because isInstance has already accepted the view.
                matches.add((T)view);
            }
        }

        public List<T> getMatches() {
            return matches;
        }
    }
}
