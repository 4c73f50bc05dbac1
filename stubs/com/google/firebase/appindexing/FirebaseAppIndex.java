// Stand-in for Firebase App Indexing's FirebaseAppIndex (no Google server here): no URL is ever put in an on-device
// index by this app, so remove() has nothing to take out and hands back a completed Task.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    public Task<Void> remove(String... urls) {
        return Tasks.forResult(null);
    }
}
