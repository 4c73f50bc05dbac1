/*
 * Draws one view as a header in a gap reserved above the RecyclerView item at adapter position 0.
 * getItemOffsets measures the header the first time that item is laid out and pushes the item down
 * by the header's measured height. onDraw then lays the header out and paints it into that gap.
 * Both callbacks depend on that measured height, so the header must be measured before it is
 * drawn.
 */
package com.pelnenix.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item decoration that draws the given view as a header above the first adapter item.
 **/
public class HeaderDecoration extends RecyclerView.ItemDecoration {

    private final View view;

    public HeaderDecoration(View view) {
        this.view = view;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);

        // The header is not a child of the parent, so it has to be laid out by hand before it can
        // draw.
        view.layout(parent.getLeft(), 0, parent.getRight(), view.getMeasuredHeight());

        int i = 0;
        while (i < parent.getChildCount()) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == 0) {
                canvas.save();
                canvas.clipRect(0, 0, parent.getWidth(), child.getTop());
                int headerHeight = view.getMeasuredHeight();
                // Moves the header so its bottom meets the item's top. With a 100px header and the
                // item's top at 40, the header starts at -60 and only its bottom 40px fall inside
                // the clip.
                canvas.translate(0, child.getTop() - headerHeight);
                view.draw(canvas);
                canvas.restore();
                break;
            }
            i++;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            // Measures only once; AT_MOST lets the header be smaller than the parent.
            if (this.view.getMeasuredHeight() <= 0) {
                this.view.measure(
                        View.MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(parent.getMeasuredHeight(), View.MeasureSpec.AT_MOST));
            }
            outRect.set(0, this.view.getMeasuredHeight(), 0, 0);
        } else {
            // Every other item gets no extra space.
            outRect.setEmpty();
        }
    }
}
