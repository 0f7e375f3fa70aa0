/*
 * Grid layout manager that, on tablets, picks a column count so each cell's width comes close to
 * the screen width divided by the stored count. The count is recomputed when the manager is
 * attached to a RecyclerView; if the view has no width yet, a one-shot global layout listener
 * repeats the work after layout. On other devices the stored count is used unchanged.
 */
package com.vellalix;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    protected int columnCount;
    /**
     * Weak, so the manager does not keep a detached view alive; it starts empty and is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columnCount)
    {
        super(context, columnCount);
    }

    @Override
    public void setSpanCount(int columnCount)
    {
        super.setSpanCount(columnCount);
        // columnCount is overwritten here as well, so a count chosen by computeSpanCount becomes
        // the base of the next computation.
        this.columnCount = columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow (RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int columnCount)
    {
        int spanCount = columnCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        // With no attached view the given count is returned; with zero width a listener is queued
        // and the given count is returned for now.
        if (recyclerView == null)
            ;
        else if (recyclerView.getWidth() == 0)
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdater(recyclerView));
        else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isTablet(context)) {
                int dimensionToOptimize = recyclerView.getWidth();
                int dictatingDimension = ScreenUtils.getScreenWidth(context);
                // For example, with a 1200 screen and 4 columns the target is 300. In a 900-wide
                // view, 3 columns gives a diff of 0 and 4 gives 75, so the loop breaks with 3.
                // Counts from one up to columnCount + 8 are tried.
                int targetElementDimension = dictatingDimension / columnCount;
                int colCount = 1;
                int previousDiff = Integer.MAX_VALUE;
                int lowestDiff = Integer.MAX_VALUE;
                //  Try the column counts in turn, stopping once the element size moves away from the target
                for (int i = 0; i < columnCount + 8; ++i, ++colCount) {
                    int diff = Math.abs(dimensionToOptimize / colCount - targetElementDimension);
                    if (diff < lowestDiff) {
                        lowestDiff = diff;
                        spanCount = colCount;
                    } else if (diff > previousDiff)
                        break;
                    previousDiff = diff;
                }
            }
        }
        return spanCount;
    }

    protected final class SpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanUpdater(RecyclerView recyclerView) {this.recyclerView = recyclerView;}

        @Override
        public final void onGlobalLayout()
        {
            // The listener removes itself first so it runs once; the removal method was renamed at
            // Jelly Bean, hence the version check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)(recyclerView.getLayoutManager())).setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.columnCount));
        }
    }

}
