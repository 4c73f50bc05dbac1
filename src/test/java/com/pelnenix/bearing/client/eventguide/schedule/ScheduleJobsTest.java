package com.pelnenix.bearing.client.eventguide.schedule;

import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleApp.click;
import static com.pelnenix.bearing.StartApp.find;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleApp.forResult;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleApp.rowOf;
import static com.pelnenix.bearing.StartApp.screen;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.attendeepicker.view.AttendeePickerActivity;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.android.providers.calendar.CalendarProvider2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The schedule's jobs, each from the app's start on the scheduling event of the server stand-in (EVTsched31):
 * the schedule by day, its filter, my schedule, items of the user's own with invitees, invitations, registration for
 * sessions with room and full ones, the export to the device calendar, reminders; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ScheduleJobsTest {
    /**
     * SAM is the login handed to ScheduleApp.logIn. LEE is the ident of the attendee picked as an
     * invitee and looked for among the server's invitees.
     */
    private static final String SAM = "attendee@example.com";
    private static final String LEE = "mobileguide/guid/1003$";

    /**
     * Runs before each test.
     */
    @Before
    public void startServer() throws Exception {
        ScheduleApp.startServer();
    }

    // ---- jobs

    @Test
    public void theScheduleShowsTheSessionsOfTheChosenDay() throws Exception {
        // Not logged in: browsing the schedule needs no account.
        Activity schedule = openSchedule(false);
        List<String> firstDay = screen(schedule);
        // The screen text is the failure message, so a failing run shows what was listed.
        assertTrue(firstDay.toString(), firstDay.contains("Workshop: Offline sync") && firstDay.contains("Lab: Data binding"));
        assertFalse(firstDay.contains("Closing panel"));

        // Spinner positions start at 0, so 1 selects the second day.
        chooseDay(schedule, 1);
        // The day change reloads asynchronously, so the test waits for a row of that day before
        // asserting.
        until(schedule, () -> find(schedule, "Closing panel") != null);
        assertTrue(screen(schedule).contains("Design clinic"));
        assertNull(find(schedule, "Opening keynote"));
    }

    @Test
    public void aFilterKeepsTheSessionsThatMatchAndOneThatMatchesNothingEmptiesTheList() throws Exception {
        Activity schedule = openSchedule(false);

        // Tracks is the category and Keynotes the value checked on its page.
        filter(schedule, "Tracks", "Keynotes");
        until(schedule, () -> find(schedule, "Workshop: Offline sync") == null);
        assertTrue(screen(schedule).toString(), screen(schedule).contains("Opening keynote"));
        assertTrue(screen(schedule).contains("Filtered by: Keynotes"));

        // A null value means Bookmarked is chosen on the category page itself. No session was
        // bookmarked in this test, so nothing matches.
        filter(schedule, "Bookmarked", null);
        until(schedule, () -> find(schedule, "Opening keynote") == null);
        assertTrue(screen(schedule).toString(), screen(schedule).contains("No sessions match the filters."));
    }

    @Test
    public void aSessionAddedToTheScheduleIsOnMySchedule() throws Exception {
        Activity schedule = openSchedule(true);
        toggle(schedule, "Opening keynote");
        // Adding a session creates a local ScheduleItem keyed by the session's record oid.
        until(schedule, () -> ScheduleItem.findWithRecordOid("EVTsched31-ses1") != null);

        // The My Schedule tab lists only sessions on the user's schedule, so a session that was
        // not added must be absent.
        click(schedule, "My Schedule");
        until(schedule, () -> find(schedule, "Opening keynote") != null);
        assertNull(find(schedule, "Workshop: Offline sync"));

        // the user's schedule by day, as the guide's link opens it
        Activity mySchedule = ScheduleApp.open(schedule, "nx://mySchedule");
        until(mySchedule, () -> find(mySchedule, "Opening keynote") != null);
    }

    @Test
    public void anItemOfTheUsersOwnIsCreatedWithAnInviteeAndEdited() throws Exception {
        Activity schedule = openSchedule(true);
        click(schedule, "My Schedule");
        // Reminder position 0, with LEE invited.
        createItem(schedule, "Lunch with Lee", 0, true);

        JSONObject created = serverItem("Lunch with Lee");
        assertNotNull("on the server", created);
        // The server's invitee rows for the new item's oid must include LEE.
        assertTrue(serverInvitees(created.getString("oid")).contains(LEE));
        until(schedule, () -> find(schedule, "Lunch with Lee") != null);

        // its organizer edits it from the appointments tab
        click(schedule, "Appointments");
        until(schedule, () -> find(schedule, "Edit") != null);
        click(schedule, "Edit");
        // The edit form is started for result, and the block acts on it.
        forResult(schedule, edit -> {
            EditText title = field(edit, "Title");
            title.setText("Lunch with Lee and Kim");
            click(edit, "Save");
            until(edit, edit::isFinishing);
        });
        until(schedule, () -> serverItem("Lunch with Lee and Kim") != null);
        // The local copy, found by the oid the server gave, carries the new name as well.
        assertEquals("Lunch with Lee and Kim", SyncObject.findFirstByOid(ScheduleItem.class, created.getString("oid")).getName());
    }

    @Test
    public void anInvitationIsAcceptedAndAnotherDeclined() throws Exception {
        Activity guide = ScheduleApp.openEvent();
        ScheduleApp.logIn(SAM);
        Activity invitations = ScheduleApp.open(guide, "nx://invitations");
        until(invitations, () -> find(invitations, "Partnership chat") != null && find(invitations, "Design review") != null);

        // rowOf limits the search to one invitation's row, so each Accept or Decline belongs to
        // the right invitation.
        clickIn(rowOf(invitations, "Partnership chat"), "Accept");
        clickIn(rowOf(invitations, "Design review"), "Decline");
        // serverState reads the user's own answer on the server for each appointment.
        until(invitations, () -> "accepted".equals(serverState("EVTsched31-apt1")) && "declined".equals(serverState("EVTsched31-apt2")));
        assertTrue(screen(invitations).contains("Accepted"));

        // the accepted one declined from its page: the user's own row among its attendees says so at once
        Activity detail = ScheduleApp.open(guide, "nx://detail?tableName=schedule_items&oid=EVTsched31-apt1");
        until(detail, () -> find(detail, "Decline") != null);
        click(detail, "Decline");
        // The user's own attendee row changes before the server confirms; the server state is
        // checked after.
        until(detail, () -> screen(rowOf(detail, "Sam Rivera")).contains("Declined"));
        until(detail, () -> "declined".equals(serverState("EVTsched31-apt1")));
    }

    @Test
    public void registeringForASessionWithRoomSucceedsAndForAFullOneIsRefused() throws Exception {
        Activity schedule = openSchedule(true);
        // Nothing is reserved before the first toggle.
        assertFalse(screen(schedule).contains("Spot reserved"));               // open seats read "Add to reserve a spot"
        toggle(schedule, "Workshop: Offline sync");
        until(schedule, () -> registered("EVTsched31-ses2"));
        until(schedule, () -> screen(schedule).contains("Spot reserved"));

        toggle(schedule, "Lab: Data binding");
        // A full session ends with the local session marked full, no schedule item kept, and a
        // notification saying so.
        until(schedule, () -> "full".equals(SyncObject.findFirstByOid(Session.class, "EVTsched31-ses3").getSessionState()));
        assertNull(ScheduleItem.findWithRecordOid("EVTsched31-ses3"));
        until(schedule, () -> screen(schedule).contains("Session full"));
        assertTrue(notificationTexts().toString(), notificationTexts().contains("Lab: Data binding is full. You were not registered."));
    }

    @Test
    public void myScheduleIsExportedToTheDeviceCalendar() throws Exception {
        // The calendar provider is registered and both permissions granted so the export has a
        // calendar to read and write.
        Robolectric.setupContentProvider(CalendarProvider2.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Activity schedule = openSchedule(true);
        toggle(schedule, "Opening keynote");
        until(schedule, () -> registered("EVTsched31-ses1"));
        click(schedule, "My Schedule");
        until(schedule, () -> find(schedule, "Opening keynote") != null);

        // clickMenuItem returns true only when the export item exists and was handled.
        assertTrue(shadowOf(schedule).clickMenuItem(R.id.action_export));
        StartApp.settle(1000);
        android.app.Dialog export = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("the export dialog", export);
        View button = find(export.getWindow().getDecorView(), "Export");
        assertNotNull("Export", button);
        button.performClick();
        StartApp.settle(1000);
        // the keynote and what else is on the user's schedule (the invitations the user has)
        until(schedule, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("\\d+ items? (was|were) exported to your calendar\\."));

        try (Cursor events = schedule.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
                CalendarContract.Events.TITLE + " = ?", new String[]{"Opening keynote"}, null)) {
            // Exactly one calendar event carries the keynote's title, and its start equals the
            // session start in milliseconds.
            assertEquals(1, events.getCount());
            events.moveToFirst();
            Session keynote = SyncObject.findFirstByOid(Session.class, "EVTsched31-ses1");
            assertEquals(keynote.getStartDatetime().getTime(), events.getLong(events.getColumnIndex(CalendarContract.Events.DTSTART)));
            assertEquals("Harbor Hall", events.getString(events.getColumnIndex(CalendarContract.Events.EVENT_LOCATION)));
        }
        try (Cursor calendars = schedule.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null,
                CalendarContract.Calendars.ACCOUNT_NAME + " = ?", new String[]{"com.pelnenix.EVTsched31"}, null)) {
            // The export writes into a single calendar under the event's account name.
            assertEquals(1, calendars.getCount());
        }
    }

    @Test
    public void aReminderSetsAnAlarmWhoseNotificationOpensTheItem() throws Exception {
        Activity schedule = openSchedule(true);
        click(schedule, "My Schedule");
        createItem(schedule, "Roadmap review", 2, false);   // 15 minutes before

        ScheduleItem item = SyncObject.findFirstByField(ScheduleItem.class, "name", "Roadmap review");
        Reminder reminder = Reminder.reminderForRemindable(item);
        assertNotNull("a reminder row", reminder);
        // The fire date is the start minus 15 × 60000 ms; a 10:00 start fires at 09:45.
        assertEquals(item.getStartDatetime().getTime() - 15 * 60000L, reminder.getFireDate().getTime());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) schedule.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The next scheduled alarm is the one for this reminder, set for the same time.
        assertEquals(reminder.getFireDate().getTime(), alarm.triggerAtTime);

        deliver(alarm.operation);                                  // the alarm fires
        StartApp.settle(1000);
        // The notification is found by its title.
        Notification notification = notification("Roadmap review");
        assertNotNull(notificationTexts().toString(), notification);

        deliver(notification.contentIntent);                       // the user taps it
        StartApp.settle(1000);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EventGuideController.class.getName(), opened.getComponent().getClassName());
        // Tapping the notification starts EventGuideController with the item's detail link as the
        // next URL to open.
        assertEquals("nx://detail?tableName=schedule_items&oid=" + item.getOid(), opened.getStringExtra("nx_url_to_open_next"));

        // one set on a session from its page, which shows where the session is: so does the notification
        Activity keynote = ScheduleApp.start(new IntentBuilder().buildBaseActivityIntentFromNxUrl(schedule, "nx://detail?tableName=activities&oid=EVTsched31-ses1"));
        until(keynote, () -> find(keynote, "Harbor Hall") != null);
        click(keynote, "Reminder");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);   // 15 minutes before
        StartApp.settle(1000);
        // The same rule as before: the session start minus 15 minutes.
        long fires = SyncObject.findFirstByOid(Session.class, "EVTsched31-ses1").getStartDatetime().getTime() - 15 * 60000L;
        until(keynote, () -> alarms.getScheduledAlarms().stream().anyMatch(scheduled -> scheduled.triggerAtTime == fires));
        // Only the alarm set for that time is delivered, not the earlier item's alarm.
        deliver(alarms.getScheduledAlarms().stream().filter(scheduled -> scheduled.triggerAtTime == fires).findFirst().get().operation);
        assertNotNull(notificationTexts().toString(), notification("Opening keynote"));
        // For a session, the notification text is its location.
        assertEquals("Harbor Hall", notification("Opening keynote").extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // taken off again ("None"): the reminder and its alarm are gone, and no failure is reported
        click(keynote, "Reminder");
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // the removal runs in the background; its outcome is reported while the page is still open
        for (int i = 0; i < 200 && Reminder.reminderForRemindable(SyncObject.findFirstByOid(Session.class, "EVTsched31-ses1")) != null; i++) {
            // Polls for at most 200 × 50 ms, which is 10 seconds, until the reminder row is gone.
            Thread.sleep(50);
        }
        // A further pause lets the background outcome reach the main thread before the toast is
        // checked.
        Thread.sleep(300);
        StartApp.settle(1000);
        assertNull(Reminder.reminderForRemindable(SyncObject.findFirstByOid(Session.class, "EVTsched31-ses1")));
        assertTrue(alarms.getScheduledAlarms().stream().noneMatch(scheduled -> scheduled.triggerAtTime == fires));
        // A removal must not report the set-failure message.
        assertFalse(ShadowToast.showedToast("The reminder could not be set."));
    }

    // ---- rules the jobs rest on

    @Test
    public void aPendingRegistrationIsPolledUntilTheHubConfirmsIt() throws Exception {
        Activity schedule = openSchedule(true);
        // Position 1 is the second day, where this session is listed.
        chooseDay(schedule, 1);
        until(schedule, () -> find(schedule, "Design clinic") != null);
        toggle(schedule, "Design clinic");
        until(schedule, () -> registered("EVTsched31-ses5"));
        // Each check advances the main looper before reading the screen.
        until(schedule, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));   // the row animates off its pending spinner
            return screen(schedule).contains("Spot reserved");
        });
    }

    @Test
    public void anExpiredRegistrationIsTakenBackAndTheUserTold() throws Exception {
        Activity schedule = openSchedule(true);
        // Position 2 is the third day.
        chooseDay(schedule, 2);
        until(schedule, () -> find(schedule, "Partner lab") != null);
        toggle(schedule, "Partner lab");
        // A registration that could not be sent is taken back locally and reported in a
        // notification.
        until(schedule, () -> notificationTexts().contains("Partner lab: your registration could not be sent. Please try again."));
        assertNull(ScheduleItem.findWithRecordOid("EVTsched31-ses6"));
    }

    @Test
    public void anItemWithoutATitleIsNotCreated() throws Exception {
        Activity schedule = openSchedule(true);
        click(schedule, "My Schedule");
        tap(schedule.findViewById(R.id.list_floating_action_button));
        // peek leaves the start recorded; the editor intent is then started by hand.
        Intent editor = shadowOf(schedule).peekNextStartedActivityForResult().intent;
        Activity edit = ScheduleApp.start(editor);
        // Counted before Create, so an equal count afterwards shows nothing was added.
        long items = SyncObject.getCount(ScheduleItem.class);   // the invitations the user has
        click(edit, "Create");
        // The form stays open, with only a toast.
        assertFalse(edit.isFinishing());
        assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());
        assertEquals(items, SyncObject.getCount(ScheduleItem.class));
    }

    // ---- steps

    /** The event opened from the directory (the user logged in if asked), then its schedule. */
    private static Activity openSchedule(boolean logIn) throws Exception {
        Activity guide = ScheduleApp.openEvent();
        if (logIn) {
            ScheduleApp.logIn(SAM);
        }
        Activity schedule = ScheduleApp.open(guide, "nx://activities");
        // The keynote row signals that the schedule has loaded.
        until(schedule, () -> find(schedule, "Opening keynote") != null);
        return schedule;
    }

    private static void chooseDay(Activity schedule, int day) {
        // shown only returns a spinner that is on screen, not one inside a hidden page.
        Spinner days = (Spinner) shown(schedule.getWindow().getDecorView(), R.id.cc_event_guide_schedule_spinner);
        days.setSelection(day);
        StartApp.settle(1000);
    }

    /** Taps the add / remove toggle of the session's row. */
    private static void toggle(Activity schedule, String session) {
        // The toggle is looked for only inside the session's own row.
        rowOf(schedule, session).findViewById(R.id.list_add_schedule).performClick();
        StartApp.settle(1000);
    }

    /** Filters the schedule: the category, then (unless it is checked on the category page) the value, then Apply. */
    private static void filter(Activity schedule, String category, String value) {
        // The Filter action is looked for within the toolbar alone.
        View filter = find(((Toolbar) schedule.findViewById(R.id.toolbar)), "Filter");
        assertNotNull(screen(schedule).toString(), filter);
        filter.performClick();
        forResult(schedule, activity -> {
            click(activity, category);
            // A value page is opened and closed with Done only when a value is given.
            if (value != null) {
                until(activity, () -> find(activity, value) != null);
                click(activity, value);
                click(activity, "Done");
            }
            click(activity, "Apply");
        });
    }

    /** Creates an item from the my-schedule tab's add button: title, reminder choice, Lee invited if asked. */
    private static void createItem(Activity schedule, String title, int reminder, boolean inviteLee) {
        tap(schedule.findViewById(R.id.list_floating_action_button));
        forResult(schedule, edit -> {
            // Fields are found by their hint text.
            field(edit, "Title").setText(title);
            field(edit, "Location").setText("Harbor lounge");
            // the first day of the event (the form starts at the next quarter hour of today)
            tap((View) edit.findViewById(R.id.my_schedule_start_date_arrow).getParent());   // the start date
            android.app.DatePickerDialog date = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            date.updateDate(2031, 10, 10);
            // Confirms the date as the dialog's positive button would.
            date.onClick(date, android.content.DialogInterface.BUTTON_POSITIVE);
            StartApp.settle(500);
            if (inviteLee) {
                // The invitee button has no text, so it is found by its content description.
                tap(findByDescription(edit.getWindow().getDecorView(), "Add invitees"));
                forResultOfPicker(edit);
            }
            ((Spinner) shown(edit.getWindow().getDecorView(), -1, Spinner.class)).setSelection(reminder);
            click(edit, "Create");
            // The form finishing is the sign that the item was accepted.
            until(edit, edit::isFinishing);
        });
    }

    /**
     * The attendee picker the form starts: its intent is the one the app builds; the pick (Lee) comes back as the
     * picker's result ("selectedAttendees").
     */
    private static void forResultOfPicker(Activity edit) {
        // Takes the recorded start, so it cannot be matched again later.
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(AttendeePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        ArrayList<Attendee> picked = new ArrayList<>();
        picked.add(SyncObject.findFirstByField(Attendee.class, "ident", LEE));
        assertNotNull("Lee is an attendee of the event", picked.get(0));
        // The result is delivered against the same intent, so the form matches it to its request.
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("selectedAttendees", picked));
        StartApp.settle(500);
        // The picked attendee's name must now appear on the form.
        assertTrue(screen(edit).toString(), screen(edit).contains("Lee Moreau"));
    }

    private static EditText field(Activity activity, String hint) {
        EditText field = (EditText) findByHint(activity.getWindow().getDecorView(), hint);
        assertNotNull(hint, field);
        return field;
    }

    private static View findByHint(View view, String hint) {
        // Depth-first search; the first EditText in child order whose hint matches is returned.
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByHint(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findByDescription(View view, String description) {
        // Views without a description are skipped, and the search goes depth-first like
        // findByHint.
        if (view.getContentDescription() != null && description.contentEquals(view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByDescription(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View shown(View view, int id) {
        // Any view type matches.
        return shown(view, id, View.class);
    }

    /** The view shown on screen with the id (any id for -1) and of the type. */
    private static View shown(View view, int id, Class<? extends View> type) {
        // A view that is not shown, or has no visible area on screen, is pruned with its whole
        // subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        // An id of -1 matches any id; the type must match in either case.
        if ((id == -1 || view.getId() == id) && type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tap(View view) {
        // Fails at once when the view was not found, instead of with a NullPointerException.
        assertNotNull(view);
        view.performClick();
        StartApp.settle(1000);
    }

    private static void clickIn(View row, String text) {
        View view = find(row, text);
        assertNotNull(text, view);
        view.performClick();
        StartApp.settle(1000);
    }

    /**
     * Sends the broadcast of the pending intent to the app's receiver it names, as Android delivers it to the
     * receiver the manifest declares (Robolectric registers no manifest receivers here).
     */
    private static void deliver(android.app.PendingIntent pending) throws Exception {
        Intent intent = shadowOf(pending).getSavedIntent();
        // Only broadcasts can be delivered this way.
        assertTrue(shadowOf(pending).isBroadcastIntent());
        // Builds the receiver from the class named in the intent through its no-argument
        // constructor.
        android.content.BroadcastReceiver receiver = (android.content.BroadcastReceiver) Class.forName(intent.getComponent().getClassName())
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
        StartApp.settle(1000);
    }

    private static boolean registered(String sessionOid) {
        ScheduleItem item = ScheduleItem.findWithRecordOid(sessionOid);
        // A schedule item only counts once its registration status equals the registered name, not
        // while it is pending.
        return item != null && ScheduleItem.RegistrationStatus.registered.name().equals(item.getRegistrationStatus());
    }

    private static List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so the list holds exactly one entry
            // per notification.
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    private static Notification notification(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // The first notification whose title matches is returned, or null.
            if (title.contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        return null;
    }

    // ---- the stand-in's side, seen as the user (the app's access token)

    private static JSONObject serverSchedule() throws Exception {
        return StartApp.background(() -> {
            URL url = new URL("https://localhost:47443/client/v3/user/events/EVTsched31/schedule_items");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The user's local access token is sent as a header, so the server answers for that
            // user.
            connection.setRequestProperty("Access-Token", AuthenticationHelper.getLocalAccessToken());
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
                // The \A delimiter makes the whole response body a single token.
                return new JSONObject(scanner.useDelimiter("\\A").next());
            }
        });
    }

    private static JSONObject serverItem(String name) {
        try {
            // Each entry wraps its item under "schedule_item".
            JSONArray items = serverSchedule().getJSONArray("schedule_items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i).getJSONObject("schedule_item");
                // optString lets items without a name be skipped; the first item whose name
                // matches is returned.
                if (name.equals(item.optString("name"))) {
                    return item;
                }
            }
            return null;
        } catch (Exception e) {
            // Rethrown unchecked so callers need not declare it, as in the until conditions.
            throw new IllegalStateException(e);
        }
    }

    private static List<String> serverInvitees(String itemOid) throws Exception {
        List<String> idents = new ArrayList<>();
        JSONArray invitees = serverSchedule().getJSONArray("schedule_item_invitees");
        for (int i = 0; i < invitees.length(); i++) {
            JSONObject invitee = invitees.getJSONObject(i).getJSONObject("schedule_item_invitee");
            // Invitee rows are matched to their item by schedule_item_oid.
            if (itemOid.equals(invitee.getString("schedule_item_oid"))) {
                idents.add(invitee.getString("ident"));
            }
        }
        return idents;
    }

    /** The user's (Sam's) answer to the appointment, on the server. */
    private static String serverState(String itemOid) {
        try {
            JSONArray invitees = serverSchedule().getJSONArray("schedule_item_invitees");
            for (int i = 0; i < invitees.length(); i++) {
                JSONObject invitee = invitees.getJSONObject(i).getJSONObject("schedule_item_invitee");
                // Only the row for this fixed ident counts as the user's answer.
                if (itemOid.equals(invitee.getString("schedule_item_oid")) && "mobileguide/guid/1001$".equals(invitee.getString("ident"))) {
                    return invitee.getString("state");
                }
            }
            // Null when the user is not an invitee of that item.
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
