/*
 * Sits between a MapMarkerDataSource and a weakly held delegate that draws the map. Taps on the
 * three footer buttons become filter loads on the data source. Results from the data source are
 * passed on to the delegate. The selected button's view id is stored in _selected, with 0 meaning
 * none, and is parcelled with the map and data source. initViews must run before any show* or
 * selectDefaultButton call, because those use the button fields directly.
 */
package com.pelnenix.bearing.client.maps.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.model.Map;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class MapMarkerManager implements Parcelable, CCMapConstants, MapMarkerDataSource.MapMarkerDataSourceDelegate {
    private static final String TAG = MapMarkerManager.class.getSimpleName();

    /**
     * A weak reference, so the delegate may be collected; getDelegate then returns null.
     */
    WeakReference<MapMarkerManagerDelegate> _delegate;
    MapMarkerDataSource                     _dataSource;
    Map                                     _map;

    //  buttons
    View _allLocations, _bookmarks, _reminders;
    /**
     * View id of the selected footer button, or 0 when none is selected.
     */
    int _selected;
    final Set<View> _buttons;

    LocationWrapperFactory.BaseLocation currentCalloutLocation;

    public MapMarkerManager(Map map, MapMarkerManagerDelegate mapMarkerManagerDelegate) {
        super();
        _map = map;
        _buttons = new HashSet<View>();
        setDelegate(mapMarkerManagerDelegate);
        // Loading is not forced on initialization
    }

    /**
     * The delegate link to the data source is not parcelled, so it is set again here. If no data
     * source was written, getDataSource builds a new one from _map. Buttons stay empty until
     * initViews, and the outer delegate stays null until setDelegate.
     */
    public MapMarkerManager(Parcel in) {
        readFromParcel(in);
        getDataSource().setDelegate(this);
        _buttons = new HashSet<View>();
    }

    /**
     * Created lazily from _map on first use, with this manager registered as its delegate.
     */
    public MapMarkerDataSource getDataSource() {
        if (_dataSource == null) {
            _dataSource = new MapMarkerDataSource(_map);
            _dataSource.setDelegate(this);
        }

        return _dataSource;
    }

    /**
     * set the MapMarkerManagerDelegate.
     */
    public void setDelegate(MapMarkerManagerDelegate delegate) {
        _delegate = new WeakReference<MapMarkerManagerDelegate>(delegate);
    }

    public MapMarkerManagerDelegate getDelegate() {
        return (_delegate != null) ? _delegate.get() : null;
    }

    /**
     * Results are dropped without notice if the delegate is gone.
     */
    public void onReceiveResults(LocationWrapperFactory.BaseLocation... locations) {
        if (getDelegate() != null) {
            getDelegate().showMarkersAtLocations(locations);
        }
    }

    public void onNoMoreResults(boolean hasMoreLocations) {
        if (getDelegate() != null) {
            getDelegate().onNoMoreResults(hasMoreLocations);
        }
    }

    /**
     * This function is called when there are no results for current search
     */
    public void onNoResults() {
        if (getDelegate() != null) {
            getDelegate().onNoResultsForSearch();
        }
    }

    public void setCurrentCalloutLocation(LocationWrapperFactory.BaseLocation currentCalloutLocation) {
        this.currentCalloutLocation = currentCalloutLocation;
    }

    public LocationWrapperFactory.BaseLocation getCurrentCalloutLocation() {
        return this.currentCalloutLocation;
    }

    //  ===================
    //  = Parcelable =
    //  ===================

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match readFromParcel. A data source that was never created is
        // written as null and is rebuilt lazily after reading.
        dest.writeParcelable(_map, flags);
        dest.writeParcelable(_dataSource, flags);
        dest.writeInt(_selected);
    }

    void readFromParcel(Parcel in) {
        _map = in.readParcelable(Map.class.getClassLoader());
        _dataSource = in.readParcelable(MapMarkerDataSource.class.getClassLoader());
        _selected = in.readInt();
    }

    public static final Parcelable.Creator<MapMarkerManager> CREATOR = new Parcelable.Creator<MapMarkerManager>() {
        public MapMarkerManager createFromParcel(Parcel in) {
            return new MapMarkerManager(in);
        }

        public MapMarkerManager[] newArray(int size) {
            return new MapMarkerManager[size];
        }
    };

    //  ===========================
    //  = View initialization =
    //  ===========================

    public void initViews(View baseView) {
        if (baseView == null) {
            return;
        }

        // Cleared so that calling initViews again does not keep views from an earlier layout.
        _buttons.clear();
        _allLocations = baseView.findViewById(R.id.cc_event_map_footer_location);
        _bookmarks = baseView.findViewById(R.id.cc_event_map_footer_bookmark);
        _reminders = baseView.findViewById(R.id.cc_event_map_footer_reminder);
        _buttons.add(_allLocations);
        _buttons.add(_bookmarks);
        _buttons.add(_reminders);
        for (View button : _buttons) {
            // Restores the highlight of a selection kept across re-creation, for example after
            // reading from a parcel.
            if (button.getId() == _selected) {
                button.setSelected(true);
            }
        }
        initButtonClickAction(baseView);
    }

    /**
     * Update the state of the passed button to be either selected or not and update the state of all the other buttons accordingly.
     *
     * @param clickedView
     */
    synchronized protected void updateSelectedState(View clickedView) {
        // Example: bookmarks is selected and reminders is tapped. _selected becomes the reminders
        // id and the markers are cleared. Reminders was not selected, so the search is cleared and
        // the reminder filter loads and selects it. Then bookmarks and all-locations are
        // deselected. Tapping reminders again deselects it, sets 0 and shows persistent markers
        // only.
        _selected = clickedView.getId();
        // Clear markers from the previous load operation
        clearMarkers();
        // If the view is already selected, just unselect it and show persistent markers only.
        if (clickedView.isSelected()) {
            clickedView.setSelected(false);
            _selected = 0;
            showPersistentOnly();
        } else {
            // Clear any active search
            getDelegate().clearSearch(clickedView);
            // Load markers for the clicked view and select it
            showMarkersForView((String) clickedView.getTag());
            // Unselect all other buttons
            for (View button : _buttons) {
                // The comparison is by id, so the button just selected keeps its state.
                if (button.getId() != _selected) {
                    button.setSelected(false);
                }
            }
        }
    }

    /**
     * Attach the click listener to all buttons.
     *
     * @param baseView The base view that contains the views to be interacted with
     */
    protected void initButtonClickAction(View baseView) {
        if (baseView == null) {
            return;
        }
        // One shared listener serves all three buttons; the tapped view tells them apart.
        android.view.View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSelectedState(view);
            }
        };

        for (View button : _buttons) {
            button.setOnClickListener(clickListener);
        }
    }

    /**
     * Only these three tags load anything. With any other tag, the markers are already cleared and
     * _selected holds that view's id, but nothing new is loaded.
     */
    protected void showMarkersForView(String viewTag) {
        if ("allLocations".equals(viewTag)) {
            showAllMarkers();
        } else if ("bookmarks".equals(viewTag)) {
            showBookmarkedMarkers();
        } else if ("reminders".equals(viewTag)) {
            showReminderMarkers();
        }
    }

    public void clearButtonStates() {
        for (View view : _buttons) {
            view.setSelected(false);
        }
        _selected = 0;
    }

    //  ==========================
    //  = Datasource convenience =
    //  ==========================

    public void showPersistentOnly() {
        //  we still always want persistent locations
        getDataSource().applyFilter(MapFilterMode.NONE).load();
    }

    /**
     * Each filtered show selects its own button and stores its id. Deselecting the other buttons
     * is left to the caller, as in updateSelectedState.
     */
    public void showAllMarkers() {
        getDataSource().applyFilter(MapFilterMode.ALL).load();
        _allLocations.setSelected(true);
        _selected = _allLocations.getId();
    }

    /**
     * Markers from the previous load are removed before the data source loads again.
     */
    public void reload() {
        clearMarkers();
        getDataSource().reload();
    }

    public void showBookmarkedMarkers() {
        getDataSource().applyFilter(MapFilterMode.BOOKMARKS).load();
        _bookmarks.setSelected(true);
        _selected = _bookmarks.getId();
    }

    public void showReminderMarkers() {
        getDataSource().applyFilter(MapFilterMode.REMINDERS).load();
        _reminders.setSelected(true);
        _selected = _reminders.getId();
    }

    /**
     * A search drops any button filter, so _selected returns to 0.
     */
    public void searchForMarkers(String searchText) {
        clearMarkers();
        clearButtonStates();
        getDataSource().search(searchText);
    }

    public void searchForMarkers(Object[] searchTerms) {
        // Null or empty terms change nothing, not even the markers or buttons on display.
        if (searchTerms != null && searchTerms.length > 0) {
            clearMarkers();
            clearButtonStates();
            getDataSource().search(searchTerms);
        }
    }

    public void clearMarkers() {
        if (getDelegate() != null) {
            getDelegate().removeAllMarkers();
        }
    }

    /**
     * An existing selection is kept in _selected, but the all-locations button is always marked as
     * selected.
     */
    public void selectDefaultButton() {
        if (_selected == 0) {
            _selected = _allLocations.getId();
        }
        _allLocations.setSelected(true);
    }

    //  ================================
    //  = MapMarkerManagerDelegate =
    //  ================================

    public static interface MapMarkerManagerDelegate {
        /**
         * Called with the tapped button just before a button filter loads.
         */
        public void clearSearch(View view);

        public void showMarkersAtLocations(LocationWrapperFactory.BaseLocation... locations);

        public void removeAllMarkers();

        public void onNoMoreResults(boolean hasMoreLocations);

        public void onNoResultsForSearch();
    }
}
