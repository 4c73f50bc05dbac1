/*
 * Binds one LocationDetailMainSection into a single list row that shows the location name, an
 * embedded Google map and, when enabled, a note/bookmark button bar. newViewHolder inflates the
 * row and starts the MapView, which delivers its GoogleMap to the holder asynchronously through
 * onMapReady. bindViewHolder stores the coordinates and URL on the holder, then configures the map
 * at once if it has already arrived; otherwise onMapReady configures it later. setupMap unboxes
 * the stored coordinates, so setupMapData must have run before the map is configured. Button taps
 * are forwarded to the section's callback, with index 0 for note and 1 for bookmark.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.map.GoogleMapInitializer;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.LocationDetailMainSection;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.view.StyledCustomToggleButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationDetailMainSectionDataBinder extends RecyclerViewDataBinder<LocationDetailMainSectionDataBinder.ViewHolder> {

    /**
     * May be null, in which case bindViewHolder returns early and leaves the inflated views as
     * they are.
     */
    private final LocationDetailMainSection data;

    public LocationDetailMainSectionDataBinder(RecyclerViewDataBindAdapter hostAdapter, LocationDetailMainSection data) {
        super(hostAdapter);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.view_location_detail_main_section, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // The map is started once per holder when it is created, not on every bind, so only one
        // asynchronous map request is issued per row view.
        viewHolder.initializeMapView();
        return viewHolder;
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // With no data nothing is bound, and the map keeps whatever state the holder already had.
        if (data == null) {
            return;
        }
        // location name
        setupTextView(holder.name, data.getName());

        // Handle Map View
        holder.setupMapData(data.getLatitude(), data.getLongitude(), data.getUrl());
        // The map is non-null only after onMapReady, for example when a holder is bound again; on
        // a first bind this is usually skipped and onMapReady does the setup.
        if (holder.googleMap != null) {
            holder.setupMap();
        }

        // A new OpenedEvent is created on every bind, and its flag toggles the button area and the
        // divider together.
        if (new OpenedEvent().isMyStuffEnabled()) {
            holder.buttonArea.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);

            // Button Bar
            setupNoteButton(holder.noteButton);
            // Listeners are replaced on each bind, so a recycled holder never keeps the handlers
            // from a previous bind.
            setupBookmarkButton(holder.bookmarkButton);
        } else {
            holder.buttonArea.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles visibility and sets up data for a TextView
     *
     * @param textView The TextView to setup
     * @param text The text to display, null or empty will hide the TextView
     */
    private void setupTextView(TextView textView, String text) {
        // TextUtils.isEmpty treats null and "" alike, so both hide the view.
        if (!TextUtils.isEmpty(text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void setupNoteButton(StyledCustomToggleButton noteButton) {
        noteButton.setCheckedState(data.hasNote());
        noteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is read at click time rather than at bind time, so a callback
                // attached to the data after binding is still used; a null callback makes the tap
                // do nothing.
                final BasicDetailMainCallback callback = data.getDetailMainCallback();
                if (callback != null) {
                    callback.bottomButtonClicked(0);
                }
            }
        });
    }

    private void setupBookmarkButton(StyledCustomToggleButton bookmarkButton) {
        bookmarkButton.setCheckedState(data.isBookmarked());
        // The label is picked from the button's selected state as it stands after setCheckedState,
        // choosing between the bookmarked and bookmark strings.
        bookmarkButton.setText(bookmarkButton.getContext().getString(bookmarkButton.isSelected() ? R.string.detail_page_action_bar_bookmarked : R.string.detail_page_action_bar_bookmark));
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BasicDetailMainCallback callback = data.getDetailMainCallback();
                if (callback != null) {
                    callback.bottomButtonClicked(1);
                }
            }
        });
    }

    /**
     * We always want only 1 view to show up for this data binder, so number of items is fixed at 1.
     *
     * @return Returns 1
     */
    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * The holder is also the OnMapReadyCallback for its own MapView, so the map it receives always
     * belongs to this row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {

        final TextView name;
        final MapView mapView;
        /**
         * Boxed values that stay null until setupMapData runs; setupMap unboxes them when it
         * builds LatLng.
         */
        Double latitude, longitude;
        String url;     // NXUrl used for launching the map page
        final StyledCustomToggleButton noteButton;
        final StyledCustomToggleButton bookmarkButton;
        public final View buttonArea;
        /**
         * Null until onMapReady supplies the map; bindViewHolder checks it to decide whether setup
         * can run now.
         */
        GoogleMap googleMap;
        public final View divider;

        public ViewHolder(View itemView) {
            super(itemView);
            this.name = (TextView)itemView.findViewById(R.id.view_location_detail_name);
            this.mapView = (MapView)itemView.findViewById(R.id.map);
            this.noteButton = (StyledCustomToggleButton)itemView.findViewById(R.id.view_basic_detail_buttonbar_note);
            this.bookmarkButton = (StyledCustomToggleButton)itemView.findViewById(R.id.view_basic_detail_buttonbar_bookmark);
            this.buttonArea = itemView.findViewById(R.id.view_person_detail_main_buttonbar);
            this.divider = itemView.findViewById(R.id.view_location_detail_divider);
        }

        public void setupMapData(Double latitude, Double longitude, String url) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.url = url;
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            // The Maps SDK is initialized before the camera and marker factories below are used.
            MapsInitializer.initialize(this.itemView.getContext());
            this.googleMap = googleMap;
            setupMap();
        }

        public void setupMap() {
            if (googleMap == null) {
                return;
            }

            // Centres the camera on the stored point at zoom level 12, with a marker added at the
            // same point below.
            final CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), 12);

            GoogleMapInitializer mapInitializer = new GoogleMapInitializer(false);
            mapInitializer.init(googleMap);
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // Tapping anywhere on the map builds an intent from the stored URL and starts it from
            // the MapView's context.
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    IntentBuilder intentBuilder = new IntentBuilder();
                    Context context = mapView.getContext();
                    context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, url));
                }
            });
        }

        public void initializeMapView() {
            if(null != mapView) {
                // A MapView only renders if lifecycle calls are forwarded to it, so it is created
                // with no saved state and resumed at once before requesting the map.
                mapView.onCreate(null);
                mapView.onResume();
                mapView.getMapAsync(this);
                final ViewGroup.LayoutParams params = mapView.getLayoutParams();
                // Height is 30% of the screen height, truncated to int; for example, a
                // 1920-pixel-tall display gives 576 pixels.
                params.height = (int)(this.itemView.getContext().getResources().getDisplayMetrics().heightPixels * 0.3);
                mapView.setLayoutParams(params);
            }
        }
    }
}
