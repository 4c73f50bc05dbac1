/*
 * Shows one expandable block of descriptive text by handing an ExpandableText model to an
 * ExpandableTextView. Link handling is set up once when the holder is created, not on every bind.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.view.ExpandableTextView;

public class DescriptiveTextDataBinder extends RecyclerViewDataBinder<DescriptiveTextDataBinder.ViewHolder>{

    private ExpandableText descriptionData;

    public DescriptiveTextDataBinder(RecyclerViewDataBindAdapter adapter, ExpandableText descriptionData) {
        super(adapter);
        this.descriptionData = descriptionData;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.session_detail_description_expandable, parent, false));
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // All text and expand-state handling is delegated to the view. The binder only passes the
        // model on.
        holder.text.setExpandableData(descriptionData);
    }

    @Override
    public int getItemCount() {
        // Always a single row, even if the description is null.
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ExpandableTextView text;

        public ViewHolder(View itemView) {
            super(itemView);

            this.text = (ExpandableTextView) itemView.findViewById(R.id.session_detail_description_expandable);
            // Set once on the inner TextView so that links in the text respond to taps, using
            // SafeLinkMovementMethod.
            this.text.getTextView().setMovementMethod(new SafeLinkMovementMethod());
        }
    }
}
