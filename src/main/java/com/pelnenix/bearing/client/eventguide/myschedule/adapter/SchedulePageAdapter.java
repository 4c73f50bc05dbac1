/*
 * Shows one pager page per date in an EventDatesModel. Each page is a new instance of the given
 * fragment class, and its "selectedDate" argument holds the date as yyyy-MM-dd. The adapter
 * registers as the model's delegate and calls notifyDataSetChanged when a load finishes. Because
 * getItemPosition always returns POSITION_NONE, every refresh destroys and rebuilds all pages.
 * saveState returns null and restoreState ignores its input, so pages are always rebuilt from the
 * model. Page titles use a shared date pattern in the zone passed to setTimeZone.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.model.list.EventDatesModel;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SchedulePageAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, IModelDelegate
{
    private static final String              TAG = "SchedulePageAdapter";
    /**
     * Locale.US keeps the argument string in ASCII digits whatever the device locale is.
     */
    private final SimpleDateFormat selectedDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final Context      _context;
    private final ViewPager    _viewPager;
    private EventDatesModel  _model;
    private Class<? extends Fragment> _clazz;
    private TimeZone timeZone;

    /**
     * Pages are managed by the host fragment's child fragment manager, so they are nested inside
     * it. getActivity returns null if the fragment is not attached, so create the adapter only
     * after attach.
     */
    public SchedulePageAdapter(final Fragment fragment, final ViewPager viewPager, final Class<? extends Fragment> clazz, final EventDatesModel model, final int heightOffset)
    {
        super(fragment.getChildFragmentManager());

        _context = fragment.getActivity();
        _viewPager = viewPager;
        _clazz = clazz;
        setModel(model);
    }

    /**
     * The stored zone affects only page titles. The selectedDate format takes the selected event's
     * zone instead of this argument.
     */
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        selectedDateFormat.setTimeZone(Event.getSelectedEventTimeZone());
    }

    @Override
    public void onPageSelected(final int position)
    {

    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
    {

    }

    @Override
    public void onPageScrollStateChanged(final int state)
    {
        // Keep the parent from intercepting touches while the pager is being dragged.
        if (ViewPager.SCROLL_STATE_DRAGGING == state) {
            // The cast assumes the pager's parent is a ViewGroup.
            final ViewGroup parent = ((ViewGroup)_viewPager.getParent());

            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public void restoreState(final Parcelable state, final ClassLoader loader)
    {

    }

    @Override
    public Parcelable saveState()
    {
        // Returning null saves nothing, and together with the empty restoreState this means pages
        // always come back fresh from the model.
        return null;
    }

    @Override
    public void modelDidStartLoad(final IModel model)
    {

    }

    @Override
    public void modelDidCancelLoad(final IModel model)
    {

    }

    @Override
    public void modelDidFinishLoad(final IModel model)
    {
        // Because getItemPosition returns POSITION_NONE, this call recreates every page from the
        // newly loaded dates.
        notifyDataSetChanged();
    }

    public void setModel(final EventDatesModel model)
    {
        // Unregisters from the previous model so its loads no longer refresh this pager. Passing
        // null leaves no model, and getCount then returns 0.
        if (_model != null && _model != model)
            _model.removeDelegate(this);

        _model = model;

        if (_model != null)
            _model.addDelegate(this);
    }

    private Bundle getArguments(final Date date)
    {
        final Bundle arguments = new Bundle();

        // The date is formatted in the selected event's zone. A moment just before midnight in UTC
        // can therefore become the next calendar day for a zone ahead of UTC.
        arguments.putString("selectedDate", selectedDateFormat.format(date));

        return arguments;
    }

    @Override
    public void startUpdate(final ViewGroup container)
    {
        super.startUpdate(container);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position)
    {
        return super.instantiateItem(container, position);
    }

    @Override
    public Fragment getItem(final int position)
    {
        // Every model item must be a Date, or this cast throws.
        final Date            item = (Date)_model.getItem(position);

        // Fragment.instantiate creates the class by reflection, so _clazz needs a public
        // no-argument constructor.
        return Fragment.instantiate(_context, _clazz.getName(), getArguments(item));
    }

    @Override
    public void finishUpdate(final ViewGroup container)
    {
        super.finishUpdate(container);
    }



    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object)
    {
        super.destroyItem(container, position, object);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object)
    {
        // The result of this first call is thrown away; only the second call's result is returned.
        super.isViewFromObject(view, object);
        return super.isViewFromObject(view, object);
    }

    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object)
    {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public int getCount()
    {
        return _model == null ? 0 : _model.getCount();
    }

    @Override
    public int getItemPosition(final Object object)
    {
        super.getItemPosition(object);
        // POSITION_NONE tells the pager that no existing page keeps its place, which forces all
        // pages to be rebuilt.
        return POSITION_NONE;
    }



    public CharSequence getPageTitle (int position) {
        // This format object is a shared static, and its zone is changed on every call, so it
        // formats with the zone last given to setTimeZone.
        final SimpleDateFormat format = DateUtility.PATTERN_EVENT_DATES_HEADER;
        format.setTimeZone(timeZone);

        return format.format(_model.getItem(position));
    }

}
