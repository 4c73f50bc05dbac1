package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.myschedule.view.ScheduleItemHeaderLayout;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.model.Event;

import java.util.TimeZone;

/**
 * The sectioned list of the day's schedule: one header per hour. Which rows are headers the schedule
 * adapter tells by their view type; a header that is a {@link ScheduleItemHeaderLayout} learns its hour
 * on the model's day, in the event's time zone, to mark the current time.
 */
public class ScheduleSectionedListDataSourceAdapter extends SectionedListDataSourceAdapter {

    private final TimeZone timeZone;

    public ScheduleSectionedListDataSourceAdapter(Context context, ADataSourceAdapter adapter, ISectionedModel model,
                                                  int sectionLayout, int sectionTextViewId, Event event) {
        super(context, adapter, model, sectionLayout, sectionTextViewId);
        timeZone = event != null ? TimeZone.getTimeZone(event.getTimeZone()) : TimeZone.getDefault();
    }

    /**
     * The schedule adapter gives its header rows the view type after its own ones.
     */
    @Override
    protected boolean isSection(int position) {
        ADataSourceAdapter adapter = getDataSourceAdapter();
        return getModel() != null && adapter.getItemViewType(position) == adapter.getViewTypeCount();
    }

    @Override
    protected View getSectionView(int position, View convertView, ViewGroup parent) {
        View view = super.getSectionView(position, convertView, parent);
        if (view instanceof ScheduleItemHeaderLayout && getModel() instanceof HourlyScheduleItemModel) {
            String date = ((HourlyScheduleItemModel) getModel()).getQuery();
            if (date != null) {
                ((ScheduleItemHeaderLayout) view).initWithTime(getModel().getHeaderStringForPosition(position), date, timeZone);
            }
        }
        return view;
    }
}
