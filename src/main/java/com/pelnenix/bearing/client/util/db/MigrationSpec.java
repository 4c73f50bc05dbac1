package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import com.pelnenix.util.CCLogger;

import java.io.IOException;
import java.util.Arrays;

/**
 * A line of migrations of the event database: the asset folder of its scripts ("NNNNNNNNNN.sql.enc", run in
 * version order) and the table that holds the version the database has reached.
 */
public abstract class MigrationSpec {
    private static final String TAG = "MigrationSpec";

    /**
     * @return the asset folder of the scripts
     */
    public abstract String getPath();

    /**
     * @return the table with the reached version (column "version")
     */
    public abstract String getMigrationTable();

    /**
     * @return the script names in the asset folder, in version order
     */
    public String[] getMigrations(Context context) {
        try {
            String[] scripts = context.getAssets().list(getPath());
            if (scripts == null) {
                return new String[0];
            }
            Arrays.sort(scripts);
            return scripts;
        } catch (IOException e) {
            CCLogger.warn(TAG, "getMigrations", "no migrations in " + getPath());
            return new String[0];
        }
    }

    /** Migrations of the schema the server builds event databases with. */
    public static class EventSchemaSpec extends MigrationSpec {
        @Override
        public String getPath() {
            return "migrations/event";
        }

        @Override
        public String getMigrationTable() {
            return "schema_migrations";
        }
    }

    /** Migrations of the tables the app keeps in the event database for itself (the user's data). */
    public static class NativeSpec extends MigrationSpec {
        @Override
        public String getPath() {
            return "migrations/native";
        }

        @Override
        public String getMigrationTable() {
            return "native_schema_migrations";
        }
    }
}
