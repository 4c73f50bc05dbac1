/*
 * Builds an old app database by hand, runs DatabaseManager.inflateAndMigrateBundledAppDb on it,
 * and checks the result: the file's version, the bundled tables, which settings survive and the
 * old event row. The migration must finish before the call returns, because completion is read
 * straight after the call without any waiting.
 */
package com.pelnenix.bearing.client.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.net.ILongRunningProcessDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/** An old app database is replaced by the bundled one at the current version, keeping the user's data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class AppDatabaseMigrationTest {

    @Test
    public void bundledAppDatabaseReplacesOldOneAndKeepsUserData() {
        // Closed first, so no open handle points at the file that is about to be deleted and
        // rebuilt.
        StorageManager.getInstance().closeAppDatabase();
        File file = new File(DatabaseHelper.getAppDbFullPath());
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // A settings table with the usual row columns plus an extra obsolete_column.
        old.execSQL("CREATE TABLE app_settings (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid varchar(255), created_at datetime,"
                + " updated_at datetime, updated_by varchar(255), last_sync datetime, attribute_name varchar(255),"
                + " attribute_value text, is_user_setting boolean, obsolete_column text)");
        // Events with only a few columns; the migrated row must still give its name.
        old.execSQL("CREATE TABLE events (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid varchar(255), name varchar(255),"
                + " is_downloaded boolean, updated_by varchar(255))");
        // One user setting and one with is_user_setting 0: the first must survive and the second
        // must not.
        old.execSQL("INSERT INTO app_settings (oid, attribute_name, attribute_value, is_user_setting) VALUES"
                + " ('A1', 'pushOptIn', 'true', 1), ('A2', 'serverGivenSetting', 'x', 0)");
        old.execSQL("INSERT INTO events (oid, name, is_downloaded) VALUES ('EVTold', 'Old event', 0)");
        // The old file's version; after migration the file must report APP_DB_VERSION.
        old.setVersion(1100);
        old.close();

        final AtomicBoolean completed = new AtomicBoolean();
        // The delegate records completion. An error throws an AssertionError, so the test fails
        // with the migration's message.
        new DatabaseManager().inflateAndMigrateBundledAppDb(new ILongRunningProcessDelegate() {
            @Override
            public void processDidUpdateToPercentComplete(int percent) {
            }

            @Override
            public void processDidComplete(Object result) {
                completed.set(true);
            }

            @Override
            public void processDidError(String message, Exception e) {
                throw new AssertionError(message, e);
            }
        });

        assertTrue(completed.get());
        // A separate read-only handle reads the version straight from the file.
        SQLiteDatabase migrated = SQLiteDatabase.openDatabase(DatabaseHelper.getAppDbFullPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(AppDatabaseOpenHelper.APP_DB_VERSION, migrated.getVersion());
        migrated.close();
        // The old file never had a users table, so finding one shows the bundled schema is in
        // place.
        assertTrue("bundled schema", StorageManager.getInstance().getDatabaseQueryHelper().isTableExists("users", DBContext.DBContextType.APP));
        assertEquals("true", AppSetting.settingValueForName("pushOptIn"));
        assertNull("only user settings are kept", AppSetting.settingValueForName("serverGivenSetting"));
        // Event rows are carried over as well as user settings.
        Event event = SyncObject.findFirstByOid(Event.class, "EVTold");
        assertNotNull(event);
        assertEquals("Old event", event.getName());
    }
}
