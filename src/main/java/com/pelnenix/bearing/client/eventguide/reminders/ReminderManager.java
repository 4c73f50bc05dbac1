/*
 * Schedules, fires and handles taps on event reminders through the alarm service and the
 * notification service, and is also the broadcast receiver for those alarms. A reminder choice
 * from the dialog flows through dialogSelectedOptionAtIndexWithRemindable into either a save and
 * an RTC_WAKEUP alarm or a delete and a cancel. When the alarm fires, onReceive rebuilds the
 * Reminder from the serialized bytes in the intent extras and posts a notification. Tapping that
 * notification broadcasts back here, and the receiver opens the event guide at the reminded item's
 * detail URL. The three action and category strings come from package-specific resources, so
 * initFields must run before any intent is built or matched.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ParcelableUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Alarm and tap intents rebuild the same action, category and data each time; that is how a later
 * cancel finds the PendingIntent an earlier set registered.
 */
public class ReminderManager extends BroadcastReceiver {
    private static final String TAG = "ReminderManager";

    /**
     * Null until initFields runs. The no-argument constructor leaves all three unset, so instances
     * built that way can only be used after onReceive.
     */
    private String reminderFire;
    private String reminderOpened;
    private String reminderCategory;

    public ReminderManager() {
    }

    public ReminderManager(Context context) {
        super();
        this.initFields(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Fields are filled on every broadcast because the system may create a fresh receiver
        // through the no-argument constructor.
        this.initFields(context);
        String action = intent.getAction();
        // After a reboot the alarm service holds no alarms from before, so every stored reminder
        // is scheduled again.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // device was rebooted, repopulate all the alarming reminders
            this.registerAlarmsForAllRemindersForApp();
        } else if (action.equals(reminderFire)) {
            // fire the notification
            Reminder r = ReminderManager.getReminderFromIntentExtras(intent);
            if (r != null) {
                this.buildAndShowNotification(r, context, intent.getData(), intent.getCategories());
            } else {
                CCLogger.warn(ReminderManager.TAG, "onReceive", String.format("No reminder data associated with notification. action = %s", reminderFire));
            }
        } else if (action.equals(reminderOpened)) {
            // open the URL
            Reminder r = ReminderManager.getReminderFromIntentExtras(intent);
            if (r != null) {
                String nxURL = this.getNXUrlForScheduleItemDetail(r);
                if (TextUtils.isEmpty(nxURL)) {
                    nxURL = "nx://home";
                }

                Class entityClass = Event.class;
                String key = r.getEventOid();
                Event event = (Event)SyncObject.findFirstByOid(entityClass, key);
                // Navigation happens only for an event already stored locally. It becomes the
                // selected event and is recorded as opened before the guide is launched.
                if(event != null && event.isDownloaded()) {
                    Event.setSelectedEvent(event);
                    new OpenedEvent(event).save();
                    Bundle extras = new Bundle();
                    extras.putParcelable("com.pelnenix.activeEvent", event);
                    Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                    launchIntent.setClass(ApplicationDelegate.getContext(), EventGuideController.class);
                    launchIntent.setData(intent.getData());
                    // NEW_TASK is required to start an activity from a receiver context.
                    // CLEAR_TASK starts the guide on a fresh task stack.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    launchIntent.putExtras(extras);
                    // The detail URL travels as an extra, so the guide can open it once the event
                    // is loaded.
                    launchIntent.putExtra("nx_url_to_open_next", nxURL);
                    launchIntent.putExtra("eventOid", key);
                    launchIntent.putExtra("com.pelnenix.activeEvent", event);
                    launchIntent.putExtra("com.pelnenix.extraData", extras);
                    context.startActivity(launchIntent);


                } else {
                    CCLogger.warn(ReminderManager.TAG, "openEventUrl", "event is not downloaded. Ignoring navigation.");
                }
            } else {
                CCLogger.warn(ReminderManager.TAG, "onReceive", String.format("No reminder data associated with notification. action = %s", reminderOpened));
            }
        }
    }

    /**
     * Schedules the reminders of each downloaded event in turn. It then clears the selected event,
     * because the per-event pass changes no selection but other code reads it.
     */
    private void registerAlarmsForAllRemindersForApp() {
        List<Event> allEvents = Event.getDownloadedEvents();
        if (allEvents.isEmpty()) {
            return;
        }

        Iterator it = allEvents.iterator();
        while(it.hasNext()) {
            Event event = (Event) it.next();
            this.registerAlarmsForAllRemindersForEvent(event.getOid());
        }
        Event.setSelectedEvent((Event)null);
    }

    private void initFields(Context context) {
        Resources res = context.getResources();
        String pkgName = context.getPackageName();
        // Each resource string is formatted with the package name, so the actions differ from one
        // app build to another.
        this.reminderFire = res.getString(R.string.cc_intent_reminder_fire, pkgName);
        this.reminderOpened = res.getString(R.string.cc_intent_reminder_opened, pkgName);
        this.reminderCategory = res.getString(R.string.cc_intent_reminder_category, pkgName);
    }

    private String getNXUrlForScheduleItemDetail(Reminder r) {
        if (r == null) {
            return null;
        } else {
            CompassUriBuilder nxUrlToOpen = new CompassUriBuilder();
            nxUrlToOpen.encodedPath("nx://detail");
            nxUrlToOpen.appendQueryParameter("tableName", r.getEntityTableName());
            nxUrlToOpen.appendQueryParameter("oid", r.getEntityRecordOid());
            return nxUrlToOpen.toString();
        }
    }

    /**
     * Index 0 of the dialog's choices means "no reminder" and removes any existing one. Any other
     * index is converted to a minute offset before starting.
     */
    public boolean dialogSelectedOptionAtIndexWithRemindable(int selectedIndex, IRemindable remindable, TrackedParameterContext reminderContext) {
        if (remindable == null) {
            return false;
        } else {
            return selectedIndex == 0 ?
                    this.removeReminderForRemindable(remindable, reminderContext) :
                    this.addOrUpdateReminderForRemindable(remindable, Reminder.reminderIntervalMinutesForIndex(selectedIndex), reminderContext);
        }
    }

    protected boolean addOrUpdateReminderForRemindable(IRemindable remindable, int offsetMinutes, TrackedParameterContext context) {
        // A selected event is required because a new reminder stores its oid and the alarm uses
        // its time zone.
        if (remindable == null || Event.getSelectedEvent() == null) {
            return false;
        }
        // A zero or negative offset is treated as turning the reminder off.
        if (offsetMinutes <= 0) {
            return this.removeReminderForRemindable(remindable, context);
        }
        Reminder reminder = Reminder.reminderForRemindable(remindable);
        // For a start of 10:00 and an offset of 15, the fire date is 9:45.
        Date fireDate = ReminderManager.fireDateForRemindableWithOffset(remindable, offsetMinutes);
        if (reminder == null) {
            // Analytics log only creation, with the offset in seconds: 30 minutes is sent as
            // "1800".
            AnalyticsEngine.logEventReminderSet(context, TrackedParameterValue.EVENT_REMINDER_SET_ACTION_CREATED, Integer.toString(offsetMinutes * 60), remindable.getTableName(), remindable.getOid());
        }

        boolean succeeded = true;
        if (reminder == null) {
            reminder = new Reminder(Event.getSelectedEventOid(), remindable, fireDate);
            long insertID = reminder.save();
            // For a new row, a negative insert id counts as failure. An update's save result is
            // not checked, so updates always report success.
            succeeded = insertID >= 0;
        } else {
            reminder.updateWithRemindable(remindable, fireDate);
            reminder.save();
        }

        if (succeeded) {
            // Scheduling with the same reminder replaces any earlier alarm for it, because the
            // rebuilt PendingIntent matches and FLAG_UPDATE_CURRENT reuses it.
            this.registerAlarmForReminder(reminder, fireDate, (AlarmManager)ApplicationDelegate.getContext().
                    getSystemService(Context.ALARM_SERVICE), Event.getSelectedEventTimeZone());
        }

        return succeeded;
    }

    protected boolean removeReminderForRemindable(IRemindable remindable, TrackedParameterContext context) {
        if (remindable == null) {
            return false;
        } else {
            Reminder reminder = Reminder.reminderForRemindable(remindable);
            // False when nothing is stored for this remindable, so the caller shows the failure
            // toast even though there was nothing to remove.
            if (reminder == null) {
                return false;
            } else {
                // The offset is logged in seconds to match creation: a 15-minute gap between start
                // and fire date gives 900.
                long offset = (reminder.getStartDatetime().getTime() - reminder.getFireDate().getTime()) / 1000;
                AnalyticsEngine.logEventReminderSet(context, TrackedParameterValue.EVENT_REMINDER_SET_ACTION_REMOVED, String.valueOf(offset), remindable.getTableName(), remindable.getOid());
                long deleteID = reminder.delete();
                boolean deleted = deleteID > 0;
                AlarmManager alarmManager = (AlarmManager)ApplicationDelegate.getContext().
                        getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    // The alarm is cancelled even if the delete reports no row, so a stale alarm
                    // does not fire.
                    alarmManager.cancel(this.getPendingIntentForReminder(reminder));
                }

                return deleted;
            }
        }
    }

    /**
     * Cancels the alarms of all stored reminders, then schedules only this event's reminders that
     * have not yet passed.
     */
    public void registerAlarmsForAllRemindersForEvent(String eventOid) {
        if (eventOid == null) {
            CCLogger.warn(ReminderManager.TAG, "registerAlarmsForAllRemindersForEvent: can\'t register alarms without selected event.");
        } else {
            Event selectedEvent = Event.findFirstByOid(Event.class, eventOid);
            if (selectedEvent == null) {
                return;
            }

            // The event's stored zone id is used to read each reminder's fire date in event-local
            // time.
            TimeZone eventTimeZone = TimeZone.getTimeZone(selectedEvent.getTimeZone());
            AlarmManager am = (AlarmManager)ApplicationDelegate.getContext().
                    getSystemService(Context.ALARM_SERVICE);
            if (am == null) {
                return;
            }

            this.removeAllReminderAlarms(am);
            List reminders = SyncObject.allObjectsOfClass(Reminder.class,
                    new DBContext.EventDb(eventOid));
            Date now = new Date();
            if (reminders.isEmpty()) {
                return;
            }

            Iterator it = reminders.iterator();

            while(it.hasNext()) {
                Reminder reminder = (Reminder)it.next();
                Date fireDate = reminder.getFireDate(eventTimeZone);
                if (fireDate == null) {
                    CCLogger.warn(ReminderManager.TAG, "registerAlarmsForAllRemindersForEvent: reminder has no fire date! reminder=" + reminder);
                } else {
                    Calendar nowCal = Calendar.getInstance(eventTimeZone);
                    nowCal.setTime(now);
                    Calendar fireCal = Calendar.getInstance(eventTimeZone);
                    fireCal.setTime(fireDate);
                    // Fire dates that are now or later are scheduled; reminders already in the
                    // past are skipped silently.
                    if (fireCal.compareTo(nowCal) >= 0) {
                        this.registerAlarmForReminder(reminder, fireDate, am, eventTimeZone);
                    }
                }
            }

        }
    }

    protected void removeAllReminderAlarms(AlarmManager alarmManager) {
        if(alarmManager == null) {
            return;
        }

        // Reads every stored Reminder and cancels a PendingIntent rebuilt for each one. Cancelling
        // an alarm that was never set has no effect.
        List reminders = SyncObject.allObjectsOfClass(Reminder.class);
        if (reminders == null) {
            return;
        }

        Iterator it = reminders.iterator();
        while (it.hasNext()) {
            Reminder reminder = (Reminder) it.next();
            alarmManager.cancel(this.getPendingIntentForReminder(reminder));
        }
    }

    /**
     * Silently does nothing on a null reminder, date or alarm manager.
     */
    protected void registerAlarmForReminder(Reminder reminder, Date fireDate, AlarmManager alarmManager, TimeZone eventTimeZone) {
        if(reminder == null || fireDate == null || alarmManager == null) {
            return;
        }

        Calendar fireCal = Calendar.getInstance(eventTimeZone);
        fireCal.setTime(fireDate);
        // RTC_WAKEUP fires at the wall-clock instant even when the device is asleep. The
        // calendar's zone does not change the millisecond value passed.
        alarmManager.set(AlarmManager.RTC_WAKEUP, fireCal.getTimeInMillis(), this.getPendingIntentForReminder(reminder));
    }

    protected Intent getIntentForReminder(Reminder reminder) {
        if (reminder == null) {
            return null;
        } else {
            Intent intent = new Intent(this.reminderFire);
            // From Android 8 on, manifest receivers no longer get most implicit broadcasts, so the
            // intent names this class explicitly.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                intent.setClass(ApplicationDelegate.getContext(),ReminderManager.class);
            }
            intent.addCategory(this.reminderCategory);
            // The data URI carries the entity oid, table name and selected event oid.
            // PendingIntents differ by data but not by extras, so this URI keeps each reminder's
            // alarm separate despite the shared request code 0.
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme(ApplicationDelegate.getContext().getString(R.string.cc_url_scheme_case_sensitive));
            uriBuilder.authority(ApplicationDelegate.getContext().getString(R.string.cc_intent_filter_reminder_host));
            uriBuilder.appendQueryParameter("entity_record_oid", reminder.getEntityRecordOid());
            uriBuilder.appendQueryParameter("entity_table_name", reminder.getEntityTableName());
            uriBuilder.appendQueryParameter("event_oid", Event.getSelectedEventOid());
            intent.setData(uriBuilder.build());
            this.addReminderToIntentExtras(reminder, intent);
            return intent;
        }
    }

    /**
     * The whole reminder is serialized into a byte array under the "reminderOid" key. A reminder
     * with no event oid gets no extra, and onReceive then logs a warning rather than notifying.
     */
    protected void addReminderToIntentExtras(Reminder r, Intent i) {
        if (r != null && r.getEventOid() != null) {
            byte[] reminderBytes = ParcelableUtility.toByteArray(r);
            i.putExtra("reminderOid", reminderBytes);
        }

    }

    /**
     * Returns null for a null intent or one with no extras at all. Otherwise it unparcels the
     * bytes with the Reminder creator.
     */
    protected static Reminder getReminderFromIntentExtras(Intent i) {
        if (i == null) {
            return null;
        } else if (i.getExtras() == null) {
            return null;
        } else {
            byte[] reminderData = i.getByteArrayExtra("reminderOid");
            return ParcelableUtility.toParcelable(reminderData, Reminder.CREATOR);
        }
    }

    protected PendingIntent getPendingIntentForReminder(Reminder reminder) {
        Intent intent = this.getIntentForReminder(reminder);
        // Request code 0 is shared by every reminder. Identity comes from the intent's action,
        // data and categories, and FLAG_UPDATE_CURRENT refreshes the extras of a matching intent.
        return PendingIntent.getBroadcast(ApplicationDelegate.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected void buildAndShowNotification(Reminder r, Context ctx, Uri uri, Set<String> categories) {
        if (r != null && ctx != null) {
            // Posts to a fixed "other notifications" channel id. From Android 8 on, that channel
            // must already exist for the notification to show.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "com.pelnenix.channel.OtherNotifications");
            builder.setContentTitle(r.getReminderTitle());
            builder.setContentText(r.getReminderText());
            builder.setSmallIcon(R.drawable.ic_stat_notify_pelnenix);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setAutoCancel(true);
            builder.setOnlyAlertOnce(true);
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setCategory(Notification.CATEGORY_EVENT);
            Notification notification = builder.build();
            PendingIntent tapIntent = this.getTapReminderIntent(r, ctx, uri, categories);
            if (tapIntent != null) {
                // The tap intent is attached after build, replacing the builder's empty content
                // intent.
                notification.contentIntent = tapIntent;
            }

            NotificationManager manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // The id comes from the reminder oid's hash, so a repeat for the same reminder
                // replaces its earlier notification rather than stacking.
                manager.notify(r.getOid().hashCode(), notification);
            }

        }
    }

    /**
     * The opened broadcast copies the fired intent's data and categories. Without them every
     * reminder's tap intent would match the same PendingIntent under request code 0, and they
     * would share extras.
     */
    private PendingIntent getTapReminderIntent(Reminder reminder, Context context, Uri uriForIntent, Set<String> categoriesForIntent) {
        if (reminder == null) {
            return null;
        } else {
            Intent intent = new Intent(this.reminderOpened);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                intent.setClass(ApplicationDelegate.getContext(),ReminderManager.class);
            }
            this.addReminderToIntentExtras(reminder, intent);
            if (uriForIntent != null) {
                intent.setData(uriForIntent);
            }

            if (categoriesForIntent != null) {
                for (final String category : categoriesForIntent) {
                    intent.addCategory(category);
                }
            }
            return PendingIntent.getBroadcast(context, 0, intent, 0);
        }
    }

    /**
     * The sign of the offset is dropped, so -15 and 15 both give a fire date 15 minutes before the
     * start. Returns null without a start date.
     */
    public static Date fireDateForRemindableWithOffset(IRemindable remindable, int offsetMinutes) {
        if (remindable != null && remindable.getStartDatetime() != null) {
            offsetMinutes = Math.abs(offsetMinutes);
            long MILLISECONDS_IN_A_MIN = 60000L;
            long startDateMilliseconds = remindable.getStartDatetime().getTime();
            long offsetDateMilliseconds = startDateMilliseconds - (long)offsetMinutes * MILLISECONDS_IN_A_MIN;
            return new Date(offsetDateMilliseconds);
        } else {
            return null;
        }
    }

    /**
     * Cancels the alarm of every stored reminder but leaves the reminder rows in place.
     */
    public void removeAllAlarmsForLogOut() {
        AlarmManager am = (AlarmManager)ApplicationDelegate.getContext().
                getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            this.removeAllReminderAlarms(am);
        }
    }
}
