package com.pelnenix.bearing.client.eventguide.schedule;

import com.pelnenix.bearing.client.eventguide.myschedule.export.CalendarExporter;
import com.pelnenix.bearing.client.model.ScheduleItem;

import java.util.List;

/**
 * Checks the user's schedule before it is exported to the device calendar.
 */
public class ScheduleExportHelper {

    /**
     * @return whether the items the export would write all have a start and an end (reads the database)
     */
    public ScheduleExportStatus doesMyScheduleItemsContainValidDate() {
        List<ScheduleItem> items = new CalendarExporter(null).getFilteredScheduleItem();
        if (items.isEmpty()) {
            return ScheduleExportStatus.EMPTY;
        }
        for (ScheduleItem item : items) {
            if (item.getStartDatetime() == null || item.getEndDatetime() == null) {
                return ScheduleExportStatus.INVALID_DATE;
            }
        }
        return ScheduleExportStatus.VALID;
    }
}
