/*
 * Lets many listeners watch content URIs through one ContentObserver. Listeners are grouped per
 * URI, and the shared observer is registered for a URI when its first listener arrives. A change
 * to a watched URI is then passed to each listener of that URI. Changes arrive on the Handler of
 * the thread that built this object, so that thread needs a Looper.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.pelnenix.bearing.client.util.db.CCContentObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UriChangeObserver implements CCContentObserver.ContentObserverWrapper {

    public interface ChangeObserver {
        void onChange(Uri uri);
    }

    private Context context;
    private CCContentObserver uriObserver;
    private ContentObserver contentObserver;
    private Map<Uri, List<ChangeObserver>> changeObservers;

    public UriChangeObserver(Context context) {
        this.context = context;
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Changes for URIs with no listeners are ignored. The list is copied so that a
                // listener may add or remove listeners during the callback.
                if (changeObservers.containsKey(uri)) {
                    List<ChangeObserver> ccChangeObservers = new ArrayList<>(changeObservers.get(uri));
                    for (int i = 0; i < ccChangeObservers.size(); i++) {
                        ccChangeObservers.get(i).onChange(uri);
                    }
                }
            }
        };
        uriObserver = new CCContentObserver(this);
        changeObservers = new HashMap<>();
    }

    @Override
    public ContentObserver getContentObserver() {
        return contentObserver;
    }

    @Override
    public Context getContext() {
        return context;
    }

    public void addUriObserver(Uri uri, ChangeObserver changeObserver) {

        List<ChangeObserver> ccChangeObservers;
        if (!changeObservers.containsKey(uri)) {
            ccChangeObservers = new ArrayList<>();
            changeObservers.put(uri, ccChangeObservers);
            // Registers once per URI, for that exact URI only and not its descendants.
            uriObserver.registerSelf(uri, false);
        }
        else {
            ccChangeObservers = changeObservers.get(uri);
        }

        // A listener added twice is called twice and must be removed twice.
        ccChangeObservers.add(changeObserver);
    }

    public void removeUriObserver(Uri uri, ChangeObserver changeObserver) {

        List<ChangeObserver> ccChangeObservers;
        // Expects the URI to have been added before. One occurrence of the listener is removed.
        ccChangeObservers = changeObservers.get(uri);

        ccChangeObservers.remove(changeObserver);
        if (ccChangeObservers.isEmpty()) {
            changeObservers.remove(uri);
        }

        // Unregistration happens only after the last listener of the last URI is gone.
        if (changeObservers.isEmpty()) {
            uriObserver.unregisterSelf();
        }
    }
}
