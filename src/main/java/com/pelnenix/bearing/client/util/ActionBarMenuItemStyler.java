package com.pelnenix.bearing.client.util;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Builds text buttons for the action bar (menu item action views) in the colours of the screen.
 */
public class ActionBarMenuItemStyler {

    private static final int HORIZONTAL_PADDING_DP = 12;

    /**
     * @param textColor            the colour of the text (a colour value)
     * @param pressedColorRes      colour resource of the background while pressed
     * @param backgroundColorRes   colour resource of the background otherwise
     * @param listener             called when the button is clicked
     * @return a clickable TextView to set as a menu item's action view
     */
    public static TextView getStyledTextActionView(Activity activity, int textColor, int pressedColorRes,
                                                   int backgroundColorRes, View.OnClickListener listener) {
        TextView textView = new TextView(activity);
        textView.setTextColor(textColor);
        textView.setGravity(Gravity.CENTER);
        textView.setAllCaps(true);

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HORIZONTAL_PADDING_DP,
                activity.getResources().getDisplayMetrics());
        textView.setPadding(padding, 0, padding, 0);

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(activity.getResources().getColor(pressedColorRes)));
        background.addState(new int[]{}, new ColorDrawable(activity.getResources().getColor(backgroundColorRes)));
        textView.setBackground(background);

        textView.setClickable(true);
        textView.setOnClickListener(listener);
        return textView;
    }
}
