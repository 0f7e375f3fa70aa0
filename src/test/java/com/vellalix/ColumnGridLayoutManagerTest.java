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
import org.robolectric.annotation.Config;

/**
 * A track list wider than the screen: on a tablet its column count is computed, elsewhere it
 * keeps the resource's.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp")
    public void tabletComputesTheColumns() {
        assertEquals(2, columnsOfListTwiceAsWideAsTheScreen());
    }

    @Test
    public void phoneKeepsTheResourcesCount() {
        assertEquals(1, columnsOfListTwiceAsWideAsTheScreen());
    }

    private static int columnsOfListTwiceAsWideAsTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity,
                activity.getResources().getInteger(R.integer.column_count)));
        activity.setContentView(list, new ViewGroup.LayoutParams(
                2 * activity.getResources().getDisplayMetrics().widthPixels, 100));
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }
}
