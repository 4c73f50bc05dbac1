/*
 * Makes programmatic smooth scrolls in a linear RecyclerView list stop with the target item
 * aligned to the top. Each call to smoothScrollToPosition builds a new inner scroller, gives it
 * the target and starts it. The scroller asks the enclosing layout manager which way to scroll and
 * prefers start alignment on the vertical axis.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

/**
 * Layout manager to snap a list item to the top of the RecyclerView container.
 */
public class SnappingLinearLayoutManager extends LinearLayoutManager {

    public SnappingLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView rv, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(rv.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class TopSnappedSmoothScroller extends LinearSmoothScroller {

        public TopSnappedSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Delegates to the outer manager so the direction toward the target is computed from
            // its current layout and orientation.
            return SnappingLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // Snap list item to top
            return LinearSmoothScroller.SNAP_TO_START;
        }
    }
}
