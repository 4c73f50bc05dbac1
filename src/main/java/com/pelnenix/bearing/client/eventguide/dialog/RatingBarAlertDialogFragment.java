/*
 * Extends AlertDialogFragment so that its dialog opens with a rating bar preset from the "rating"
 * argument. The parent builds the dialog first, and the bar is then looked up in the inherited
 * rootView. The preset is skipped when there are no arguments or no such view, and a missing
 * rating reads as 0.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.pelnenix.bearing.R;
import com.pelnenix.view.StyledRatingBar;

public class RatingBarAlertDialogFragment extends AlertDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (getArguments() != null) {
            StyledRatingBar ratingBarDialog = (StyledRatingBar) this.rootView.findViewById(R.id.view_session_detail_main_ratingbar_dialog);
            if (ratingBarDialog != null) {
                int defaultUserRating = getArguments().getInt("rating");
                ratingBarDialog.setRating(defaultUserRating);
            }
        }

        return dialog;
    }
}
