/*
 * Adds a text view for a person's initials to the pending image layout. It is found in the same
 * findViews pass that runs after inflation.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelnenix.bearing.R;

public class PersonAvatarPendingImageLayout extends PendingImageLayout {

    private TextView defaultInitials;

    public PersonAvatarPendingImageLayout(Context context) {
        super(context);
    }

    public PersonAvatarPendingImageLayout(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public PersonAvatarPendingImageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void findViews() {
        // The parent's lookup runs first, so the image and progress bar are still set.
        super.findViews();
        defaultInitials = (TextView) findViewById(R.id.default_person_initials);
    }

    public TextView getInitialsTextView() {
        return defaultInitials;
    }
}
