/*
 * Shows a list of tags as rows, one for each entry, in a RecyclerViewDataBindAdapter. Only the
 * first row shows a header. Its title is a localized string resource looked up by name, or the
 * bundled string when the lookup gives 0. Tapping a tag's name fills urlFormat with the tag's oid
 * and starts the activity that IntentBuilder builds from that url.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.LocalizationResIdHelper;

import java.util.List;

/**
 * The tags of a detail page's entity, under a title; tapping a tag opens the list of its entities (the url format
 * with the tag's oid).
 */
public class TagDataBinder extends RecyclerViewDataBinder<TagDataBinder.ViewHolder> {

    private final List<Tag> tags;
    /**
     * Passed to String.format with the tag's oid as the only argument, so it may hold at most one
     * placeholder that needs an argument, or formatting throws when a tag is tapped.
     */
    private final String urlFormat;
    private final String tableName;
    private final LocalizationResIdHelper resIdHelper;

    public TagDataBinder(RecyclerViewDataBindAdapter adapter, List<Tag> tags, String urlFormat, String tableName,
                         LocalizationResIdHelper resIdHelper) {
        super(adapter);
        this.tags = tags;
        this.urlFormat = urlFormat;
        this.tableName = tableName;
        this.resIdHelper = resIdHelper;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_tag_row, parent, false));
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        final Tag tag = tags.get(position);
        final Context context = holder.itemView.getContext();
        // Visibility is set on every bind, not only at position 0, because holders are recycled: a
        // holder first bound as row 0 must hide its header when it is reused for a later row.
        holder.header.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        if (position == 0) {
            // The code treats a result of 0 as no localized resource for that name and then falls
            // back to the bundled detail_tags_title string.
            int titleId = resIdHelper.getStringResId(context.getResources(), "detail_tags_title");
            holder.header.setText(titleId != 0 ? titleId : R.string.detail_tags_title);
        }
        holder.name.setText(tag.getName());
        // The listener is on the name view only, not the whole row, so a tap on the header of row
        // 0 does nothing.
        holder.name.setOnClickListener(v -> {
            String url = String.format(urlFormat, tag.getOid());
            v.getContext().startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(v.getContext(), url));
        });
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView header;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            header = (TextView) itemView.findViewById(R.id.view_detail_tag_header);
            name = (TextView) itemView.findViewById(R.id.view_detail_tag_name);
        }
    }
}
