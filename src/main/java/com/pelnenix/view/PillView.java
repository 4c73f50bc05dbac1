/*
 * A linear layout pill with a text label and an optional icon, configured entirely from a
 * PillState. PillState is a chained builder of resource ids in which zero means unset.
 * setPillState hides the whole pill when no text id is set, hides only the icon when no icon id is
 * set, and tints the icon only when a tint color is given. Its static factory maps a session
 * capacity status to a ready-made state. The children are found in onFinishInflate, so
 * setPillState must follow inflation.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.view.util.DrawableTintingUtil;

public class PillView extends LinearLayout {
    private TextView pillText;
    private ImageView pillIcon;
    private PillState pillState;

    public PillView(Context context) {
        super(context);
    }

    public PillView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PillView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pillIcon = (ImageView) findViewById(R.id.pill_icon);
        pillText = (TextView) findViewById(R.id.pill_text);
    }

    public void setPillState(PillState pillState) {
        this.pillState = pillState;
        // A zero text id is the signal to hide the pill; the background, color and icon ids are
        // then not read.
        if (pillState.pillTextId != 0) {
            setVisibility(VISIBLE);
            setBackgroundResource(pillState.pillBackgroundId);
            pillText.setText(pillState.pillTextId);
            pillText.setTextColor(ContextCompat.getColor(getContext(), pillState.pillTextColorId));
            if (pillState.pillIconId != 0) {
                pillIcon.setImageResource(pillState.pillIconId);
                pillIcon.setVisibility(VISIBLE);
                // Clears any earlier filter, so a reused pill whose new state has no tint does not
                // keep the old one.
                pillIcon.clearColorFilter();
                if (pillState.pillIconTint != 0) {
                    // With a target color, the icon gets a color matrix that DrawableTintingUtil
                    // builds from the target and tint colors. Without one, it gets a plain color
                    // filter of the tint.
                    if (pillState.pillIconTintTarget != 0) {
                        pillIcon.setColorFilter(new ColorMatrixColorFilter(DrawableTintingUtil.generateColorMatrix(
                                getContext().getResources().getColor(pillState.pillIconTintTarget),
                                getContext().getResources().getColor(pillState.pillIconTint)
                        )));
                    } else {
                        pillIcon.setColorFilter(getContext().getResources().getColor(pillState.pillIconTint));
                    }
                }
            } else {
                pillIcon.setVisibility(GONE);
            }
        } else {
            setVisibility(GONE);
        }
    }

    public PillState getPillState() {
        return pillState;
    }

    public static class PillState {
        private int pillTextId = 0;
        /**
         * The background and text color have defaults, so setting only textId is enough for a
         * visible pill.
         */
        private int pillBackgroundId = R.drawable.bkg_appointment_status_pill;
        private int pillTextColorId = R.color.cc_medium_dark_grey;
        private int pillIconId = 0;
        private int pillIconTint = 0;
        private int pillIconTintTarget = 0;

        public PillState textId(int pillTextId) {
            this.pillTextId = pillTextId;
            return this;
        }

        public PillState iconId(int pillIconId) {
            this.pillIconId = pillIconId;
            return this;
        }

        public PillState iconTint(int pillIconTint) {
            this.pillIconTint = pillIconTint;
            return this;
        }

        public PillState iconTintTarget(int pillIconTintTarget) {
            this.pillIconTintTarget = pillIconTintTarget;
            return this;
        }

        public PillState backgroundId(int pillBackgroundId) {
            this.pillBackgroundId = pillBackgroundId;
            return this;
        }

        public PillState textColorId(int pillTextColorId) {
            this.pillTextColorId = pillTextColorId;
            return this;
        }

        /**
         * Only the four listed statuses set a text id. Any other value returns the default state
         * with text id 0, which setPillState hides. Only CAPACITY_FULL changes the text color and
         * adds a tinted alert icon.
         */
        public static PillState newInstanceWithSessionCapacity(int localStatus) {
            PillState result = new PillState();
            switch (localStatus) {
                case Session.CAPACITY_REGISTERED:
                    result.textId(R.string.session_capacity_spot_reserved);
                    break;
                case Session.CAPACITY_PENDING:
                    result.textId(R.string.session_capacity_reservation_pending);
                    break;
                case Session.CAPACITY_AVAILABLE:
                    result.textId(R.string.session_capacity_add_to_reserve);
                    break;
                case Session.CAPACITY_FULL:
                    result
                            .textId(R.string.session_capacity_full)
                            .textColorId(R.color.pill_alert_text_color)
                            .iconId(R.drawable.icon_alert)
                            .iconTint(R.color.pill_alert_text_color)
                            .iconTintTarget(R.color.session_capacity_full_icon_tint_target);
                    break;
            }
            return result;
        }
    }
}
