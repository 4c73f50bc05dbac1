package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

/**
 * What the sync helpers share: the server's time of the last answer, and the sync times kept in the event's
 * settings (UTC, "yyyy-MM-dd HH:mm:ss.SSS").
 */
public abstract class AbstractSyncHelper {
    private Date lastResponseDate;

    /** @return the server's date (its Date header) of the last answer, or null */
    public Date getLastResponseDate() {
        return lastResponseDate;
    }

    protected void setLastResponseDate(Date lastResponseDate) {
        this.lastResponseDate = lastResponseDate;
    }

    /** @return the time kept in the event setting, or the distant past if there is none */
    protected static Date fetchSyncEventSetting(String name) {
        Date date = DateUtility.stringToDate(EventSetting.settingValueForName(name));
        return date != null ? date : new Date(0);
    }

    /** Keeps the time in the event setting; a null time is not kept. */
    public static void persistSyncEventSetting(String name, Date date) {
        if (date != null) {
            EventSetting.saveSettingValueForName(DateUtility.DateFormatHolder.formatFor("yyyy-MM-dd HH:mm:ss.SSS").format(date), name);
        }
    }
}
