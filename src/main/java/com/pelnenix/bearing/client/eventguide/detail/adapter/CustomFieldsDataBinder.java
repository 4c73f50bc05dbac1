/*
 * Renders a list of custom detail fields, one row per DetailCustomFieldModel, into header,
 * sub-header and body text views. The field's string type decides whether its title is shown as a
 * large header or a smaller sub-header.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.DetailCustomFieldModel;

import java.util.List;

public class CustomFieldsDataBinder extends RecyclerViewDataBinder<CustomFieldsDataBinder.ViewHolder>{

    private List<DetailCustomFieldModel> data;

    public CustomFieldsDataBinder(RecyclerViewDataBindAdapter adapter, List<DetailCustomFieldModel> data) {
        super(adapter);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_intro_field, parent, false));
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // Types introductory and additional put the title in the header, while address, bio,
        // contact and web use the sub-header. Any other type leaves both views' visibility as it
        // was before. A null type would throw NullPointerException, since Java switches on String
        // cannot take null.
        switch (data.get(position).getStringType()) {
            case "introductory":
            case "additional":
                holder.header.setText(data.get(position).getTitle());
                holder.subHeader.setVisibility(View.GONE);
                holder.header.setVisibility(View.VISIBLE);
                break;
            case "address":
            case "bio":
            case "contact":
            case "web":
                holder.subHeader.setText(data.get(position).getTitle());
                holder.subHeader.setVisibility(View.VISIBLE);
                holder.header.setVisibility(View.GONE);
                break;
        }
        // The body text is set for every type, including those not matched above.
        holder.text.setText(data.get(position).getText());
    }

    @Override
    public int getItemCount() {
        // One row per field, so the list must be non-null.
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView header;
        TextView subHeader;
        TextView text;

        public ViewHolder(View itemView) {
            super(itemView);
            header = (TextView) itemView.findViewById(R.id.view_detail_custom_field_header);
            subHeader = (TextView) itemView.findViewById(R.id.view_detail_custom_field_subheader);
            text = (TextView) itemView.findViewById(R.id.view_detail_custom_field_text);
        }
    }

}
