/*
 * A GridLayoutManager that adapts the number of columns to the RecyclerView's actual width.
 * setSpanCount records the requested count as a base. When the manager is attached,
 * computeSpanCount derives the applied count from that base. If the view has no width yet, a
 * one-shot global layout listener repeats the computation after layout. Computed counts are
 * applied through super.setSpanCount, so the stored base is never overwritten.
 */
package com.quaverel.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	    protected int                       columnCount;
	    /**
	     * Held weakly and reset on detach, so the manager does not keep a detached RecyclerView
	     * alive.
	     */
	    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	    public ColumnGridLayoutManager(Context context, int columnCount) {
	        super(context, columnCount);
	    }

	    @Override
	    public void setSpanCount(int spanCount) {
	        super.setSpanCount(spanCount);
	        columnCount = spanCount;
	    }

	    @Override
	    public void onAttachedToWindow(RecyclerView view) {
	        super.onAttachedToWindow(view);
	        recyclerViewRef = new WeakReference<RecyclerView>(view);
	        // The computed value bypasses the override, so columnCount keeps the base count and
	        // later recomputations start from it.
	        super.setSpanCount(computeSpanCount(columnCount));
	    }

	    @Override
	    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
	        super.onDetachedFromWindow(view, recycler);
	        recyclerViewRef = new WeakReference<RecyclerView>(null);
	    }

	    // Picks the span count whose column width comes closest to the reference column width.
	    protected final int computeSpanCount(int spanCount) {
	        RecyclerView recyclerView = recyclerViewRef.get();
	        if (recyclerView == null)
	            return spanCount;

	        // A width of 0 means the view has not been laid out yet. The base count is used for
	        // now, and the listener recomputes it after layout.
	        if (recyclerView.getWidth() == 0) {
	            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
	            return spanCount;
	        }

	        Context context = recyclerView.getContext();

	        if (!DisplayUtils.usesAdaptiveColumns(context)) {
	            return spanCount;
	        }

	        int recyclerViewWidth = recyclerView.getWidth();
	        int displayWidth = DisplayUtils.getDisplayWidth(context);
	        int minimumDist = Integer.MAX_VALUE;
	        int bestSpanCount = spanCount;
	        int previousDist = Integer.MAX_VALUE;
	        // Tries the base count and up to 8 more, aiming for a column width of displayWidth /
	        // spanCount, and stops once the distance starts to grow. For example, with base 2, a
	        // display of 1080 and a view of 2000, the target is 540: 2 gives 460, 3 gives 126, 4
	        // gives 40, and 5 gives 140, which rises, so 4 is returned. The result is never below
	        // the base.
	        for (int i = 0; i < 9; i++) {
	            int candidateSpanCount = spanCount + i;
	            int width = recyclerViewWidth / candidateSpanCount;
	            int dist = Math.abs(width - displayWidth / spanCount);
	            if (dist < minimumDist) {
	                minimumDist = dist;
	                bestSpanCount = candidateSpanCount;
	            } else if (dist > previousDist)
	                return bestSpanCount;

	            previousDist = dist;
	        }
	        return bestSpanCount;
	    }

	    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	        private RecyclerView recyclerView;

	        public SpanCountLayoutListener(RecyclerView recyclerView) {
	            this.recyclerView = recyclerView;
	        }

	        @SuppressWarnings("deprecation")
			@Override
	        public final void onGlobalLayout() {
	            // The listener removes itself first so it runs only once. Below Jelly Bean only
	            // the older method name exists.
	            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	            else
	                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

	            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
	        }
	    }
	}
