// Stand-in for net.sqlcipher.DatabaseUtils (SQLCipher for Android): hands on to android.database.DatabaseUtils.
// Nothing is encrypted here.
package net.sqlcipher;

import android.content.ContentValues;

public final class DatabaseUtils {
    private DatabaseUtils() {
    }

    public static void cursorRowToContentValues(Cursor cursor, ContentValues values) {
        android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
    }
}
