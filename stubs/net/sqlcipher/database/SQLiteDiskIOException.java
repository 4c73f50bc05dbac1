// Stand-in for net.sqlcipher.database.SQLiteDiskIOException (SQLCipher for Android). Nothing is encrypted here;
// thrown in place of android.database.sqlite.SQLiteDiskIOException.
package net.sqlcipher.database;

public class SQLiteDiskIOException extends SQLiteException {
    public SQLiteDiskIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
