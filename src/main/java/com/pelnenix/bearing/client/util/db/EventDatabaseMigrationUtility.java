/*
 * Migrates one event's encrypted SQLite database to newer schema versions by running versioned SQL
 * scripts. migrate first copies the database file aside and then asks getMigrationScriptsToRun
 * which scripts apply. It runs them one at a time through runMigration in list order and stops at
 * the first failure, then either deletes the copy or moves it back over the database. Which
 * scripts apply depends on whether the spec's migration table exists and, if it does, on the
 * version stored there compared with the ten-digit version at the start of each script name.
 * migrateDatabaseTo300 applies the schema asset first, then the event migration spec, then the
 * native one.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import de.greenrobot.dao.DbUtilsKt;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.sqlcipher.database.SQLiteDiskIOException;
import net.sqlcipher.database.SQLiteException;

public class EventDatabaseMigrationUtility {
    private static final String TAG = "EventDatabaseMigrationUtility";
    /** the event database's schema, every statement of it can be run again */
    public static final String EVENT_SCHEMA_ASSET = "databases/event_schema.sql";
    /**
     * Held weakly so the utility does not keep the context alive; once it is cleared,
     * getMigrationScriptsToRun returns null and runMigration returns GENERAL_ERROR.
     */
    private WeakReference<Context> contextRef;
    /**
     * Open writable handle to the event database; every query and script in this class runs
     * against it.
     */
    private SQLiteDatabaseHolder db;
    /**
     * Supplies the script names, the folder they are read from and the name of the table holding
     * the current version.
     */
    private MigrationSpec spec;

    /**
     * Result of a backup, a single script or a whole migration; only makeBackup produces
     * OUT_OF_SPACE_ERROR.
     */
    public enum MigrationStatus {
        SUCCESS,
        OUT_OF_SPACE_ERROR,
        GENERAL_ERROR
    }

    public EventDatabaseMigrationUtility(@NonNull final Context context, @NonNull final SQLiteDatabaseHolder db, @Nullable final MigrationSpec spec){
        this.contextRef = new WeakReference<>(context);
        this.db = db;
        // A null handle is rejected here despite the annotation; migrate catches this exception
        // and reports GENERAL_ERROR.
        if (this.db == null) {
            throw new IllegalStateException("database cannot be null while migrating");
        }
        // Without a spec the event schema migrations are used.
        if (spec == null) {
            this.spec = new MigrationSpec.EventSchemaSpec();
        } else {
            this.spec = spec;
        }
    }

    public EventDatabaseMigrationUtility(@NonNull final Context context, @NonNull final String eventOid, @Nullable final MigrationSpec spec) {
        // Looks up the writable handle for the event's database; when that lookup yields null, the
        // check in the other constructor throws.
        this(context,
                StorageManager.getInstance().getWritableDatabaseForDBContext(new DBContext.EventDb(eventOid)),
                spec);
    }

    // This will return the list of sql scripts to run.
    // If there are no scripts, an empty array list will be returned.
    // If the schema version cannot be read, this will return null.
    @Nullable
    public List<String> getMigrationScriptsToRun() {
        List<String> migrationsToRun = new ArrayList<>();

        Context context = contextRef.get();
        if (context == null) {
            CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts - context was destroyed");
            return null;
        }

        // Get the list of scripts
        String[] scripts = spec.getMigrations(context);

        try {
            // first check if the migration table exists
            // If not - this would imply an old legacy database
            // that needs all the migrations applied.
            if (!schemaMigrationsTableExists()) {
                logMessageInDebugModeOnly("getMigrationScriptsToRun",
                        "Running all migration scripts.");
                // With no migration table, every script ending in .sql.enc is returned in the
                // order the spec listed them, whatever version its name carries.
                return Arrays.asList(scripts).stream().filter(s -> s.endsWith(".sql.enc")).collect(Collectors.toList());
            }
        }
        catch (MigrationException e) {
            CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts due to migration error", e);
            return null;
        }


        // A query error while reading the version is not caught here and reaches the caller.
        int migrationVersion = getSchemaVersion();
        logMessageInDebugModeOnly("getMigrationScriptsToRun",
                "Running scripts to migrate from schema version = " + migrationVersion);

        // A missing row gives -1 and a stored 0 is treated the same way, so both make the caller
        // stop with null.
        if (migrationVersion <= 0) {
            // The schema version could not be read.
            // Indicate failure
            CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts - schema version could not determined");
            return null;
        }

        if (scripts.length > 0) {
            for (String script: scripts) {
                int scriptVersion = getVersionFromName(script);

                logMessageInDebugModeOnly("getMigrationScriptsToRun", "Verifying migration = " + script);
                // A script whose name has no readable version is logged and left out, and the rest
                // of the list is still built.
                if (scriptVersion > 0) {

                    // Only scripts newer than the stored version are kept: with stored version 3,
                    // 0000000002.sql.enc is skipped and 0000000004.sql.enc is added, in the spec's
                    // array order.
                    if (migrationVersion < scriptVersion) {
                        logMessageInDebugModeOnly("getMigrationScriptsToRun",
                                "Adding migration = " + script);
                        migrationsToRun.add(script);
                    }
                }
                else {
                    CCLogger.error(TAG, "getMigrationScriptsToRun", "Unable to get migration scripts due to invalid script = " + script);
                }
            }
        }
        else {
            logMessageInDebugModeOnly("getMigrationScriptsToRun", "No migration scripts to run.");
        }

        // Empty when nothing is newer than the stored version.
        return migrationsToRun;
    }

    // This will get the first 10 characters from
    //   the scriptName and try to convert them to an int.
    // Script names must start with a 10 digit version followed by .sql.enc
    //   For example, 0000000001.sql.enc is OK
    int getVersionFromName(String scriptName) {
        // The name needs at least 18 characters, the 8 of the suffix plus 10 digits:
        // 0000000012.sql.enc gives 12, 12.sql.enc is too short and gives -1, and a non-numeric
        // prefix fails parsing and gives -1.
        if (scriptName.endsWith(".sql.enc") &&
                (scriptName.length() >= (".sql.enc".length() + 10))) {
            String version = scriptName.substring(0, 10);
            try {
                return Integer.parseInt(version);
            } catch (NumberFormatException nfe) {
                CCLogger.error(TAG, "getVersionFromName", "Invalid version in name = " + scriptName);
                return -1;
            }
        }
        return -1;
    }

    // This will return the version found.
    // A return of -1 indicates no version found
    private int getSchemaVersion() {
        int schemaVersion = -1;

        Cursor cursor = null;
        try {
            // Reads the version row of the spec's migration table.
            String query = "select version from " + spec.getMigrationTable();
            // A platform SQLiteDatabase is queried through SQLiteInstrumentation; any other holder
            // runs the query itself.
            cursor = (Object) db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)db, query, null) : db.rawQuery(query, null);
            if (cursor != null) {
                // Only the first row is read; an empty table leaves the result at -1.
                if (cursor.moveToFirst()) {
                    schemaVersion = cursor.getInt(0);
                }
            }
        }
        finally {
            // The cursor is closed even when reading throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return schemaVersion;
    }

    // This will return true or false indicating if the migrations table exists or not.
    private boolean schemaMigrationsTableExists () throws MigrationException {
        boolean exists = false;

        // sqlite_master lists every table, so a non-empty result means the migration table is
        // present.
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + spec.getMigrationTable() + "'";

        Cursor cursor = null;
        try {
            cursor = (Object) db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)db, query, null) : db.rawQuery(query, null);
            // A null cursor counts as the table being absent.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                exists = true;
            }
        }
        catch (SQLiteDiskIOException sqldiex) {
            // We'll let the caller decide how to handle it
            throw new MigrationException("Unable to check schema due to sqlite disk i/o error", sqldiex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return exists;
    }


    // This will return SUCCESS if the script ran successfully, otherwise it
    // will return GENERAL_ERROR
    public MigrationStatus runMigration(String migrationFileName) {
        MigrationStatus migrationStatus;

        Context context = contextRef.get();
        if (context == null) {
            return MigrationStatus.GENERAL_ERROR;
        }

        try {
            // The script is read from the spec's folder, for example that folder path plus
            // /0000000004.sql.enc; the returned statement count is only logged.
            int numberOfLinesExecuted = DbUtilsKt.executeSqlScript(context, db, spec.getPath() + "/" + migrationFileName);
            logMessageInDebugModeOnly("runMigration", "Successfully ran " + numberOfLinesExecuted + " statements in " + migrationFileName + " during migration.");
            migrationStatus = MigrationStatus.SUCCESS;
        }
        catch (SQLException sqlex) {
            // All three failure kinds map to GENERAL_ERROR, so the caller only has to compare the
            // result with SUCCESS.
            CCLogger.error(TAG, "runMigration", "Unable to run migration " + migrationFileName + " due to sql error.", sqlex);
            migrationStatus = MigrationStatus.GENERAL_ERROR;
        }
        catch (IOException ioex) {
            CCLogger.error(TAG, "runMigration", "Unable to run migration " + migrationFileName + " due to I/O error.", ioex);
            migrationStatus = MigrationStatus.GENERAL_ERROR;
        }
        catch (SQLiteException sqliteex) {
            CCLogger.error(TAG, "runMigration", "Unable to run migration " + migrationFileName + " due to sqlcipher error.", sqliteex);
            migrationStatus = MigrationStatus.GENERAL_ERROR;
        }

        return migrationStatus;
    }

    // This will make a copy of the source file using FileManager.copy
    public MigrationStatus makeBackup(File sourceFile, File destinationFile) {
        // Starts as GENERAL_ERROR, which then covers null files, a copy of zero bytes and any I/O
        // error other than a full disk.
        MigrationStatus migrationStatus = MigrationStatus.GENERAL_ERROR;

        if ((sourceFile != null) && (destinationFile != null)) {
            // Requires the database size plus one million bytes: a 5,000,000-byte database needs
            // 6,000,000 usable bytes in the target folder.
            long bytesNeeded = 1000000 + sourceFile.length();

            // Verify that there is space in the backup directory to create the backup
            File backupDir = destinationFile.getParentFile();
            // With no parent folder the space check is skipped and the copy is tried anyway.
            if ((backupDir != null) && (backupDir.getUsableSpace() < bytesNeeded)) {
                migrationStatus = MigrationStatus.OUT_OF_SPACE_ERROR;
            }
            else {
                try {
                    // FileManager.copy reports the bytes copied; zero bytes does not count as a
                    // backup.
                    long bytesCopied = FileManager.copy(sourceFile, destinationFile);
                    if (bytesCopied > 0) {
                        migrationStatus = MigrationStatus.SUCCESS;
                    }
                }
                catch (IOException ioex) {
                    // Only this exact message is reported as a full disk; any other IOException
                    // stays GENERAL_ERROR.
                    if (ioex.getMessage() != null && ioex.getMessage().equals("No space left on device")) {
                        migrationStatus = MigrationStatus.OUT_OF_SPACE_ERROR;
                    }
                }
            }
        }

        return migrationStatus;
    }

    public static MigrationStatus migrate (@NonNull Context context, @NonNull String eventOid) {
        // Uses the event schema spec.
        return migrate(context, eventOid, new MigrationSpec.EventSchemaSpec());
    }

    public static MigrationStatus migrate (@NonNull Context context, @NonNull String eventOid, MigrationSpec spec) {
        MigrationStatus migrationStatus;
        try {
            EventDatabaseMigrationUtility migrator = new EventDatabaseMigrationUtility(
                    context,
                    eventOid,
                    spec
            );

            // Without a path on disk there is nothing to back up, so no script runs.
            String eventFullDBPath = DatabaseHelper.getEventDBFullPathForOid(eventOid);
            if (null == eventFullDBPath) {
                return MigrationStatus.GENERAL_ERROR;
            }
            File eventDatabaseFile = new File(eventFullDBPath);
            // The copy sits beside the database, with .copy appended to its full path.
            String backupPath = eventFullDBPath + ".copy";
            File eventDatabaseBackup = new File(backupPath);
            // The copy is made before any script runs so that a failed script can be undone by
            // restoring it.
            migrationStatus = migrator.makeBackup(eventDatabaseFile, eventDatabaseBackup);

            // If the backup cannot be completed, migrating will not continue
            if (migrationStatus == MigrationStatus.SUCCESS) {
                // Null means the scripts could not be determined; an empty list leaves the status
                // at SUCCESS, so only the copy is deleted.
                List<String> scripts = migrator.getMigrationScriptsToRun();
                if (null == scripts) {
                    return MigrationStatus.GENERAL_ERROR;
                }
                for (String scriptFilePath : scripts) {
                    migrationStatus = migrator.runMigration(scriptFilePath);
                    if (migrationStatus != MigrationStatus.SUCCESS) {
                        // The first failing script stops the loop, and no later script runs.
                        break;
                    }
                }

                // if anything failed, revert to backup version.
                if (migrationStatus != MigrationStatus.SUCCESS) {
                    // revert to the backup
                    if (!eventDatabaseFile.delete() ||
                            !eventDatabaseBackup.renameTo(eventDatabaseFile)) {

                        // Reached when the database could not be deleted or the copy could not be
                        // renamed over it; in either case the copy stays where it is.
                        CCLogger.error(EventDatabaseMigrationUtility.TAG, "migrateAndLaunchEvent",
                                "Unable to restore backup = " + backupPath +
                                        " to source = " + eventFullDBPath);
                    } else {
                        eventDatabaseBackup.delete();
                    }
                } else {
                    // migration was successful. The backup is not needed
                    eventDatabaseBackup.delete();
                }
            }
            // When the backup failed, this returns its OUT_OF_SPACE_ERROR or GENERAL_ERROR, and no
            // script has run.
            return migrationStatus;
        } catch (IllegalStateException e) {
            // Raised by the constructor when no writable database handle could be obtained.
            CCLogger.error(TAG, "doInBackground: ", e.getMessage());
        }

        return MigrationStatus.GENERAL_ERROR;
    }

    /**
     * Brings the event database to the current schema: the schema script (every statement of it can be run
     * again) adds what an older database lacks, then the event schema and native migrations run.
     */
    public static MigrationStatus migrateDatabaseTo300(@NonNull String eventOid) {
        Context context = ApplicationDelegate.getContext();
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(new DBContext.EventDb(eventOid));
        // Without a handle neither the schema script nor the migrations can run.
        if (db == null) {
            return MigrationStatus.GENERAL_ERROR;
        }
        try {
            // Runs before either migration, so those scripts see a database that already has the
            // full schema.
            DbUtilsKt.executeSqlScript(context, db, EVENT_SCHEMA_ASSET);
        } catch (IOException | SQLException | SQLiteException e) {
            CCLogger.error(TAG, "migrateDatabaseTo300", "Unable to apply the event schema", e);
            return MigrationStatus.GENERAL_ERROR;
        }
        MigrationStatus status = migrate(context, eventOid);
        // The native migrations run only if the event schema migrations succeed; otherwise their
        // failure status is returned unchanged.
        return status == MigrationStatus.SUCCESS ? migrate(context, eventOid, new MigrationSpec.NativeSpec()) : status;
    }

    private void logMessageInDebugModeOnly(@NonNull String methodName, @Nullable String message) {
    }
}
