/*
 * A swipe callback for ItemTouchHelperExtension. It allows swipe and drag only for holders that
 * implement ISwipable and report isSwipable. It never reorders items, and it draws movement on
 * each holder's content view instead of the whole item.
 */
package com.pelnenix.view.util;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

public class ItemTouchCallback extends ItemTouchHelperExtension.SimpleCallback {

    public ItemTouchCallback(int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Returning 0 disables swiping for this holder.
        return viewHolder instanceof ISwipable && ((ISwipable)viewHolder).isSwipable() ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
    }

    @Override
    public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return viewHolder instanceof ISwipable && ((ISwipable)viewHolder).isSwipable() ? super.getDragDirs(recyclerView, viewHolder) : 0;
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // A swipe counts once it passes 20% of the item's size.
        return 0.2f;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // Returning false means no move is ever applied to the adapter.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        //Default method override
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // This assumes every holder drawn is an ISwipable. Only its content view is translated,
        // and the rest of the item stays in place.
        getDefaultUIUtil().onDraw(c, recyclerView, ((ISwipable) viewHolder).getContentView(), dX, dY, actionState, isCurrentlyActive);
    }
}
