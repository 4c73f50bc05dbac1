/*
 * Relays expand and collapse of the search action item to the fragment's onExpandSearchView and
 * onCollapseSearchView; returning true in both lets the action view actually expand or collapse.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

class MultilevelListFragmentClosure3x2 implements MenuItemCompat.OnActionExpandListener {
    final MultilevelListFragmentClosure3 outer;

    MultilevelListFragmentClosure3x2(MultilevelListFragmentClosure3 closure) {
        this.outer = closure;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        outer.fragment.onCollapseSearchView();
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        outer.fragment.onExpandSearchView(menuItem);
        return true;
    }
}
