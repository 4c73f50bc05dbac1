// Stand-in for net.sqlcipher.database.SQLiteDatabaseCorruptException (SQLCipher for Android). Nothing is encrypted
// here; thrown in place of android.database.sqlite.SQLiteDatabaseCorruptException.
package net.sqlcipher.database;

public class SQLiteDatabaseCorruptException extends SQLiteException {
    public SQLiteDatabaseCorruptException(String message, Throwable cause) {
        super(message, cause);
    }
}
