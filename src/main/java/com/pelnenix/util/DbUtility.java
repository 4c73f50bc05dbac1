package com.pelnenix.util;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.exception.DatabaseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Encryption of the app-level databases (those under the app's database path, e.g. "game.db"), all keyed by the
 * app database's keystore-protected password.
 */
public class DbUtility {
    private static final String TAG = "DbUtility";
    /** keystore alias and preference of the app-level database password */
    public static final String APP_DB_PASSWORD_ALIAS = "app-db-encrypted-password";
    private static final byte[] PLAIN_SQLITE_HEADER = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

    /**
     * @return the stored app-level password, or null if none is stored or it can't be read
     */
    public static String getStoredAppLevelDatabasePassword() {
        String encrypted = PreferencesHelper.getAppDbEncryptedPassword();
        KeyStoreHelper keyStoreHelper = new KeyStoreHelper();
        if (TextUtils.isEmpty(encrypted) || !keyStoreHelper.isKeyExisting(APP_DB_PASSWORD_ALIAS)) {
            return null;
        }
        return keyStoreHelper.decryptData(APP_DB_PASSWORD_ALIAS, encrypted);
    }

    /**
     * Stores the app-level password encrypted by the keystore.
     *
     * @return true if stored
     */
    public static boolean storeAppLevelDatabasePassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        KeyStoreHelper keyStoreHelper = new KeyStoreHelper();
        if (!keyStoreHelper.createKey(APP_DB_PASSWORD_ALIAS)) {
            return false;
        }
        String encrypted = keyStoreHelper.encryptData(APP_DB_PASSWORD_ALIAS, password);
        if (TextUtils.isEmpty(encrypted)) {
            return false;
        }
        PreferencesHelper.setAppDbEncryptedPassword(encrypted);
        return true;
    }

    /**
     * @return the app-level password, made and stored on first use; "" (no encryption) if it can't be stored,
     * since a key that is not kept could not open the database again
     */
    public static String getAppLevelDatabasePassword() {
        String password = getStoredAppLevelDatabasePassword();
        if (TextUtils.isEmpty(password)) {
            password = DatabaseHelper.generateRandomDatabasePassword();
            if (!storeAppLevelDatabasePassword(password)) {
                return "";
            }
        }
        return password;
    }

    /**
     * @return whether the app database file of that name is encrypted: it exists and lacks the plain SQLite header
     */
    public static boolean isDatabaseEncrypted(String dbName) {
        File file = ApplicationDelegate.getContext().getDatabasePath(dbName);
        if (!file.exists() || file.length() == 0) {
            return false;
        }
        byte[] header = new byte[PLAIN_SQLITE_HEADER.length];
        try (FileInputStream in = new FileInputStream(file)) {
            return in.read(header) != header.length || !Arrays.equals(header, PLAIN_SQLITE_HEADER);
        } catch (IOException e) {
            CCLogger.warn(TAG, "isDatabaseEncrypted", "unable to read " + dbName + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Encrypts the plain app database file of that name in place with the app-level password
     * (nothing to do if there is no file yet: it will be created with the password).
     *
     * @throws DatabaseException if it can't be encrypted
     */
    public static void encryptDatabase(String dbName) throws DatabaseException {
        File file = ApplicationDelegate.getContext().getDatabasePath(dbName);
        if (!file.exists()) {
            return;
        }
        File encrypted = new File(file.getParentFile(), dbName + ".encrypting");
        encrypted.delete();
        String password = getAppLevelDatabasePassword();
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), "", null, 0, null);
            int version = database.getVersion();
            database.execSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'",
                    encrypted.getAbsolutePath().replace("'", "''"), password.replace("'", "''")));
            database.rawExecSQL("SELECT sqlcipher_export('encrypted')");
            database.execSQL("DETACH DATABASE encrypted");
            database.close();
            database = null;

            SQLiteDatabase result = SQLiteDatabase.openDatabase(encrypted.getAbsolutePath(), password, null, 0, null);
            result.setVersion(version);
            result.close();
        } catch (RuntimeException e) {
            encrypted.delete();
            throw new DatabaseException("unable to encrypt " + dbName + ": " + e.getMessage(), e);
        } finally {
            if (database != null) {
                database.close();
            }
        }
        if (!file.delete() || !encrypted.renameTo(file)) {
            throw new DatabaseException("unable to replace " + dbName + " with its encrypted copy");
        }
    }
}
