package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnenix.bearing.client.global.model.list.ISectionedModel;

/**
 * Shows a sectioned model: the section headers are rows of the section layout (the header text in its text view),
 * the other rows come from the wrapped {@link ADataSourceAdapter}, which shows the same model. Changes of
 * the wrapped adapter are passed on to the list.
 */
public class SectionedListDataSourceAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ADataSourceAdapter adapter;
    private final int sectionLayout;
    private final int sectionTextViewId;
    private ISectionedModel model;
    private boolean notifyOnModelChange;

    /**
     * @param sectionLayout     the layout of a section header row
     * @param sectionTextViewId the text view of the header text in that layout
     */
    public SectionedListDataSourceAdapter(Context context, ADataSourceAdapter adapter, ISectionedModel model,
                                          int sectionLayout, int sectionTextViewId) {
        this.inflater = LayoutInflater.from(context);
        this.adapter = adapter;
        this.sectionLayout = sectionLayout;
        this.sectionTextViewId = sectionTextViewId;
        this.model = model;
        if (model != null && adapter.getModel() != model) {
            adapter.setModel(model);
        }
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * @param notify whether setting a new model refreshes the list
     */
    public void setNotifyDataSetChanged(boolean notify) {
        notifyOnModelChange = notify;
    }

    public void setSectionedModel(ISectionedModel model) {
        this.model = model;
        adapter.setModel(model);
        if (notifyOnModelChange) {
            notifyDataSetChanged();
        }
    }

    public ISectionedModel getModel() {
        return model;
    }

    protected ADataSourceAdapter getDataSourceAdapter() {
        return adapter;
    }

    /**
     * @return whether the row is a section header
     */
    protected boolean isSection(int position) {
        return model != null && model.getHeaderStringForPosition(position) != null;
    }

    @Override
    public int getCount() {
        return model != null ? model.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        return model != null ? model.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSection(position) && adapter.isEnabled(position);
    }

    /**
     * The headers have the view type after the wrapped adapter's types.
     */
    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? adapter.getViewTypeCount() : adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSection(position)) {
            return getSectionView(position, convertView, parent);
        }
        return adapter.getView(position, convertView, parent);
    }

    /**
     * @return the header row, its text set to the model's header for the position
     */
    protected View getSectionView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(sectionLayout, parent, false);
        TextView textView = (TextView) view.findViewById(sectionTextViewId);
        if (textView != null) {
            textView.setText(model.getHeaderStringForPosition(position));
        }
        return view;
    }
}
