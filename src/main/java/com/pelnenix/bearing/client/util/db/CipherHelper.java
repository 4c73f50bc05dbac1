/*
 * Loads SQLCipher's native libraries once per process; the flag is set only after loading returns,
 * so a failed load is tried again next call.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Loads SQLCipher's native libraries, once.
 */
public class CipherHelper {
    private static boolean loaded;

    public void loadLibs(Context context) {
        synchronized (CipherHelper.class) {
            if (!loaded) {
                SQLiteDatabase.loadLibs(context);
                loaded = true;
            }
        }
    }
}
