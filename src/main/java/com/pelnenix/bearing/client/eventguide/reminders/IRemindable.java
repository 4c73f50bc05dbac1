package com.pelnenix.bearing.client.eventguide.reminders;

import android.os.Parcelable;

import java.util.Date;

/**
 * Something the user can be reminded of before it starts: a session or a schedule item.
 */
public interface IRemindable extends Parcelable {

    /** @return the table of the item, e.g. "activities" */
    String getTableName();

    String getOid();

    Date getStartDatetime();
}
