// Stand-in for the maker's com.cvent.oss.android.uicomponents.MultiRingedSpinner (never fetched; written from its
// callers, which only show and hide it): a plain indeterminate progress spinner.
package com.cvent.oss.android.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MultiRingedSpinner extends ProgressBar {
    public MultiRingedSpinner(Context context) {
        this(context, null);
    }

    public MultiRingedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
