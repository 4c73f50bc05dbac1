/*
 * Backs the form for creating or editing a user's own schedule item. It holds one ScheduleItem
 * that the text watchers, date and time pickers, reminder spinner and attendee picker write into
 * directly, and it raises data-binding change notifications as values move. setStartDateTime and
 * setEndDateTime call each other to keep start before end, and each start change rebuilds the
 * reminder choices through adjustReminder. onSave checks the title, then runs
 * addOrUpdateScheduleItem on a background AsyncTask to store the item, its invitees and its
 * reminder, and finishWithStatus returns the item to the hosting activity and closes it. onDetach
 * clears the fragment reference, which onPostExecute checks before finishing.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.databinding.BaseObservable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleUpdateStatus;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.SimpleTextWatcher;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class EditCustomScheduleItemViewModel extends BaseObservable {
    private static final String TAG = EditCustomScheduleItemViewModel.class.getSimpleName();
    /**
     * Tells setDate which end of the item's time range a picker result should update.
     */
    public enum ScheduleDate {
        DATE_START,
        DATE_END
    }

    private ScheduleItem                  scheduleItem;
    private Fragment                      frag;
    /**
     * Attendees supplied through setImmutableAttendees. They come first in the invitee summary and
     * count toward the cap in onAddInvitees, but addOrUpdateScheduleItem only writes
     * selectedAttendees as invitees.
     */
    private Attendee[]                    immutableAttendees;

    /**
     * List of attendees selected by the user to be invited to this scheduled item.
     */
    private ArrayList<Attendee> selectedAttendees = new ArrayList<>();

    /**
     * Supplies the time zone for all calendar arithmetic and the first and last allowed days in
     * the date picker.
     */
    final Event           event;
    /**
     * Built from the event's zone id. TimeZone.getTimeZone falls back to GMT for an id it does not
     * recognise.
     */
    private final TimeZone          eventTimeZone;
    /**
     * Position in the reminder spinner. 0 is the first entry, and adjustReminder resets it each
     * time the offered list is rebuilt.
     */
    private int                     reminderSelection;
    /**
     * Holds only the reminder labels that still fit before the start time, as trimmed by
     * adjustReminder.
     */
    private ArrayAdapter<CharSequence> reminderAdapter;
    /**
     * Analytics context passed to logAppointment. The reminder is always logged with the
     * schedule-view context instead.
     */
    private TrackedParameterContext  editContext;

    private final MyScheduleHandler scheduleHandler;

    /**
     * Needs an attached fragment, because adjustReminder reads resources and context from it on
     * either branch below.
     */
    EditCustomScheduleItemViewModel(Fragment frag, Bundle bundle, Event event, ScheduleItem scheduleItem) {
        this.frag = frag;
        this.event = event;
        this.eventTimeZone = TimeZone.getTimeZone(event.getTimeZone());

        this.scheduleItem = scheduleItem;
        this.reminderSelection = 0;
        this.scheduleHandler = new MyScheduleHandler();

        // Falls back to the schedule-view context when the caller gave none.
        if (bundle.containsKey("editContextKey")) {
            this.editContext = (TrackedParameterContext) bundle.getSerializable("editContextKey");
        } else {
            this.editContext = TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW;
        }

        // If the schedule item has no start date yet, take it from the bundle and,
        // unless it is today, set a time of 8:00 AM
        if (scheduleItem.getStartDatetime() == null) {
            // A negative value is treated as absent and replaced by the current time, with a
            // warning logged.
            long startDateTimeMillis = bundle.getLong("startDateTime");
            Date startDateTime;

            if(startDateTimeMillis >= 0) {
                startDateTime = new Date(startDateTimeMillis);
            } else {
                CCLogger.warn(TAG, "onCreateView: ", "start datetime null while initializing view");
                startDateTime = new Date();
            }

            // Going through setStartDateTime also fills the end time one hour later and builds the
            // reminder choices.
            setStartDateTime(checkStartDateIsToday(startDateTime));
        } else {
            // The item already has its times, so only the reminder list and the current reminder
            // selection are set up.
            adjustReminder(getStartDateTime());
        }
    }

    /**
     * Stores the current item and both attendee lists under fixed keys. Any text typed into the
     * watchers is included, because it already lives in the item.
     */
    public void saveData(Bundle bundle) {
        bundle.putParcelable("schedule_item", getScheduleItem());
        bundle.putParcelableArray("immutableAttendees", immutableAttendees);
        bundle.putParcelableArrayList("selectedAttendees", selectedAttendees);
    }

    /**
     * Removes the previous watcher before adding the new one, so a view never runs two watchers
     * for the same field. A null new watcher just detaches the old one.
     */
    public static void setTextChangedListener(TextView textView, TextWatcher oldListener, TextWatcher newListener) {
        textView.removeTextChangedListener(oldListener);
        if (newListener != null) {
            textView.addTextChangedListener(newListener);
        }
    }

    public void setImmutableAttendees(Attendee[] attendeeList){
        immutableAttendees = attendeeList;
        notifyPropertyChanged(23);
    }

    /**
     * A null list becomes an empty one, so getInvitees, the picker intent and
     * addOrUpdateScheduleItem can always read its size.
     */
    public void setSelectedAttendees(ArrayList<Attendee> attendeeList){
        if(attendeeList != null) {
            selectedAttendees = attendeeList;
        } else {
            selectedAttendees= new ArrayList<>();
        }
        notifyPropertyChanged(23);
    }

    /**
     * Works in the event's zone. A day other than today gets 08:00, so tomorrow at 15:37:42
     * becomes tomorrow at 08:00:00.000. Today keeps its hour and minute, so 15:37:42 becomes
     * 15:37:00.000.
     */
    private Date checkStartDateIsToday(Date startDateTime) {
        Calendar startDateCal = Calendar.getInstance(eventTimeZone);
        startDateCal.setTime(startDateTime);
        if (!DateUtility.isToday(startDateCal)) {
            startDateCal.set(Calendar.HOUR_OF_DAY, 8);
            startDateCal.set(Calendar.MINUTE, 0);
        }
        startDateCal.set(Calendar.SECOND, 0);
        startDateCal.set(Calendar.MILLISECOND, 0);
        return startDateCal.getTime();
    }

    final Fragment getFragment() {
        return frag;
    }

    public String getTitle() {
        return this.scheduleItem.getName();
    }

    /**
     * After this call getFragment returns null. Methods that reach the fragment may run only while
     * it is attached.
     */
    public void onDetach() {
        frag = null;
    }

    public ScheduleItem getScheduleItem() {
        return scheduleItem;
    }

    /**
     * Each keystroke is written straight into the item, so onSave reads the latest title without
     * any extra binding step.
     */
    public TextWatcher getTitleWatcher() {
        return new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String text) {
                scheduleItem.setName(text);
            }
        };
    }

    /**
     * The item counts as new until it has an oid. addOrUpdateScheduleItem makes the same check.
     */
    public boolean isNewScheduleItem() {
        return TextUtils.isEmpty(scheduleItem.getOid());
    }

    public String getLocation() {
        return scheduleItem.getLocation();
    }

    public TextWatcher getLocationWatcher() {
        return new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String text) {
                scheduleItem.setLocation(text);
            }
        };
    }

    public Date getStartDateTime() {
        return scheduleItem.getStartDatetime();
    }

    /**
     * If there is no end yet, or the new start is not before the end, the end moves to one hour
     * after the start. Example: with an end of 10:00, a new start of 11:00 gives an end of 12:00.
     * Every call also rebuilds the reminder list for the new start.
     */
    private void setStartDateTime(Date date) {
        scheduleItem.setStartDatetime(date);
        Date endDateTime = getEndDateTime();
        if (endDateTime == null || date.compareTo(endDateTime) >= 0) {
            Calendar calendar = Calendar.getInstance(eventTimeZone);
            calendar.setTime(date);
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            setEndDateTime(calendar.getTime());
        }
        notifyPropertyChanged(40);
        notifyPropertyChanged(39);
        adjustReminder(date);
    }

    private String getDate(Date date) {
        return date == null ? null : DateUtility.formattedTimestamp("EEE, MMM dd, yyyy", date);
    }

    private String getTime(Date date) {
        return date == null ? null : DateUtility.formattedTimestamp("h:mm a", date);
    }

    public String getStartDate() {
        return getDate(getStartDateTime());
    }

    public String getStartTime() {
        return getTime(getStartDateTime());
    }

    public Date getEndDateTime() {
        return scheduleItem.getEndDatetime();
    }

    /**
     * An end at or after the start is stored as is. An end before the start clears the end and
     * moves the start there, and setStartDateTime then sets the end one hour later. Example: start
     * 10:00, end 11:00, new end 09:00 gives start 09:00 and end 10:00. The loop always ends,
     * because the end passed back is never before the start.
     */
    private void setEndDateTime(Date date) {
        Date startDate = getStartDateTime();
        if (startDate != null && startDate.compareTo(date) <= 0) {
            this.scheduleItem.setEndDatetime(date);
            notifyPropertyChanged(13);
            notifyPropertyChanged(12);
        } else {
            this.scheduleItem.setEndDatetime(null);
            setStartDateTime(date);
        }
    }

    public String getEndDate() {
        return getDate(getEndDateTime());
    }

    public String getEndTime() {
        return getTime(getEndDateTime());
    }

    public String getDescription() {
        return scheduleItem.getNote();
    }

    public TextWatcher getDescriptionWatcher() {
        return new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String s) {
                scheduleItem.setNote(s);
            }
        };
    }

    /**
     * Summarises the invitees as the first name plus a count of the rest. Fixed attendees win over
     * newly selected ones for the first slot. Example: two fixed and one selected give "First
     * Fixed, +2". With no invitees at all, the no-invitees string is returned.
     */
    public String getInvitees() {
        String first = null;
        Attendee firstInvitee = null;

        if (immutableAttendees != null && immutableAttendees.length > 0) {
            firstInvitee = immutableAttendees[0];
        } else if (selectedAttendees.size() > 0) {
            firstInvitee = selectedAttendees.get(0);
        }

        if (firstInvitee != null) {
            first = new FullName(firstInvitee.getFirstName(),
                                 firstInvitee.getLastName(),
                    null,
                                 firstInvitee.getSuffix(),
                                 200).toString();
        }

        int remainingInvitees = 0;
        if (immutableAttendees != null) {
            remainingInvitees += immutableAttendees.length;
        }

        remainingInvitees += selectedAttendees.size();

        if (remainingInvitees > 1) {
            first += ", +" + (remainingInvitees - 1);
        }

        if (TextUtils.isEmpty(first)) {
            return ApplicationDelegate.getContext().getString(R.string.schedule_item_form_no_invitees);
        }
        return first;
    }

    /**
     * Bound views read this adapter after setReminderAdapter sends its change notification.
     */
    public SpinnerAdapter getReminderAdapter() {
        return reminderAdapter;
    }

    private void setReminderAdapter(ArrayAdapter<CharSequence> reminderAdapter) {
        this.reminderAdapter = reminderAdapter;
        notifyPropertyChanged(35);
    }

    public int getReminderSelection() {
        return reminderSelection;
    }

    /**
     * The user's choice is recorded without a change notification, unlike the private setter
     * below. When nothing is selected, the index falls back to 0.
     */
    public AdapterView.OnItemSelectedListener getReminderListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                reminderSelection = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                reminderSelection = 0;
            }
        };
    }

    private void setReminderSelection(int reminderSelection) {
        this.reminderSelection = reminderSelection;
        notifyPropertyChanged(36);
    }

    /**
     * Counts down from index 4 to 1 and keeps the first index whose interval, added to the current
     * time, still lands at or before the start; if none fits, it keeps 0. For example, if only
     * index 2's interval fits, entries 0 to 2 of the interval labels are offered. The calendar is
     * rebuilt each pass, so intervals are never added on top of each other.
     */
    private void adjustReminder(Date date) {
        int maxIndex = 0;
        Calendar calendar = Calendar.getInstance();
        for (int i = 4; i >= 1; --i) {
            calendar.add(Calendar.MINUTE, Reminder.reminderIntervalMinutesForIndex(i));
            if (date.compareTo(calendar.getTime()) >= 0) {
                maxIndex = i;
                break;
            }
            // Reset calendar
            calendar = Calendar.getInstance();
        }

        // Entry count is maxIndex + 1, so entry 0 is always offered even when the start is only
        // moments away.
        String[] array = Arrays.copyOfRange(getFragment().getResources().getStringArray(R.array.reminder_intervals), 0, maxIndex + 1);
        setReminderAdapter(new ArrayAdapter<CharSequence>(getFragment().getContext(), R.layout.spinner_item, array));
        this.reminderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setReminderSelection(0);

        // An existing reminder's lead time, in minutes, is matched against the offered indices. If
        // it no longer fits before the start, the selection stays at 0.
        Reminder reminder = Reminder.reminderForRemindable(scheduleItem);
        if (reminder != null) {
            int intervalMinutes = DateUtility.differenceInMinutes(reminder.getStartDatetime(), reminder.getFireDate());
            for (int i = 1; i <= maxIndex; ++i) {
                if (Reminder.reminderIntervalMinutesForIndex(i) == intervalMinutes) {
                    setReminderSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * True only when the attendee-appointments feature flag is on and the selected event uses the
     * native appointment mode. With no selected event, the mode stays "none" and the section is
     * hidden.
     */
    public boolean showAttendeesSection() {
        String appointmentMode = "none";
        if(Event.getSelectedEvent()!=null) {
            appointmentMode = Event.getSelectedEvent().getAppointmentMode();
        }
        return ApplicationSettings.isFeatureEnabled("attendee_appointments") && "native".equals(appointmentMode);
    }

    /**
     * Only the hour and minute change. The day comes from the date passed in, interpreted in the
     * event zone, and the result goes through setDate so the start and end rules apply.
     */
    public void showTimePickerDialog(final ScheduleDate type, final Date date, View view) {
        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar calendar = Calendar.getInstance(eventTimeZone);
                calendar.setTime(date);
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                setDate(type, calendar);
            }
        };

        Calendar calendar = Calendar.getInstance(eventTimeZone);
        calendar.setTime(date);
        // The last argument selects the 12-hour clock, matching the "h:mm a" format used for
        // display.
        TimePickerDialog tpd = new TimePickerDialog(view.getContext(), listener,
                                                    calendar.get(Calendar.HOUR_OF_DAY),
                                                    calendar.get(Calendar.MINUTE),
                                                    false);
        tpd.show();
    }

    private void setDate(ScheduleDate type, Calendar calendar) {
        switch (type) {
            case DATE_START:
                setStartDateTime(calendar.getTime());
                break;
            case DATE_END:
                setEndDateTime(calendar.getTime());
                break;
        }
    }

    /**
     * Keeps the time of day of the passed date and swaps in the chosen day, month and year. The
     * picker is limited to the event's dates when the event provides them.
     */
    public void showDatePickerDialog(final ScheduleDate type, final Date date, View view) {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance(eventTimeZone);
                calendar.setTime(date);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.YEAR, year);
                setDate(type, calendar);
            }
        };

        Calendar calendar = Calendar.getInstance(eventTimeZone);
        calendar.setTime(date);
        final DatePickerDialog dpd = new DatePickerDialog(view.getContext(), listener,
                                                          calendar.get(Calendar.YEAR),
                                                          calendar.get(Calendar.MONTH),
                                                          calendar.get(Calendar.DAY_OF_MONTH));
        dpd.getDatePicker().setCalendarViewShown(false);

        String eventStartDateString = event.getAsString("start_date");
        String eventEndDateString = event.getAsString("end_date");
        if (!TextUtils.isEmpty(eventStartDateString)) {
            // Event dates are parsed as day-only strings in the device's default zone, not the
            // event zone.
            Date eventStartDate = DateUtility.stringToDate(eventStartDateString, TimeZone.getDefault(), "yyyy-MM-dd");
            if (eventStartDate != null) {
                dpd.getDatePicker().setMinDate(eventStartDate.getTime());
            }
        }

        if (!TextUtils.isEmpty(eventEndDateString)) {
            Date eventEndDate = DateUtility.stringToDate(eventEndDateString, TimeZone.getDefault(), "yyyy-MM-dd");
            if (eventEndDate != null) {
                // Adding one day minus one second moves the limit from midnight to 23:59:59 of the
                // last day, so the final day can still be picked.
                dpd.getDatePicker().setMaxDate(eventEndDate.getTime() + DateUtils.DAY_IN_MILLIS - 1000L);
            }
        }
        dpd.show();
    }

    private void showRemovedFromEventDialog() {
        AccessDialogBuilder alertBuilder = new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS);
        DialogFragment dialog = alertBuilder.build();
        if(dialog != null) {
            dialog.show(this.getFragment().getActivity().getSupportFragmentManager(), "alertDialog");
        }
    }

    /**
     * Unauthenticated users get a toast, and users blocked from the current event get the
     * access-revoked dialog. Once nine or more fixed attendees exist, the picker is not opened.
     * When there is no selected event oid, the block and cap checks are skipped.
     */
    public void onAddInvitees() {
        if (!AuthenticationHelper.isAuthenticated()){
            showToast(R.string.schedule_new_schedule_item_invitee_alert_message);
            return;
        }else {
            String currentEventOid = Event.getSelectedEventOid();
            if(!TextUtils.isEmpty(currentEventOid)) {
                if(User.getInstance().isBlockedFromEvent(currentEventOid)) {
                    showRemovedFromEventDialog();
                    return;
                } else {
                    if ((immutableAttendees != null) && (immutableAttendees.length >= 9)) {
                        showToast(R.string.schedule_add_invitees_errors_max_reached);
                        return;
                    }
                }
            }
        }
        // Both lists go to the picker, so it can show existing and already chosen attendees. The
        // result comes back to the fragment under request code 2017.
        Intent intent = AttendeePickerActivity.buildAttendeePickerIntent(getFragment().getContext(), immutableAttendees, selectedAttendees);
        getFragment().startActivityForResult(intent, 2017);
        getFragment().getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    /**
     * An empty title stops the save with a toast, and nothing is written.
     */
    public void onSave() {
        if (TextUtils.isEmpty(getTitle())) {
            showToast(R.string.schedule_new_schedule_item_activity_title_missing_alert_message);
        } else {
            save();
        }
    }

    /**
     * Runs on the AsyncTask's background thread. Returns true for an item that already had an oid,
     * and save uses that to set the user-edited status bit.
     */
    boolean addOrUpdateScheduleItem() {
        boolean isExisting = !TextUtils.isEmpty(scheduleItem.getOid());
        if (isExisting) {
            scheduleItem.setIsUserUpdated(true);
        } else {
            // A new item is marked as a native appointment that the user can edit and delete. It
            // is saved locally with the added status before its invitees are recorded.
            scheduleItem.setAppointmentType("native");

            // Allow the newly created item to be edited and deleted
            List<String> actions = Arrays.asList("edit",
                    "delete");
            scheduleItem.setAvailableActions(actions);
            scheduleItem.saveWithStatus(ScheduleItem.Status.added);
        }

        // Only newly selected attendees are written as invitee rows, keyed by the current user's
        // ident and the item's oid.
        final List<ScheduleItemInvitee> invitees = ScheduleItemInvitee.addAttendeesToScheduleItemInLocalDb(User.getInstance().getIdent(),
                scheduleItem.getOid(), selectedAttendees);

        if (isExisting) {
            scheduleHandler.updateScheduleItem(scheduleItem);
            scheduleHandler.addInvitees(invitees);
            // check to see if we added an attendee appointment
            if ((immutableAttendees == null || immutableAttendees.length == 0) && selectedAttendees.size() > 0) {
                AnalyticsEngine.logAppointment(scheduleItem, editContext);
            }
        } else {
            // The invitees are queued on success and on error alike. The offline toast appears
            // only when there are invitees and the device is offline; every other outcome shows
            // the created toast.
            scheduleHandler.addToSchedule(scheduleItem, new HttpClientResultCallback() {
                @Override
                public void didStartRequest() {
                }

                @Override
                public void didFinishRequest(int responseCode, HttpHeaders headers, Object result) {
                    scheduleHandler.addInvitees(invitees);
                    showToast(R.string.schedule_new_schedule_item_appointment_created);
                }

                @Override
                public void didFinishWithError(HubError error) {
                    scheduleHandler.addInvitees(invitees);
                    if (invitees.size() > 0 && error.getStatusCode() == HubError.HubErrorCode.DEVICE_OFFLINE) {
                        showToast(R.string.appointment_offline_creation_toast);
                    } else {
                        showToast(R.string.schedule_new_schedule_item_appointment_created);
                    }
                }
            });
            //we have created a new appointment
            AnalyticsEngine.logAppointment(scheduleItem, editContext);
            BaseGameActivity.triggerPlayerActionViaBroadcast(PlayerAction.TriggerName.ADD_PERSONAL_APPT);
        }

        // A failure while creating the reminder is logged and swallowed, so the save still
        // completes and the activity still finishes.
        try {
            ReminderManager reminderManager = new ReminderManager(ApplicationDelegate.getContext());

            reminderManager.dialogSelectedOptionAtIndexWithRemindable(getReminderSelection(), scheduleItem, TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW);
        } catch (Exception e) {
            CCLogger.error(TAG, "addScheduleItem", String.format("Error creating reminder for custom schedule item = %s. Error message = %s", scheduleItem, e.getLocalizedMessage()), e);
        }
        updateSchedule(scheduleItem);
        return isExisting;
    }

    /**
     * Sets the shared schedule-updated flag, but only for an item that has an oid.
     */
    private void updateSchedule(ScheduleItem scheduleItem) {
        if (scheduleItem == null || scheduleItem.getOid() == null) {
            return;
        }
        MyScheduleUpdateStatus.getInstance().setUpdated(true);
    }

    private void save() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return addOrUpdateScheduleItem();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The fragment may have detached while the background work ran. In that case
                // nothing is finished or returned.
                if (getFragment() == null) {
                    return;
                }
                int status = scheduleItem.getStatusAsInt();
                if (result) {
                    // An existing item's status gets the user-edited bit added on top of its
                    // stored status.
                    status |= ListItemStatus.UserEditedItem.getValue();
                }
                finishWithStatus(status);
            }
        }.execute();
    }

    /**
     * Hands the status and the saved item back as the activity result under fixed keys, then
     * closes the hosting activity.
     */
    final void finishWithStatus(int status) {
        Intent intent = new Intent();
        intent.putExtra("itemStatusKey", status);
        intent.putExtra("addedScheduleItem", scheduleItem);
        getFragment().getActivity().setResult(Activity.RESULT_OK, intent);
        getFragment().getActivity().finish();
    }

    /**
     * Uses the application context, so it does not depend on the fragment being attached.
     */
    final void showToast(int resourceId) {
        Toast.makeText(ApplicationDelegate.getContext(), resourceId, Toast.LENGTH_SHORT).show();
    }

}
