/*
 * Tests exposure tracking on lists laid out by Robolectric at mdpi, where one px equals one dp.
 * ExposureTracker is attached to a RecyclerView and reports, for each laid-out row, whether it
 * counts as visible. Each report carries the row container, the data view and the last laid-out
 * position, and passes run on scroll or on checkExposure. Other tests check
 * ViewVisibilityUtils.isViewVisible, the ViewExposureTracker singleton, which reports each
 * registered view or list position once per visible period, and ExposureHelper's fully-visible
 * check. Row sizes are chosen so that a row sits just below or just above half its height.
 */
package app.ui.exposure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ViewExposureTracker;
import view.exposure.ExposureHelper;

import com.aldevan.cantaloupe.ui.widget.JasmineTemplateView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-mdpi")
public class ExposureTrackerTest {

    private Activity activity;
    private RecyclerView list;
    /**
     * Holds the template view last bound at each position, so reports can be matched by identity.
     */
    private final List<JasmineTemplateView> ads = new ArrayList<>();
    /** position -> "true|false data-type last" of the latest pass. */
    private final Map<Integer, String> seen = new TreeMap<>();

    /** A list 451px high of 301px rows, each a FrameLayout holding a JasmineTemplateView. */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                FrameLayout row = new FrameLayout(parent.getContext());
                // 301 px rows in a 451 px list: row 0 is whole and row 1 shows 150 px, just short
                // of the more-than-half mark of 150.5.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 301));
                JasmineTemplateView ad = new JasmineTemplateView(parent.getContext());
                row.addView(ad);
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                JasmineTemplateView ad = (JasmineTemplateView) ((ViewGroup) holder.itemView).getChildAt(0);
                // Pads with nulls so that set works whatever order positions are bound in.
                while (ads.size() <= position) {
                    ads.add(null);
                }
                ads.set(position, ad);
            }

            @Override
            public int getItemCount() {
                return 10;
            }
        });
        root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 451));
        activity.setContentView(root);
        // Runs the pending layout so rows exist before any test reads them.
        ShadowLooper.idleMainLooper();
    }

    private ExposureTracker attach() {
        ExposureTracker tracker = new ExposureTracker();
        tracker.attach(list, (visible, position, container, data, time, last) -> {
            // the template view row's report, the others are its inner ViewGroups
            if (data instanceof JasmineTemplateView || data == null) {
                // Every kept report names the row view itself as its container.
                assertSame(list.getLayoutManager().findViewByPosition(position), container);
                // The entry holds the visible flag, then ad when data is the template view bound
                // at that position or null for a hidden row, then last. badTime marks a visible
                // report without a positive time, or a hidden one with a positive time.
                seen.put(position, visible + " " + (data == null ? "null" : data == ads.get(position) ? "ad" : "other")
                        + " " + last + (visible == (time > 0) ? "" : " badTime"));
            }
        });
        return tracker;
    }

    @Test
    public void visibleRowsReportTheirTemplateView() {
        ExposureTracker tracker = attach();
        tracker.checkExposure();
        // row 1 shows 150px of 301: not more than half
        assertEquals("{0=true ad 1, 1=false null 1}", seen.toString());
    }

    @Test
    public void scrollChecksAgainAndHiddenItemsStaySilent() {
        ExposureTracker tracker = attach();
        // Scrolling runs a pass without checkExposure: after 1 px, row 0 shows 300 px and row 1
        // shows 151 px, both above half.
        list.scrollBy(0, 1);
        assertEquals("{0=true ad 1, 1=true ad 1}", seen.toString());

        // The total offset is now 301 px; the reports from this scroll are cleared so that only
        // the manual pass is checked.
        list.scrollBy(0, 300);
        seen.clear();
        tracker.checkExposure();
        // row 0 keeps 0px, row 2 shows 150px
        assertEquals("{1=true ad 2, 2=false null 2}", seen.toString());

        seen.clear();
        // With row 1 invisible and the tracker disabled, the pass leaves row 1 out and still
        // reports row 2 as hidden.
        list.getLayoutManager().findViewByPosition(1).setVisibility(View.INVISIBLE);
        tracker.setEnabled(false);
        tracker.checkExposure();
        assertEquals("{2=false null 2}", seen.toString());

        seen.clear();
        // A list that is GONE yields no reports at all, even once tracking is enabled again.
        list.setVisibility(View.GONE);
        tracker.setEnabled(true);
        tracker.checkExposure();
        assertTrue(seen.isEmpty());
    }

    @Test
    public void attachedWhileHiddenItTracksOnceShown() {
        // Attached while GONE, the tracker still reacts to scrolling once the list is shown and
        // laid out.
        list.setVisibility(View.GONE);
        attach();
        list.setVisibility(View.VISIBLE);
        ShadowLooper.idleMainLooper();
        list.scrollBy(0, 1);
        assertEquals("{0=true ad 1, 1=true ad 1}", seen.toString());
    }

    @Test
    public void plainViewRowsDoNotEndThePass() {
        // Rows here are plain Views with no children and no data.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 301));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        ShadowLooper.idleMainLooper();
        // The tracker is attached after this scroll, so only the checkExposure pass below reports.
        list.scrollBy(0, 200);
        List<String> got = new ArrayList<>();
        ExposureTracker tracker = new ExposureTracker();
        // Records the position, the visible flag and the container, which stays null for these
        // plain rows.
        tracker.attach(list, (visible, position, container, data, time, last) -> got.add(position + " " + visible + " " + container));
        tracker.checkExposure();
        // row 0 keeps 101px, row 1 shows whole but has no children to report, row 2 shows 49px
        assertEquals("[0 false null, 2 false null]", got.toString());
    }

    @Test
    public void isViewVisibleNeedsAShownViewWithAnArea() {
        View row = list.getLayoutManager().findViewByPosition(0);
        assertTrue(ViewVisibilityUtils.isViewVisible(row));
        assertFalse(ViewVisibilityUtils.isViewVisible(null));
        // A View that was never attached or laid out has no area, so it is not visible.
        assertFalse(ViewVisibilityUtils.isViewVisible(new View(activity)));
        row.setVisibility(View.INVISIBLE);
        assertFalse(ViewVisibilityUtils.isViewVisible(row));
        row.setVisibility(View.VISIBLE);
        // A GONE ancestor hides the row even though the row itself is VISIBLE.
        list.setVisibility(View.GONE);
        assertFalse(ViewVisibilityUtils.isViewVisible(row));
    }

    @Test
    public void viewExposureTrackerReportsOncePerVisiblePeriod() {
        List<Integer> got = new ArrayList<>();
        View root = (View) list.getParent();
        root.setTag(7);
        // The tracker is a shared singleton, so clearAll drops any earlier registrations before
        // this test adds its own.
        ViewExposureTracker tracker = ViewExposureTracker.getInstance().clearAll();
        tracker.registerContainer(list, got::add);
        // A registered view reports its tag, so root with tag 7 gives 107; the unattached View is
        // never reported.
        tracker.registerView(root, index -> got.add(100 + index));
        tracker.registerView(new View(activity), got::add);
        tracker.show();
        // The second show adds nothing, because every item has already been reported in this
        // visible period.
        tracker.show();
        assertEquals("[107, 0, 1]", got.toString());
        // After 301 px, rows 1 and 2 are laid out and only row 2 is new. Row 1 was reported
        // earlier while showing only 150 px, so this tracker does not apply ExposureTracker's
        // more-than-half rule.
        list.scrollBy(0, 301);
        tracker.show();
        assertEquals("[107, 0, 1, 2]", got.toString());
        tracker.hide();
        // hide ends the period, so the next show reports the root and every row still laid out
        // again, while row 0 is now off screen.
        tracker.show();
        assertEquals("[107, 0, 1, 2, 107, 1, 2]", got.toString());

        // a ListView scrolled past its header reports data positions from 0
        ListView listView = new ListView(activity);
        listView.addHeaderView(new TextView(activity));
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, "abcdefghij".split("")));
        activity.setContentView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        // Selection 1 puts the first data item at the top and scrolls the header away; the
        // reported positions still start at 0, so the header is not counted.
        listView.setSelection(1);
        ShadowLooper.idleMainLooper();
        got.clear();
        tracker.clearAll().registerContainer(listView, got::add);
        tracker.show();
        // Only the first three reports are checked, since how many rows fit in 300 px depends on
        // the item layout's height.
        assertEquals(List.of(0, 1, 2), got.subList(0, 3));
    }

    @Test
    public void exposureHelperTellsViewsNotFullyShown() {
        ExposureHelper helper = new ExposureHelper();
        View row0 = list.getLayoutManager().findViewByPosition(0);
        // Row 0 is whole, row 1 is cut off by the bottom of the list, and null counts as not fully
        // visible.
        assertFalse(helper.isNotFullyVisible(row0));
        assertTrue(helper.isNotFullyVisible(list.getLayoutManager().findViewByPosition(1)));
        assertTrue(helper.isNotFullyVisible(null));
        ((ViewGroup) list.getParent()).addView(new View(activity), new FrameLayout.LayoutParams(10, 10));
        ShadowLooper.idleMainLooper();
        assertTrue(helper.isNotFullyVisible(row0));
        assertEquals(0, helper.indexOfChild(row0, list));
        // Asked about the container itself, indexOfChild returns the child count.
        assertEquals(list.getChildCount(), helper.indexOfChild(list, list));
        helper.markStart();
        // Checked right after markStart, the exposure time is still below 1000.
        assertTrue(helper.getExposeTime() < 1000);
    }
}
