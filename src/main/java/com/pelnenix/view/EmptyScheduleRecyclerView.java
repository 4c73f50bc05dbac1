/*
 * Specialises the empty-state list for schedule screens: besides showing the shared empty view, it
 * chooses the empty view's image and message from a mode number. It finds the image and text
 * inside the empty view when it attaches. A null adapter hides the empty view instead of showing
 * it.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;

public class EmptyScheduleRecyclerView extends EmptyRecyclerView {

    ImageView emptyImageView;
    TextView emptyTextView;
    private int emptyViewMode = 0;

    public EmptyScheduleRecyclerView(Context context) {
        super(context);
    }

    public EmptyScheduleRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyScheduleRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setupOtherEmptyStateView(View emptyView) {
        super.setupOtherEmptyStateView(emptyView);
        // The instanceof checks also reject a null lookup, so a layout lacking either view leaves
        // its field null and no mode content is applied.
        if (emptyView.findViewById(R.id.empty_text) instanceof TextView) {
            emptyTextView = (TextView) emptyView.findViewById(R.id.empty_text);
        }
        if (emptyView.findViewById(R.id.empty_image) instanceof ImageView) {
            emptyImageView = (ImageView) emptyView.findViewById(R.id.empty_image);
        }

    }

    /**
     * Does not re-run the check itself, so the new mode appears at the next attach or adapter
     * change.
     */
    public void setEmptyViewMode(int emptyViewMode) {
        this.emptyViewMode = emptyViewMode;
    }

    @Override
    protected void checkIfEmpty() {
        // Returning early also skips the parent's broadcast, so no visibility event is sent while
        // no adapter is set.
        if (getAdapter() == null && emptyView != null) {
            emptyView.setVisibility(GONE);
            return;
        }
        super.checkIfEmpty();
        if (emptyView != null && emptyView.getVisibility() == VISIBLE && emptyImageView != null && emptyTextView != null) {
            // Modes 0 to 4 each select an icon and text; any other value leaves whatever was shown
            // before. Example: mode 2 shows the search icon with the empty search results text.
            switch (emptyViewMode) {
                case 0: // schedule
                    emptyImageView.setImageResource(R.drawable.icon_schedule_empty);
                    emptyTextView.setText(R.string.schedule_schedule_empty_set);
                    break;
                case 1: // filter
                    emptyImageView.setImageResource(R.drawable.icon_filter_empty);
                    emptyTextView.setText(R.string.schedule_schedule_filter_no_sessions);
                    break;
                case 2: // search
                    emptyImageView.setImageResource(R.drawable.icon_search_empty);
                    emptyTextView.setText(R.string.schedule_search_results_empty_set);
                    break;
                case 3: // my schedule
                    emptyImageView.setImageResource(R.drawable.icon_myschedule_empty);
                    emptyTextView.setText(R.string.schedule_my_schedule_empty_set);
                    break;
                case 4: // my schedule, add to schedule disabled
                    emptyImageView.setImageResource(R.drawable.icon_myschedule_empty);
                    emptyTextView.setText(R.string.no_schedule_item_in_my_schedule_add_to_schedule_disabled);
                    break;
            }
        }
    }
}
