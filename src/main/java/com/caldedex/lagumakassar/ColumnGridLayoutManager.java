/*
 * Grid layout manager that, on large screens, raises the column count of its attached RecyclerView
 * so each column stays close to the width a column would have across the whole screen at the base
 * count. The base count is kept in spanCount by the setSpanCount override; computeSpanCount
 * derives the real count from it on attach, waiting for a one-shot global-layout listener when the
 * view has no width yet. The view is held weakly and cleared on detach.
 */
package com.caldedex.lagumakassar;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Base count from the last setSpanCount call; computeSpanCount always starts from it.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> mRecyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        mRecyclerViewRef = new WeakReference<>(null);
    }

    /**
     * One-shot listener: it removes itself before recomputing; if the width is still 0,
     * computeSpanCount registers a new one.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older devices use the older
            // method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The computed count leaves spanCount, the starting count, as it was.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Tries defaultSpanCount through defaultSpanCount + 8 and stops once the difference starts
     * growing. Example: screen 1200 px, default 2, target 600; view 1800 px gives 900 (diff 300),
     * then 600 (diff 0, best 3), then 450 (diff 150, growing), so it returns 3.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = mRecyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();
        if (!ScreenUtils.isLargeScreen(context)) {
            return defaultSpanCount;
        }
        int width = recyclerView.getWidth();
        int targetColumnWidth = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
        int minDifference = Integer.MAX_VALUE;
        int bestSpanCount = defaultSpanCount;
        int previousDifference = Integer.MAX_VALUE;
        // Pick the span count whose column width is closest to the target width
        for (int step = 0; step < 9; step++) {
            int candidate = defaultSpanCount + step;
            int difference = Math.abs((width / candidate) - targetColumnWidth);
            if (difference < minDifference) {
                bestSpanCount = candidate;
                minDifference = difference;
            } else if (difference > previousDifference) {
                return bestSpanCount;
            }
            previousDifference = difference;
        }
        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        mRecyclerViewRef = new WeakReference<>(recyclerView);
        // Calls super directly so spanCount keeps the base count; the override would store the
        // computed count and later computations would start from it.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // With the reference cleared, computeSpanCount returns the base count until the next
        // attach.
        mRecyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        spanCount = count;
    }
}
