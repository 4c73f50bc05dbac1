package com.pelnenix.bearing.client.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Gives AES ciphers whose key is made once per key name and kept by the subclass. By default the keys are kept
 * (Base64, columns key_name, key_value) in the event database table the subclass names.
 */
public abstract class SecureKey {
    private static final String TAG = "SecureKey";
    private static final String ALGORITHM = "AES";

    /**
     * @return the event database table that keeps the keys
     */
    protected abstract String getTableName();

    /**
     * @return the key kept for the name, made and kept on first use
     */
    protected byte[] generateKey(String keyName) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        Cursor cursor = queryHelper.cursorForRawQuery("SELECT key_value FROM " + getTableName() + " WHERE key_name = ?",
                new String[]{keyName}, DBContext.DBContextType.EVENT);
        try {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return Base64.decode(cursor.getString(0), Base64.NO_WRAP);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        byte[] key = getEncodedKey(keyName);
        ContentValues values = new ContentValues();
        values.put("key_name", keyName);
        values.put("key_value", Base64.encodeToString(key, Base64.NO_WRAP));
        queryHelper.insertWithOnConflict(DBContext.DBContextType.EVENT, getTableName(), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return key;
    }

    /**
     * @return a new random 256 bit AES key
     */
    protected byte[] getEncodedKey(String keyName) throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
        generator.init(256);
        return generator.generateKey().getEncoded();
    }

    /**
     * @return a cipher in the given mode (Cipher.ENCRYPT_MODE / DECRYPT_MODE) with the name's key, null if there is no key
     */
    protected Cipher getCipher(int mode, String keyName) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        byte[] key;
        try {
            key = generateKey(keyName);
        } catch (UnsupportedEncodingException e) {
            CCLogger.error(TAG, "getCipher", "unable to get key " + keyName, e);
            return null;
        }
        if (key == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(mode, new SecretKeySpec(key, ALGORITHM));
        return cipher;
    }
}
