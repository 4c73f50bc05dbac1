/*
 * Binds one PageDetailMainSection into a single list row with an optional header image, a title
 * tied to that image, and a description with clickable links. When the image URL is empty, both
 * the image and the title are hidden, even if a name exists. The description is formatted through
 * NXLinkify, and it responds to link taps because the holder sets a SafeLinkMovementMethod on it
 * when it is constructed.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.PageDetailMainSection;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.client.util.NXLinkify;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.glide.TintableTarget;

public class PageMainSectionDataBinder extends RecyclerViewDataBinder<PageMainSectionDataBinder.ViewHolder> {

    /**
     * May be null, in which case bindViewHolder returns and the row keeps its inflated state.
     */
    private PageDetailMainSection data;

    public PageMainSectionDataBinder(RecyclerViewDataBindAdapter hostAdapter, PageDetailMainSection data) {
        super(hostAdapter);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.view_page_detail_main_section, parent, false);

        return new ViewHolder(view);

    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        if (data == null) {
            return;
        }

        // Handle Main Image or Title
        if (!TextUtils.isEmpty(data.getImageUrl())) {
            holder.mainImage.setVisibility(View.VISIBLE);

            ImageLoader.loadImage(new TintableTarget(holder.mainImage.getImageView(), false, R.color.cc_medium_grey),
                    data.getImageUrl(), new ImageLoader.Options() {{
                        crossFade = true;
                    }});

            // Page Title
            if (!TextUtils.isEmpty(data.getName())) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(data.getName());
            }
        } else {
            holder.mainImage.setVisibility(View.GONE);
            holder.title.setVisibility(View.GONE);
        }

        // Page Description
        if (!TextUtils.isEmpty(data.getDescription())) {
            holder.description.setVisibility(View.VISIBLE);
            // The description is made visible first, then its text is set through NXLinkify using
            // the view's own context.
            NXLinkify.setDescription(data.getDescription(), holder.description, holder.description.getContext());
        } else {
            holder.description.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Fixed at one row for this section.
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        PendingImageLayout mainImage;
        TextView title;
        TextView description;

        public ViewHolder(View itemView) {
            super(itemView);
            mainImage = (PendingImageLayout)itemView.findViewById(R.id.view_page_detail_main_image);
            title = (TextView)itemView.findViewById(R.id.view_page_detail_name);
            description = (TextView)itemView.findViewById(R.id.view_page_detail_description);
            // The movement method is set once here, so every bind reuses it and links in the
            // description stay tappable.
            description.setMovementMethod(new SafeLinkMovementMethod());
        }
    }
}
