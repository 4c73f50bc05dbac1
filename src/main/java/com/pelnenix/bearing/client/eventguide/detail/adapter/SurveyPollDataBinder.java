/*
 * Shows a list of surveys as rows in a RecyclerViewDataBindAdapter, one row for each entry of the
 * list it was given. Each row shows the survey's name. Tapping a row builds a SurveyHelper for
 * that survey and the detail page's entity, then launches it with the tapped view's context. The
 * list is kept by reference, so the row count and the row contents follow the list as it stands
 * when the adapter asks.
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
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.pollingsdk.client.SurveyHelper;

import java.util.List;

/**
 * The live polls or surveys of a detail page's entity; tapping one launches it for the entity.
 */
public class SurveyPollDataBinder extends RecyclerViewDataBinder<SurveyPollDataBinder.ViewHolder> {

    /**
     * Indexed directly by position at bind time, so getItemCount and bindViewHolder must both read
     * this same list.
     */
    private final List<Survey> surveys;
    private final SyncObject entity;

    public SurveyPollDataBinder(RecyclerViewDataBindAdapter adapter, List<Survey> surveys, SyncObject entity) {
        super(adapter);
        this.surveys = surveys;
        this.entity = entity;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_link_row, parent, false));
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        final Survey survey = surveys.get(position);
        holder.text.setText(survey.getName());
        // Each bind captures its own survey, so a recycled holder gets a new listener and does not
        // keep the survey it showed before.
        holder.itemView.setOnClickListener(v -> new SurveyHelper(survey, entity, v.getContext()).launchSurvey());
    }

    @Override
    public int getItemCount() {
        return surveys.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.view_detail_link_row_text);
        }
    }
}
