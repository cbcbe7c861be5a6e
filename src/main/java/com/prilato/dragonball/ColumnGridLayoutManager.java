package com.prilato.dragonball;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On large screens this picks the span count whose column width is closest to screen width divided
 * by the base count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * The base count. The superclass constructor calls the overridden setSpanCount. Because this
     * field has no initializer, the value it receives there is kept; a computed count goes to the
     * superclass only, so every recomputation starts from the base.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int base) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return base;
        }

        // A width of zero means the view has not been laid out yet
        int viewWidth = recyclerView.getWidth();
        // Width 0 means the view has not been laid out yet. The listener recomputes once after
        // layout and then removes itself.
        if (viewWidth == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return base;
        }

        int columnCount = base;
        Context context = recyclerView.getContext();

        if (DisplayHelper.isLargeScreen(context)) {
            // number of span counts tried, starting at base
            int candidateCount = 9;

            int columnWidth = DisplayHelper.getScreenWidth(context);

            // base must be positive. Example: screen 1200, view 2000, base 3 gives an ideal of
            // 400. Candidates give 666, 500 and 400, then 333 moves away again, so the result is
            // 5.
            int ideal = columnWidth / base;
            int prevDiff = Integer.MAX_VALUE;
            int minDiff = Integer.MAX_VALUE;
            int bestColumnCount = base;

            // finds the span count that gives the column size that's closest to the ideal column width
            for (int i = 0; i < candidateCount; i++) {
                int newColumnCount = base + i;
                int newColumnWidth = viewWidth / newColumnCount;
                int diff = Math.abs(newColumnWidth - ideal);
                if (diff < minDiff) {
                    bestColumnCount = newColumnCount;
                    minDiff = diff;
                } else if (diff > prevDiff) {
                    // the new column width is getting away from the ideal
                    // let's get out
                    break;
                }
                prevDiff = diff;
            }

            columnCount = bestColumnCount;
        }

        return columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        int spanCount = computeSpanCount(this.spanCount);
        super.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16; older releases need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
