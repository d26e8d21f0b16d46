/*
 * Robolectric tests check that ColumnGridLayoutManager derives its span count from the list's
 * laid-out width on a large screen, keeps the count it was given on a normal screen, and that
 * CustomCheckboxPreference lets its title run over several lines. Each list test goes through
 * addList, which attaches a fixed-size RecyclerView under the shared root, and then idles the main
 * looper so a layout pass sets the width the manager reads.
 */
package com.caldedex.lagumakassar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-large-mdpi")
public class ControlsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity and root.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout root = new FrameLayout(activity);

    // Screen 1080 px, default 2 -> target column 540; a 1600 px list is nearest with 3 columns (533).
    private RecyclerView addList(RecyclerView.LayoutManager manager) {
        // The root is attached and idled first, so the list added below is inside a live window
        // and gets measured on the next idle.
        activity.setContentView(root);
        shadowOf(getMainLooper()).idle();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(manager);
        // Until the looper runs a layout pass, the list's width stays 0.
        root.addView(list, new FrameLayout.LayoutParams(1600, 400));
        return list;
    }

    @Test
    public void largeScreenListGetsNearestSpanCountOnceLaidOut() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        RecyclerView list = addList(manager);
        // Before layout there is no width to work from, so the count the constructor was given
        // must stay in place.
        assertEquals(0, list.getWidth());
        assertEquals(2, manager.getSpanCount());
        shadowOf(getMainLooper()).idle();
        assertEquals(1600, list.getWidth());
        // At 1600 px, 2 columns give 800 px and 4 give 400 px, both farther from 540 than 3.
        assertEquals(3, manager.getSpanCount());
        // Detaching and re-adding the same list with the same width must still give 3, not a count
        // that drifts on each pass.
        root.removeView(list);
        root.addView(list);
        shadowOf(getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void largeScreenListAlreadyLaidOutGetsSpanCountAtOnce() {
        // No manager is set here, so the list is laid out and has its width before the manager
        // arrives.
        RecyclerView list = addList(null);
        shadowOf(getMainLooper()).idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        // No idle follows, so the manager must read the existing width as soon as it is set.
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-normal-mdpi")
    public void normalScreenKeepsDefaultSpanCount() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        RecyclerView list = addList(manager);
        shadowOf(getMainLooper()).idle();
        assertEquals(1600, list.getWidth());
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        View view = LayoutInflater.from(activity)
                .inflate(android.support.v7.preference.R.layout.preference, root, false);
        TextView title = view.findViewById(android.R.id.title);
        assertTrue(title.isSingleLine());
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line");
        // createInstanceForTests wraps the plain view so onBindViewHolder can find the title by
        // id.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals("A title long enough to need a second line", title.getText().toString());
        assertFalse(title.isSingleLine());
        assertTrue(title.getMaxLines() > 1);
        // A layout without a title view binds without failing.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(activity)));
    }
}
