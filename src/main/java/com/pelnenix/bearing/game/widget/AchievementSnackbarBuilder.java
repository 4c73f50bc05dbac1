/*
 * Builds and shows a Snackbar announcing an awarded achievement. The constructor stores the
 * achievement; show makes the Snackbar from getSnackbarText, adds a dismiss action, restyles its
 * view and sets its duration from the achievement. getSnackbarText can also be called alone to get
 * the styled message.
 */
package com.pelnenix.bearing.game.widget;

import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.model.Achievement;

public class AchievementSnackbarBuilder {

    private Achievement achievement;
    private Snackbar snackbar;

    public AchievementSnackbarBuilder(Achievement achievement) {
        this.achievement = achievement;
    }

    public Snackbar show(View parentView) {
        // LENGTH_LONG is only the starting duration; setDuration below replaces it.
        snackbar = Snackbar.make(parentView, getSnackbarText(parentView), Snackbar.LENGTH_LONG);
        snackbar.setAction(ApplicationDelegate.getContext().getString(R.string.universal_dismiss), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field, which holds the Snackbar from the most recent show call.
                if (snackbar != null) {
                    snackbar.dismiss();
                }
            }
        });

        View snackbarView = snackbar.getView();
        TextView snackbarText = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        // Three lines leave room for the title and tip after the points.
        snackbarText.setMaxLines(3);
        snackbarView.setBackgroundColor(parentView.getResources().getColor(R.color.list_section_header_base));

        final int displayTime = (int) achievement.getDisplayTime();
        snackbar.setActionTextColor(parentView.getResources().getColor(R.color.list_section_header_text));
        // A positive custom Snackbar duration is read as milliseconds; the cast drops any part of
        // the value beyond the int range.
        snackbar.setDuration(displayTime);
        snackbar.show();

        return snackbar;
    }

    /**
     * Builds text of the form "50 points   Title Tip": the points part is colored and bold, the
     * title and tip part is colored only.
     */
    public SpannableStringBuilder getSnackbarText(View parentView) {
        SpannableStringBuilder snackbarText = new SpannableStringBuilder();
        int start = 0;
        snackbarText.append(achievement.getDisplayPoints());
        snackbarText.append(" ");
        snackbarText.append(ApplicationDelegate.getContext().getString(R.string.points));
        // Spans are exclusive at both ends, so text appended later does not pick up the bold
        // style.
        snackbarText.setSpan(new ForegroundColorSpan(parentView.getResources().getColor(R.color.list_section_header_text)), start, snackbarText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        snackbarText.setSpan(new StyleSpan(Typeface.BOLD), start, snackbarText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The colored second span starts at the three-space gap after the points.
        start = snackbarText.length();
        snackbarText.append("   ");
        snackbarText.append(achievement.getTitle());
        snackbarText.append(" ");
        snackbarText.append(achievement.getTip());
        snackbarText.setSpan(new ForegroundColorSpan(parentView.getResources().getColor(R.color.list_section_header_text)), start, snackbarText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return snackbarText;
    }
}
