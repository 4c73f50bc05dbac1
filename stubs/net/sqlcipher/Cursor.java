// Stand-in for net.sqlcipher.Cursor (SQLCipher for Android). Nothing is encrypted here: the stand-in database
// hands out android.database.sqlite cursors, so callers take their android.database.Cursor branch.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
