// Stand-in for net.sqlcipher.database.SQLiteException (SQLCipher for Android). Nothing is encrypted here; the
// stand-in SQLiteDatabase throws it in place of android.database.sqlite.SQLiteException.
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
