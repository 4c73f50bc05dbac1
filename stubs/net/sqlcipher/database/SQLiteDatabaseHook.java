// Stand-in for net.sqlcipher.database.SQLiteDatabaseHook (SQLCipher for Android). Nothing is encrypted here:
// the stand-in SQLiteDatabase calls preKey/postKey right after opening its plain SQLite database.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
