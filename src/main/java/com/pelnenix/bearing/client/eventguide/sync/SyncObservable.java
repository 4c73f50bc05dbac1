package com.pelnenix.bearing.client.eventguide.sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * The sync state the screens and the {@link SynchronizationClient} observe, as the sync messages set it:
 * 0 idle (a sync pass or a big sync finished), 1 down sync running, 2 big sync downloading, 3 big sync unpacking,
 * 4 big sync cleaning up, 5 big sync failed. A message may carry the names of the tables that changed; of those,
 * the tables whose data the client keeps in memory ({@link CategoryTypeMemo}) are kept as the changed tables.
 */
public class SyncObservable extends Observable {
    private int syncState;
    private volatile Map<String, Boolean> changedTables = new HashMap<>();

    public int getSyncState() {
        return syncState;
    }

    /** The memo tables the last message said changed, by name; true for a table open to all groups. */
    public Map<String, Boolean> getChangedTables() {
        return changedTables;
    }

    public boolean isOpenTable(String tableName) {
        return Boolean.TRUE.equals(changedTables.get(tableName));
    }

    void setSyncState(int syncState, Object data) {
        this.syncState = syncState;
        Map<String, Boolean> tables = new HashMap<>();   // a new map: the last one may still be read in the background
        if (data instanceof List) {
            for (Object tableName : (List<?>) data) {
                if (CategoryTypeMemo.isMemo(String.valueOf(tableName))) {
                    tables.put(String.valueOf(tableName), Boolean.FALSE);
                }
            }
        }
        changedTables = tables;
        setChanged();
        notifyObservers(data);
    }
}
