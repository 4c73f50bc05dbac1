// Stand-in for net.sqlcipher.CursorIndexOutOfBoundsException (SQLCipher for Android). Nothing is encrypted here.
package net.sqlcipher;

public class CursorIndexOutOfBoundsException extends IndexOutOfBoundsException {
    public CursorIndexOutOfBoundsException(String message) {
        super(message);
    }
}
