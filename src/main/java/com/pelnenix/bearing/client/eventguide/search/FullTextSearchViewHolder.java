/*
 * Finds the title, subtitle and image views of a search result row once, in the constructor, and
 * keeps them for reuse.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;

/**
 * The views of a full text search result row (list_item_search_entry).
 */
public class FullTextSearchViewHolder {
    public final TextView title;
    public final TextView subtitle;
    public final ImageView image;

    /**
     * The row's layout must contain these three ids; findViewById returns null for a missing one.
     */
    public FullTextSearchViewHolder(View view) {
        title = (TextView) view.findViewById(R.id.list_item_title);
        subtitle = (TextView) view.findViewById(R.id.list_item_subtitle);
        image = (ImageView) view.findViewById(R.id.list_item_async_image);
    }
}
