package com.pelnenix.bearing.client.maps.view.popup;

import android.view.View;

import com.pelnenix.bearing.client.maps.view.overlay.ILocationItem;

/**
 * The popup of a map marker: it shows the item of the marker's location.
 */
public interface IMapPopup {
    void setItem(ILocationItem item);

    /** @return the popup's view, filled for the item, to be shown over the target view */
    View show(View targetView);

    void dismiss();
}
