package com.pelnenix.bearing.client.maps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The view of a map marker's popup (layout view_marker_info_window). Its marker offset lifts it above the marker
 * it points at by that many pixels.
 */
public class MapMarkerView extends LinearLayout {
    public MapMarkerView(Context context) {
        super(context);
    }

    public MapMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMarkerOffset(int markerOffset) {
        setTranslationY(-markerOffset);
    }
}
