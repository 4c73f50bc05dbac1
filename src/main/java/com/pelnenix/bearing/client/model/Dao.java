package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Fluent queries on the model tables: select rows of a model class, then change columns of those rows.
 */
public class Dao {
    private static final String TAG = "Dao";
    private static final Dao INSTANCE = new Dao();

    public static Dao getInstance() {
        return INSTANCE;
    }

    /**
     * @return the rows of the class's table matching the criteria (all for null), in that order, at most limit (0: all)
     */
    public <T extends SyncObject> Query<T> findAllBy(Class<T> clazz, String criteria, String orderBy, int limit) {
        return new Query<T>(clazz, criteria, orderBy, limit);
    }

    public static class Query<T extends SyncObject> {
        final Class<T> clazz;
        final String criteria;
        final String orderBy;
        final int limit;

        Query(Class<T> clazz, String criteria, String orderBy, int limit) {
            this.clazz = clazz;
            this.criteria = criteria;
            this.orderBy = orderBy;
            this.limit = limit;
        }

        /**
         * @return an update of the rows this query selects
         */
        public UpdateQuery<T> createUpdateQuery() {
            return new UpdateQuery<T>(this);
        }
    }

    public static class UpdateQuery<T extends SyncObject> {
        private final Query<T> query;
        private final List<Consumer<ContentValues>> suppliers = new ArrayList<Consumer<ContentValues>>();

        UpdateQuery(Query<T> query) {
            this.query = query;
        }

        /**
         * @param supplier puts the new column values
         */
        public UpdateQuery<T> addModifyColumnsSupplier(Consumer<ContentValues> supplier) {
            suppliers.add(supplier);
            return this;
        }

        /**
         * Runs the update.
         *
         * @return the number of rows changed
         */
        public int executeBatchable() {
            ContentValues values = new ContentValues();
            for (Consumer<ContentValues> supplier : suppliers) {
                supplier.accept(values);
            }
            String table = EntityMetadata.tableNameForClass(query.clazz);
            if (values.size() == 0 || table == null) {
                return 0;
            }
            String where = "pk IN (SELECT pk FROM " + table
                    + (query.criteria != null ? " WHERE " + query.criteria : "")
                    + (query.orderBy != null ? " ORDER BY " + query.orderBy : "")
                    + (query.limit > 0 ? " LIMIT " + query.limit : "") + ")";
            try {
                return StorageManager.getInstance().getDatabaseQueryHelper().update(
                        SyncObject.getDBContextTypeForClass(query.clazz), table, values, where, null);
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "executeBatchable", "update of " + table + " failed", e);
                return 0;
            }
        }
    }
}
