// Stand-in for net.sqlcipher.SQLException (SQLCipher for Android). Nothing is encrypted here: the stand-in
// databases are plain SQLite (android.database.sqlite). Like SQLCipher's, it is not an android.database.SQLException.
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException() {
    }

    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
