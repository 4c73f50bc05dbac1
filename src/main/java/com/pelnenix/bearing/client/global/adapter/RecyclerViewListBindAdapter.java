package com.pelnenix.bearing.client.global.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link RecyclerViewDataBindAdapter} showing its binders' sections one after the other, in the order
 * they were added. The view type of a row is the index of its binder.
 */
public class RecyclerViewListBindAdapter extends RecyclerViewDataBindAdapter {

    private final List<RecyclerViewDataBinder> binders = new ArrayList<>();

    public void addAllBinder(List<? extends RecyclerViewDataBinder> dataBinders) {
        binders.addAll(dataBinders);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerViewDataBinder binder : binders) {
            count += binder.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (int i = 0; i < binders.size(); i++) {
            start += binders.get(i).getItemCount();
            if (position < start) {
                return i;
            }
        }
        throw new IndexOutOfBoundsException("No binder at position " + position);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T extends RecyclerViewDataBinder> T getDataBinder(int viewType) {
        return (T) binders.get(viewType);
    }

    @Override
    protected int getBinderPosition(int position) {
        int binderIndex = getItemViewType(position);
        return position - getPosition(binders.get(binderIndex), 0);
    }

    /**
     * @return the adapter position of the binder's row at binderPosition, -1 if the binder is not in this adapter
     */
    public int getPosition(RecyclerViewDataBinder binder, int binderPosition) {
        int position = 0;
        for (RecyclerViewDataBinder each : binders) {
            if (each == binder) {
                return position + binderPosition;
            }
            position += each.getItemCount();
        }
        return -1;
    }
}
