// Stand-in for the maker's com.cvent.oss.android.uicomponents.MultiRingedSpinner (never fetched; written from its
// callers, which show and hide it and ask since when it spins): a plain indeterminate progress spinner.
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

    private long animationStartTime = System.currentTimeMillis();

    @Override
    public void setVisibility(int visibility) {
        if (visibility == VISIBLE && getVisibility() != VISIBLE) {
            animationStartTime = System.currentTimeMillis();
        }
        super.setVisibility(visibility);
    }

    /** When the spinner was last shown (ms since the epoch). */
    public long getAnimationStartTime() {
        return animationStartTime;
    }
}
