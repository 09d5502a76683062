/*
 * Checks ViewDescriber's text forms of views, ViewFinder's tag and class searches and
 * ViewTreeWalker's traversal order, on views built in a Robolectric activity. describe gives
 * class@identity-hash, plus " #" and the resource name or hex id. describeFull gives a
 * View.toString-like form with bounds and id. getParentChain lists described ancestors nearest
 * first and, inside a window, ends at android:id/content. ViewFinder's results follow the walker's
 * order, which visits descendants parents first and leaves the root out.
 */
package z9.z9.z9.view.tree;

import static org.junit.Assert.*;
import static z9.z9.z9.view.tree.ViewDescriber.*;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevan.cantaloupe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** ViewDescriber, ViewFinder and ViewTreeWalker. */
@RunWith(RobolectricTestRunner.class)
public class ViewTreeTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Class name and identity hash in hex, which is the prefix every describe result starts with.
     */
    private static String at(View v) {
        return v.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(v));
    }

    @Test
    public void describesAndFindsViewsOfAnActivity() {
        LinearLayout root = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(R.id.inter_action);
        title.setTag("ad");
        root.addView(title);
        activity.setContentView(root);

        assertEquals(at(title) + " #app:id/inter_action", describe(title));
        String[] chain = getParentChain(title);
        // Nearest first: the LinearLayout, then the content frame, after which the chain ends
        // although the window has further ancestors.
        assertEquals("stops at the content frame", 2, chain.length);
        assertEquals(at(root), chain[0]);
        assertTrue(chain[1], chain[1].endsWith(" #android:id/content"));
        assertEquals(List.of(title), ViewFinder.findByTag(root, "ad"));
        // Both searches look below root, so title is the only match.
        assertEquals(List.of(title), ViewFinder.findByClass(root, TextView.class));
    }

    @Test
    public void describerRules() {
        View v = new View(activity);
        assertEquals(at(v), describe(v));
        v.setId(0x7f0affff);
        assertEquals("unknown id: hex", at(v) + " #7f0affff", describe(v));
        v.setId(0x12);
        assertEquals("no package id: hex", at(v) + " #12", describe(v));
        v.setId(R.id.inter_action);
        v.layout(1, 2, 30, 40);
        // Expected form: class, then { and the hex identity hash, then left,top-right,bottom from
        // layout(1, 2, 30, 40), then # with the hex id and the resource name when one exists, then
        // }.
        String full = "android.view.View{" + Integer.toHexString(System.identityHashCode(v)) + " 1,2-30,40 #";
        assertEquals(full + Integer.toHexString(R.id.inter_action) + " app:id/inter_action}", describeFull(v));
        v.setId(0x7f0affff);
        assertEquals(full + "7f0affff}", describeFull(v));
        // Null gives empty strings from both describers but a null chain.
        assertEquals("", describe(null) + describeFull(null));
        assertNull(getParentChain(null));

        Resources res = activity.getResources();
        assertEquals("android:id/content", getResourceName(res, android.R.id.content));
        // -1 gives null while an id whose package cannot be resolved gives an empty string, so
        // callers see two different empty results.
        assertNull(getResourceName(res, -1));
        assertEquals("unknown package", "", getResourceName(res, 0x20010001));

        // outside a window the walk goes to the top
        FrameLayout top = new FrameLayout(activity);
        FrameLayout mid = new FrameLayout(activity);
        top.addView(mid);
        mid.addView(v);
        // Outside a window nothing stops the walk: mid, then top, nearest first.
        assertArrayEquals(new String[]{at(mid), at(top)}, getParentChain(v));
        // A view with no parent gets an empty array, not null.
        assertEquals(0, getParentChain(top).length);
    }

    @Test
    public void walkOrderAndMatching() {
        FrameLayout root = new FrameLayout(activity);
        LinearLayout group = new LinearLayout(activity);
        Button button = new Button(activity);
        TextView text = new TextView(activity);
        View plain = new View(activity);
        root.setTag("x");
        group.setTag("x");
        button.setTag("x");
        group.addView(button);
        group.addView(text);
        root.addView(group);
        root.addView(plain);

        List<View> visited = new ArrayList<>();
        ViewTreeWalker.create(visited::add).traverse(root);
        // Preorder over descendants: group, then its children button and text, then plain.
        assertEquals("depth first, parents first, root not visited", List.of(group, button, text, plain), visited);
        // root's own tag x is not matched because the root is left out; text and plain have no
        // tag.
        assertEquals(List.of(group, button), ViewFinder.findByTag(root, "x"));
        // A null tag matches nothing, not even the views that have no tag.
        assertEquals(List.of(), ViewFinder.findByTag(root, null));
        // Button extends TextView, so it matches along with text, in walk order.
        assertEquals("subclasses match", List.of(button, text), ViewFinder.findByClass(root, TextView.class));
    }
}
