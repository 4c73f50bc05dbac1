/*
 * Creates a downloaded event through EventDatabases, then checks the Event read back from the app
 * database and an EventSetting saved twice under one name in the event's database.
 */
package com.pelnenix.bearing.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.EventDatabases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Models are saved to and found again in their database: the app database and the selected event's. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class SyncObjectTest {

    @Test
    public void modelsAreSavedAndFoundAgain() throws Exception {
        // Creates EVTsync as a downloaded event; the settings below are saved in that event's
        // database.
        EventDatabases.createDownloadedEvent("EVTsync");

        Event event = SyncObject.findFirstByOid(Event.class, "EVTsync");
        assertNotNull("event saved in the app database", event);
        assertEquals("Event EVTsync", event.getName());
        assertTrue(event.isDownloaded());
        assertTrue(event.featureEnabled(Event.Feature.SURVEY));

        // Saving the same name twice updates a single row: the second value replaces the first,
        // and the count for that name stays at 1.
        EventSetting.saveSettingValueForName("2", "lastTabViewedInSchedule", true);
        EventSetting.saveSettingValueForName("3", "lastTabViewedInSchedule", true);
        EventSetting setting = EventSetting.settingForName("lastTabViewedInSchedule");
        assertNotNull("setting saved in the event database", setting);
        // The saved row has been given an OID.
        assertNotNull(setting.getOid());
        assertEquals("3", setting.getAttributeValue());
        assertEquals(1, SyncObject.getCount(EventSetting.class, "attribute_name = ?", "lastTabViewedInSchedule"));
    }
}
