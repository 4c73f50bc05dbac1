// Stand-in for loopeer's ItemTouchHelperExtension (com.loopeer.itemtouchhelperextension): swipe-to-reveal on top of
// the support ItemTouchHelper. A ViewHolder that implements Extension slides at most its action width and, let go
// past the callback's swipe threshold (a fraction of that width), stays open with its action showing until another
// item is swiped, it leaves the screen or closeOpenedPreItem() is called. Other ViewHolders swipe as usual.
package com.loopeer.itemtouchhelperextension;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

public class ItemTouchHelperExtension {

    /** The callback the app writes; the helper hands ItemTouchHelper's calls on to it. */
    public abstract static class Callback extends ItemTouchHelper.Callback {
    }

    /** A Callback with fixed drag and swipe directions, which a subclass may narrow per ViewHolder. */
    public abstract static class SimpleCallback extends Callback {
        private final int defaultDragDirs;
        private final int defaultSwipeDirs;

        public SimpleCallback(int dragDirs, int swipeDirs) {
            defaultDragDirs = dragDirs;
            defaultSwipeDirs = swipeDirs;
        }

        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return defaultSwipeDirs;
        }

        public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return defaultDragDirs;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(getDragDirs(recyclerView, viewHolder), getSwipeDirs(recyclerView, viewHolder));
        }
    }

    private final Callback callback;
    private final ItemTouchHelper helper;
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder opened;   // item left open, its action showing
    private float openedDx;
    private RecyclerView.ViewHolder swiping;  // Extension item under the finger or settling after it
    private float startDx;
    private float lastDx;
    private boolean released;
    private float releaseDx;
    private float targetDx;

    private final RecyclerView.OnChildAttachStateChangeListener detachListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                    if (opened != null && opened.itemView == view) {
                        draw(opened, 0f);
                        opened = null;
                    }
                }
            };

    public ItemTouchHelperExtension(Callback callback) {
        this.callback = callback;
        helper = new ItemTouchHelper(new Delegate());
    }

    public void attachToRecyclerView(RecyclerView view) {
        if (recyclerView == view) {
            return;
        }
        if (recyclerView != null) {
            recyclerView.removeOnChildAttachStateChangeListener(detachListener);
        }
        opened = null;
        recyclerView = view;
        helper.attachToRecyclerView(view);
        if (view != null) {
            view.addOnChildAttachStateChangeListener(detachListener);
        }
    }

    /** Slides the open item (if any) back shut. */
    public void closeOpenedPreItem() {
        final RecyclerView.ViewHolder holder = opened;
        if (holder == null || recyclerView == null) {
            return;
        }
        opened = null;
        ValueAnimator animator = ValueAnimator.ofFloat(openedDx, 0f);
        animator.setDuration(ItemTouchHelper.Callback.DEFAULT_SWIPE_ANIMATION_DURATION);
        animator.addUpdateListener(a -> draw(holder, (float) a.getAnimatedValue()));
        animator.start();
    }

    private void draw(RecyclerView.ViewHolder holder, float dx) {
        callback.onChildDraw(new Canvas(), recyclerView, holder, dx, 0f, ItemTouchHelper.ACTION_STATE_SWIPE, false);
    }

    private static float actionWidth(RecyclerView.ViewHolder holder) {
        return holder instanceof Extension ? ((Extension) holder).getActionWidth() : 0f;
    }

    private class Delegate extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder holder) {
            return callback.getMovementFlags(rv, holder);
        }

        @Override
        public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
            return callback.onMove(rv, holder, target);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            callback.onSwiped(holder, direction);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return callback.isLongPressDragEnabled();
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return callback.isItemViewSwipeEnabled();
        }

        @Override
        public float getSwipeThreshold(RecyclerView.ViewHolder holder) {
            // an Extension item never swipes away: it settles open or shut when let go
            return actionWidth(holder) > 0f ? Float.MAX_VALUE : callback.getSwipeThreshold(holder);
        }

        @Override
        public float getSwipeEscapeVelocity(float defaultValue) {
            return swiping != null ? Float.MAX_VALUE : callback.getSwipeEscapeVelocity(defaultValue);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
            if (holder != null && actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                if (opened != null && opened != holder) {
                    closeOpenedPreItem();
                }
                if (actionWidth(holder) > 0f) {
                    startDx = holder == opened ? openedDx : 0f;
                    opened = null;
                    swiping = holder;
                    lastDx = startDx;
                    released = false;
                }
            }
            callback.onSelectedChanged(holder, actionState);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView rv, RecyclerView.ViewHolder holder, float dX, float dY,
                                int actionState, boolean isCurrentlyActive) {
            float width = actionWidth(holder);
            if (holder != swiping || actionState != ItemTouchHelper.ACTION_STATE_SWIPE || width <= 0f) {
                callback.onChildDraw(c, rv, holder, dX, dY, actionState, isCurrentlyActive);
                return;
            }
            if (isCurrentlyActive) {
                lastDx = Math.max(-width, Math.min(width, startDx + dX));
                callback.onChildDraw(c, rv, holder, lastDx, dY, actionState, true);
                return;
            }
            if (!released) {
                // let go: ItemTouchHelper now eases dX from here to 0; ease the item to open or shut instead
                released = true;
                releaseDx = dX;
                float threshold = callback.getSwipeThreshold(holder);
                boolean open = startDx == 0f ? Math.abs(lastDx) >= width * threshold
                        : Math.abs(lastDx) >= width * (1f - threshold);
                targetDx = open ? Math.signum(lastDx) * width : 0f;
            }
            float fraction = releaseDx == 0f ? 1f : 1f - dX / releaseDx;
            callback.onChildDraw(c, rv, holder, lastDx + (targetDx - lastDx) * fraction, dY, actionState, false);
        }

        @Override
        public void onChildDrawOver(Canvas c, RecyclerView rv, RecyclerView.ViewHolder holder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
            callback.onChildDrawOver(c, rv, holder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void clearView(RecyclerView rv, RecyclerView.ViewHolder holder) {
            if (holder != swiping) {
                callback.clearView(rv, holder);
                return;
            }
            swiping = null;
            float dx = released ? targetDx : 0f;
            callback.onChildDraw(new Canvas(), rv, holder, dx, 0f, ItemTouchHelper.ACTION_STATE_SWIPE, false);
            if (dx != 0f) {
                opened = holder;
                openedDx = dx;
            } else {
                callback.clearView(rv, holder);
            }
        }
    }
}
