// Stand-in for loopeer's itemtouchhelperextension Extension: a ViewHolder whose swipe reveals an action this wide.
package com.loopeer.itemtouchhelperextension;

public interface Extension {
    float getActionWidth();
}
