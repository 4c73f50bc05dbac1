package com.pelnenix.bearing.client.navigation;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.LaunchItem;

import java.util.HashSet;
import java.util.Set;

/**
 * Knows which urls of the selected event's launch items are locked (open to logged-in users only), so that
 * navigation can check a url without a database query. Loaded per event with {@link #load(String)}.
 */
public final class LockedContentService {

    /** Something that can tell whether a url is locked content; activities implement it. */
    public interface LockedContentVerifier {
        boolean isLocked(String url) throws InitializationError;
    }

    /** The service has not been loaded for the event asked about. */
    public static class InitializationError extends Exception {
        public InitializationError(String message) {
            super(message);
        }
    }

    private static String loadedEventOid;
    private static Set<String> lockedUrls;

    private LockedContentService() {
    }

    /**
     * Reads the locked launch items of the event (the selected one, whose database is open). Call off the main thread.
     */
    public static void load(String eventOid) {
        Set<String> urls = new HashSet<>();
        for (LaunchItem item : LaunchItem.findByCriteria(LaunchItem.class, "is_locked IN (1, '1', 't', 'true')")) {
            urls.add(item.getUrl());
        }
        synchronized (LockedContentService.class) {
            loadedEventOid = eventOid;
            lockedUrls = urls;
        }
    }

    public static synchronized boolean isLocked(String eventOid, String url) throws InitializationError {
        if (lockedUrls == null || !TextUtils.equals(eventOid, loadedEventOid)) {
            throw new InitializationError("locked content of event " + eventOid + " not loaded");
        }
        return lockedUrls.contains(url);
    }
}
