/*
 * Binds one schedule list row from a ScheduleListItemViewModel and handles taps on it. The bound
 * content covers name, location, track colour, times, optional dates and icon, the status pill and
 * the add-to-schedule toggle. A row is either a session (it has an activity oid) or an appointment
 * (it has only a schedule item oid), and that split decides the pill, background, toggle and
 * detail screen. bindItem must run before any tap, because onClick reads the bound view model. The
 * toggle, spinner and pill fields are package-visible so ScheduleItemAnimator can snapshot and
 * restore them.
 */
package com.pelnenix.bearing.client.eventguide.schedule.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.myschedule.AppointmentDetailIntentBuilder;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleListRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleListItemViewModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.RGBColor;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.Circle;
import com.pelnenix.view.PillView;
import com.pelnenix.view.ScheduleToggleButton;
import com.pelnenix.view.StyledTintableImageView;
import com.pelnenix.view.util.ImageSource;
import com.cvent.oss.android.uicomponents.MultiRingedSpinner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ScheduleListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * The most recently bound row, set by bindItem and read by onClick.
     */
    private ScheduleListItemViewModel viewModel;

    private String multidayFormat;
    private View headerContainer;
    private TextView headerTitle;
    TextView endTime;
    TextView name;
    private TextView location;
    TextView track;
    private Circle circle;
    TextView startTime;
    StyledTintableImageView icon;
    TextView endDate;
    private ScheduleListRecyclerAdapter.OnToggleListener scheduleToggleListener;
    PillView scheduleItemPill;
    ScheduleToggleButton scheduleToggle;
    MultiRingedSpinner pendingReservation;
    TextView startDate;


    public ScheduleListItemViewHolder(View itemView, String multidayFormat, ScheduleListRecyclerAdapter.OnToggleListener
        scheduleToggleListener) {
        super(itemView);

        headerContainer = itemView.findViewById(R.id.list_header_container);
        headerTitle = (TextView) itemView.findViewById(R.id.list_header_title);

        name = (TextView) itemView.findViewById(R.id.list_name);
        location = (TextView) itemView.findViewById(R.id.list_location);
        track = (TextView) itemView.findViewById(R.id.list_track);
        circle = (Circle) itemView.findViewById(R.id.list_track_circle);
        startTime = (TextView) itemView.findViewById(R.id.list_start_time);
        startDate = (TextView) itemView.findViewById(R.id.list_start_date);
        endTime = (TextView) itemView.findViewById(R.id.list_end_time);
        endDate = (TextView) itemView.findViewById(R.id.list_end_date);
        icon = (StyledTintableImageView) itemView.findViewById(R.id.list_item_async_image);
        scheduleToggle = (ScheduleToggleButton) itemView.findViewById(R.id.list_add_schedule);
        // Both the toggle and the whole row use this holder as their click listener, and onClick
        // tells them apart by view type.
        scheduleToggle.setOnClickListener(this);
        scheduleItemPill = (PillView) itemView.findViewById(R.id.schedule_item_pill_view);
        pendingReservation = (MultiRingedSpinner) itemView.findViewById(R.id.pending_action_spinner);
        headerContainer.setMinimumHeight(
            itemView.getResources().getDimensionPixelSize(R.dimen.sectioned_list_header_height)
        );

        itemView.setOnClickListener(this);
        this.multidayFormat = multidayFormat;
        this.scheduleToggleListener = scheduleToggleListener;
    }

    /**
     * @param showAccessory (Whether or not the list is currently in editing mode.)
     * @param rowItem The ScheduleListViewModel representation of the item to be bound
     * @param parseFormat SimpleDateFormat used to parse the dates received from the SyncEngine
     * @param timeFormat SimpleDateFormat used to display the times on each row
     */
    public void bindItem(boolean showAccessory, ScheduleListItemViewModel rowItem,
                         SimpleDateFormat parseFormat, SimpleDateFormat timeFormat, boolean
                             sessionCapacityEnabled, User user) {

        viewModel = rowItem;

        name.setText(rowItem.name);
        location.setText(rowItem.location);
        track.setText(rowItem.track);

        String colorString = rowItem.trackColor;
        // An empty track colour gives a transparent circle, so a recycled row does not keep the
        // previous row's colour.
        if (!TextUtils.isEmpty(colorString)) {
            int colorValue = RGBColor.colorFromString(colorString);
            circle.setColor(colorValue);
        } else {
            circle.setColor(Color.TRANSPARENT);
        }

        Calendar startTimeCalendar = DateUtility.parseDate(rowItem.startDateTime, parseFormat);
        startTime.setText(DateUtility.formatDate(startTimeCalendar, timeFormat));
        Calendar endTimeCalendar = DateUtility.parseDate(rowItem.endDateTime, parseFormat);
        endTime.setText(DateUtility.formatDate(endTimeCalendar, timeFormat));

        // Dates appear only when start and end fall on different days. For example, an item from
        // 23:00 to 01:00 the next day shows both dates formatted with multidayFormat, while a
        // same-day item hides them.
        if (!DateUtility.isSameDay(startTimeCalendar, endTimeCalendar)) {

            startDate.setText(DateFormat.format(multidayFormat, startTimeCalendar));
            endDate.setText(DateFormat.format(multidayFormat, endTimeCalendar));

            if (startDate.getVisibility() != View.VISIBLE) {
                startDate.setVisibility(View.VISIBLE);
                endDate.setVisibility(View.VISIBLE);
            }
        } else {
            if (startDate.getVisibility() != View.GONE) {
                startDate.setVisibility(View.GONE);
                endDate.setVisibility(View.GONE);
            }
        }

        ImageSource.Builder imageSourceBuilder = new ImageSource.Builder()
                .assetUrl(rowItem.assetUrl);
        // The icon name is passed to the builder only when the schedule_icons feature is on.
        if (ApplicationSettings.isFeatureEnabled("schedule_icons")) {
            imageSourceBuilder.iconName(rowItem.iconName);
        }
        ImageSource imageSource = imageSourceBuilder.build();

        // The icon is shown and loaded only when the built source has an asset URL. Otherwise it
        // is hidden, so a recycled row shows no stale image.
        if (imageSource.getAssetUrl() != null) {
            if (icon.getVisibility() != View.VISIBLE) {
                icon.setVisibility(View.VISIBLE);
            }
            icon.setTintColorRes(R.color.list_section_header_base);
            icon.setImageSource(imageSource);
            icon.loadImage();
        } else {
            if (icon.getVisibility() != View.GONE) {
                icon.setVisibility(View.GONE);
            }
        }

        updatePillState(rowItem, sessionCapacityEnabled, user);
        updateAccessoryImage(showAccessory, rowItem, sessionCapacityEnabled, user);
    }

    public void setupHeader(int style, String headerText) {

        // Styles 0 and 1 show the header, hiding only the title when the text is empty. Style 2
        // hides the whole header. Any other value leaves the header's visibility as it was.
        switch (style) {
            case 0:
            case 1:
                headerContainer.setVisibility(View.VISIBLE);

                if (TextUtils.isEmpty(headerText)) {
                    headerTitle.setVisibility(View.GONE);
                } else {
                    headerTitle.setText(headerText);
                    headerTitle.setVisibility(View.VISIBLE);
                }

                break;

            case 2:
                headerContainer.setVisibility(View.GONE);

                break;
        }
    }

    private Intent getDetailIntent(Context context, ScheduleListItemViewModel rowItem) {
        if (isAppointment(rowItem)) {
            // Appointments open their own detail screen, keyed by the schedule item oid and name.
            return new AppointmentDetailIntentBuilder(Event.getSelectedEvent(), rowItem.scheduleItemOid,
                    rowItem.name, rowItem.appointmentType).build(context);
        }

        String sessionDetailUrl = Uri.parse("nx://detail").buildUpon()
                .appendQueryParameter("tableName", "activities")
                .appendQueryParameter("oid", rowItem.activityOid)
                .toString();

        return new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, sessionDetailUrl);
    }

    private boolean isAppointment(ScheduleListItemViewModel rowItem) {
        // A row counts as an appointment when it has no activity oid but does have a schedule item
        // oid.
        return TextUtils.isEmpty(rowItem.activityOid)
                && !TextUtils.isEmpty(rowItem.scheduleItemOid);
    }

    private boolean isAppointmentHost(ScheduleListItemViewModel rowItem) {
        // A host is the organiser of an appointment with at least one invitation sent, so an
        // organiser with zero invitations sent is not a host.
        return isAppointment(rowItem)
                && rowItem.isOrganizer
                && rowItem.numOfInviteesSent > 0;
    }

    private void updatePillState(ScheduleListItemViewModel rowItem, boolean sessionCapacityEnabled, User
        user) {
        PillView.PillState state;

        // The checks run in order. An appointment gets a status-hint pill; otherwise a nonzero
        // capacity status picks a capacity pill; otherwise the row gets an empty pill and the
        // standard background.
        if (isAppointment(rowItem)) {
            state = setCellStateForAppointment(rowItem);
        } else if ((rowItem.getCapacityStatus(sessionCapacityEnabled, user) != 0)) {
            state = PillView.PillState.newInstanceWithSessionCapacity(rowItem.getCapacityStatus(sessionCapacityEnabled,
                user));
        } else {
            state = new PillView.PillState();
            itemView.setBackgroundResource(R.drawable.list_selector_schedule);
        }

        scheduleItemPill.setPillState(state);
    }

    private PillView.PillState setCellStateForAppointment(ScheduleListItemViewModel rowItem) {
        ScheduleItemInvitee.State myState = ScheduleItemInvitee.State.from(rowItem.myInvitationState);
        int statusHint = Appointment.getAppointmentStatusHint(
                rowItem.numOfNoneDeclinedSent, isAppointmentHost(rowItem), rowItem.isEditable, myState);
        // The pending background is used only for a non-host, non-editable row whose own
        // invitation state is PENDING.
        int background = (isAppointmentHost(rowItem)
                || rowItem.isEditable
                || myState != ScheduleItemInvitee.State.PENDING)
                ? R.drawable.list_selector_schedule : R.drawable.list_selector_schedule_pending;
        itemView.setBackgroundResource(background);
        return newInstanceWithAppointmentStatusHint(statusHint);
    }

    protected static PillView.PillState newInstanceWithAppointmentStatusHint(int statusHint) {
        PillView.PillState state = new PillView.PillState();
        // Hints 1 to 4 each set text, plus an icon, background or text colour where needed. Any
        // other hint yields an empty default pill.
        switch (statusHint) {
            case 1:
                state.textId(R.string.appointment_status_host);
                break;
            case 3:
                state.textId(R.string.appointment_status_invitation_pending)
                        .backgroundId(R.drawable.bkg_pending_pill);
                break;
            case 4:
                state.textId(R.string.appointment_status_invitation_accepted)
                        .iconId(R.drawable.icon_accepted);
                break;
            case 2:
                state.textId(R.string.appointment_status_all_invitees_declined)
                        .iconId(R.drawable.icon_declined)
                        .textColorId(R.color.pill_alert_text_color);
                break;
            default:
                break;
        }
        return state;
    }

    private void updateAccessoryImage(boolean showAccessory, ScheduleListItemViewModel rowItem,
                                      boolean sessionCapacityEnabled, User user) {
        // Toggle and spinner visibility are reset on every bind, because holders are recycled and
        // an earlier bind may have changed them.
        scheduleToggle.setVisibility(View.VISIBLE);
        pendingReservation.setVisibility(View.INVISIBLE);

        // The toggle is hidden for appointments, for a null row, and whenever showAccessory is
        // false.
        if (showAccessory && rowItem != null && !isAppointment(rowItem)) {
            // The toggle is disabled while the row reports that a user action is still in
            // progress.
            scheduleToggle.setEnabled(!rowItem.isProcessingUserAction);
            int sessionStatus = rowItem.getCapacityStatus(sessionCapacityEnabled, user);
            // Capacity status 1 or 5, or a pending reservation, hides the toggle. In the pending
            // case the spinner is shown in the toggle's place.
            if (sessionStatus == 1
                || sessionStatus == 5
                || rowItem.isReservationPending) {
                scheduleToggle.setVisibility(View.INVISIBLE);
            } else {
                scheduleToggle.setImageResource(R.drawable.selector_list_schedule_add);
                scheduleToggle.setState(rowItem.isScheduled);
            }
            if (rowItem.isReservationPending) {
                pendingReservation.setVisibility(View.VISIBLE);
            }
        } else {
            scheduleToggle.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view instanceof ScheduleToggleButton) {
            // Taps are ignored when no row is bound, no listener is set, or the holder has no
            // adapter position, as happens while it is being removed.
            if (scheduleToggleListener != null && viewModel != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                // Passes the requested new state, which is the inverse of isScheduled, and whether
                // the capacity type is exactly "limited".
                scheduleToggleListener.onChange(
                    getAdapterPosition(),
                    viewModel.activityOid,
                    !viewModel.isScheduled,
                    "limited".equals(viewModel.capacityType));
            }
        } else {
            Context context = view.getContext();
            // A tap anywhere else on the row opens the detail screen chosen by getDetailIntent for
            // the bound row.
            context.startActivity(getDetailIntent(context, viewModel));
        }
    }
}
