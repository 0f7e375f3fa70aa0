/*
 * Measures the column count ColumnGridLayoutManager settles on. Each check builds a RecyclerView
 * in a fresh activity at a chosen pixel width, runs layout and reads back the span count. Under a
 * tablet qualifier the count varies with the list width; without one it stays the value passed in.
 */
package com.vellalix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A track list wider or narrower than the screen: on a tablet its column count is computed,
 * elsewhere it keeps the resource's.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp")
    public void tabletComputesTheColumns() {
        // Under these qualifiers, smallest width 600dp marks a tablet, and width() reads the
        // 1200dp screen width in pixels.
        assertEquals(2, columnsOfListTwiceAsWideAsTheScreen());
        // Three quarters of the screen: 3 columns keep the cells of 4 across the screen.
        assertEquals(3, columnsOfList(4, 3 * width() / 4));
    }

    @Test
    public void phoneKeepsTheResourcesCount() {
        assertEquals(1, columnsOfListTwiceAsWideAsTheScreen());
    }

    private static int columnsOfListTwiceAsWideAsTheScreen() {
        return columnsOfList(RuntimeEnvironment.getApplication().getResources()
                .getInteger(R.integer.column_count), 2 * width());
    }

    private static int width() {
        return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
    }

    private static int columnsOfList(int columnCount, int width) {
        // A new activity for each call, so no layout state carries over between checks.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, columnCount));
        // The list gets the chosen pixel width and a height of 100.
        activity.setContentView(list, new ViewGroup.LayoutParams(width, 100));
        // Idling the main looper runs the pending layout pass, which is when the span count is
        // set.
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }
}
