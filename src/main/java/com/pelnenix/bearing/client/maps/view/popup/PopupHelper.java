/*
 * Shows, dismisses and follows one map marker summary popup for the map identified by the oid
 * given at construction. getPopup creates a SummaryPopup when none is cached, and show loads the
 * clicked location into it and returns its view. navigateToDetail opens the URL that the popup
 * stored as that view's tag. dismiss fades the popup out and drops it, so the next show builds a
 * new popup and view.
 */
package com.pelnenix.bearing.client.maps.view.popup;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.maps.view.MapMarkerView;
import com.pelnenix.bearing.client.maps.view.overlay.ILocationItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public class PopupHelper {
    IMapPopup _popup;
    final String _mapOid;

    public PopupHelper(String mapOid) {
        _mapOid = mapOid;
    }

    IMapPopup getPopup(Context context) {
        // The instanceof test is also false for null, so a popup is built on first use and again
        // after dismiss.
        if (!(_popup instanceof SummaryPopup)) {
            _popup = new SummaryPopup(context, _mapOid);
        }

        return _popup;
    }

    View showGeoMapPopup(Context context, View anchor, ILocationItem clickedLocation) {
        IMapPopup popup = getPopup(context);
        popup.setItem(clickedLocation);
        View view = popup.show(anchor);
        // The popup's view is cast to MapMarkerView, so the popup layout must inflate to that
        // class.
        MapMarkerView mapMarkerView = (MapMarkerView) view;
        mapMarkerView.setMarkerOffset(0);
        return mapMarkerView;
    }


    public View show(Context context, ILocationItem clickedLocation, View targetViewForPopup) {
        View markerView = showGeoMapPopup(context, targetViewForPopup, clickedLocation);

        if (markerView == null) { return null; }
        // A null tag means the location produced no URL, so the marker's click listener is
        // removed.
        if (markerView.getTag() == null) {
            markerView.setOnClickListener(null);
        }

        return markerView;
    }

    public void dismiss() {
        if (_popup != null) {
            _popup.dismiss();
        }
        // Cleared even when no popup existed, so the next getPopup always starts fresh.
        _popup = null;
    }

    public void navigateToDetail() {
        View view = null;
        if (_popup instanceof SummaryPopup) {
            view = ((SummaryPopup) _popup).getPopupView();
        }

        if (view != null) {
            String nxurl = (String) view.getTag();
            // A null or empty URL tag opens nothing.
            if (!TextUtils.isEmpty(nxurl)) {
                IntentBuilder intentBuilder = new IntentBuilder();
                Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(view.getContext(), nxurl);
                view.getContext().startActivity(intent);
            }
        }

    }
}
