/*
 * Lists document assets as tappable rows. Each row shows its caption, with a divider between rows.
 * Tapping a row logs two analytics events and then opens the asset as a PDF through NavigatorUrl.
 * One listener instance serves all rows and finds the asset through the row's view tag.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.analytics.facts.CCNavigationActionFact;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;

import java.util.List;

public class DocsDataBinder extends RecyclerViewDataBinder<DocsDataBinder.ViewHolder>{

    private List<Asset> docsList;
    /**
     * Created lazily by getOnClickListener and reused for every row, so it must not hold per-row
     * state.
     */
    private View.OnClickListener clickListener;

    public DocsDataBinder(RecyclerViewDataBindAdapter adapter, List<Asset> docsList) {
        super(adapter);
        this.docsList = docsList;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_docs, parent, false));
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        final Asset asset = docsList.get(position);

        // Only the last row hides its divider. With 3 documents, positions 0 and 1 show it and
        // position 2, since 3 - 1 == 2, does not.
        holder.divider.setVisibility(docsList.size()-1 == position ? View.GONE : View.VISIBLE);

        // Rows are only filled when the asset has both a path and an oid. Other rows keep whatever
        // title, tag and listener the view already had.
        if(!TextUtils.isEmpty(asset.getAssetPath()) && !TextUtils.isEmpty(asset.getOid())){
            holder.title.setText(asset.getCaption());
            // The tag carries the asset to the shared listener, which reads it back with getTag.
            holder.itemView.setTag(asset);
            holder.itemView.setOnClickListener(getOnClickListener());
        }
    }

    private View.OnClickListener getOnClickListener(){
        if(clickListener == null){
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final Asset asset = (Asset) view.getTag();
                    if(asset != null){
                        // Attachment-view metrics and a navigation fact, with type pdf, context
                        // detail and the owning record, are recorded before the asset is opened.
                        AnalyticsEngine.logDetailPageAttachmentViewedMetrics(asset.getEntityTableName(), asset.getOid(), asset);
                        CCAnalyticsExtentions.trackFact(() -> new CCNavigationActionFact(
                                "pdf",
                                asset.getOid(),
                                "detail",
                                asset.getEntityTableName(),
                                asset.getEntityRecordOid()));
                        new NavigatorUrl().openPdfAsset(asset, view.getContext());
                    }
                }
            };
        }

        return clickListener;
    }

    @Override
    public int getItemCount() {
        // One row per asset, so the list must be non-null.
        return docsList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder{

        TextView title;
        ImageView icon;
        View divider;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.view_session_detail_docs_row_title);
            icon = (ImageView) itemView.findViewById(R.id.view_session_detail_docs_row_icon);
            divider = itemView.findViewById(R.id.view_session_detail_docs_divider);
        }
    }

}
