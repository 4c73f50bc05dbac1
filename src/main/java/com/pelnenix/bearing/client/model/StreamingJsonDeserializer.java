package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.sync.ContentValuesRecycler;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a JSON array whose elements each wrap one row in a single named field, e.g. [{"name":
 * {"oid": ..., ...}}], and writes the rows into the table set by initWithDatabaseTable. Only oid
 * and fields matching a column of that table are kept.
 */
public class StreamingJsonDeserializer {

    private static final String TAG = "StreamingJsonDeserializer";
    private JsonFactory jfactory = new JsonFactory();
    private List<String> columns;
    /**
     * This count is reset at the start of each deserializeAndSaveObjects call. Like exception, it
     * is per instance, so one instance handles one stream at a time.
     */
    protected long affectedRows;
    private ContentValuesRecycler recycler;
    protected Exception exception;
    private DatabaseQueryHelper databaseQueryHelper;
    String tableName;

    public StreamingJsonDeserializer() {

    }

    public StreamingJsonDeserializer(String tableName) {
        this.tableName = tableName;
        initWithDatabaseTable(tableName);
    }

    public DatabaseQueryHelper getDatabaseQueryHelper() {
        if (databaseQueryHelper == null) {
            databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        }
        return databaseQueryHelper;
    }

    public ContentValuesRecycler getContentValuesRecycler() {
        if (recycler == null) {
            recycler = new ContentValuesRecycler();
        }

        return recycler;
    }

    /**
     * Initialize this instance of StreamingJSONDeserializer using the given database table name. This is used to determine what fields
     * (read: columns) will be parsed and stored.
     *
     * @param tableName
     */
    public void initWithDatabaseTable(String tableName) {
        this.tableName = tableName;
        columns = columnsForTable(tableName);
    }

    List<String> columnsForTable(String tableName) {
        if (tableName == null) {
            return Collections.emptyList();
        }
        DatabaseQueryHelper databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        Cursor cursor = null;
        try {
            // Identifiers cannot be bound as parameters, so the name is formatted in. LIMIT 1 is
            // enough because the cursor reports column names even when the table holds no rows.
            cursor = databaseQueryHelper.cursorForRawQuery(String.format("SELECT * FROM %s LIMIT 1", tableName));
            if (cursor == null) return Collections.emptyList();
            return Arrays.asList(cursor.getColumnNames());
        } catch (DatabaseException e) {
            // A failing query yields no columns, leaving buildObject to keep only the whitelisted
            // fields.
            return Collections.emptyList();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns a list of all the oids found in the given JSON stream
     */
    protected List<String> oidsAffected(String jSonStream) {

        List<String> oids = null;

        JsonParser jParser = null;
        try {
            jParser = jfactory.createParser(jSonStream);

            // start reading an array
            if (jParser.nextToken() == JsonToken.START_ARRAY) {

                // loop through the tokens until you reach the end of the array
                while (jParser.nextToken() != JsonToken.END_ARRAY) {
                    // push through to get the first object
                    if (jParser.getCurrentToken() == JsonToken.START_OBJECT) {
                        // Steps from the element's START_OBJECT onto its wrapping field name;
                        // buildObject then steps onto the inner object.
                        jParser.nextToken();
                        ContentValues cv = buildObject(jParser, "oid");
                        if (cv != null) {
                            if (oids == null) {
                                oids = new ArrayList<>();
                            }
                            oids.add(cv.getAsString("oid"));
                            // The oid is already in the list, so the values can go back to the
                            // pool.
                            getContentValuesRecycler().recycle(cv);
                        }
                    }
                    jParser.nextToken(); // read the next end object token
                }
            }
        } catch (IOException e) {
            // Oids read before the error are still returned.
            CCLogger.error(TAG, "oidsAffected: ", "encountered error " + e.getMessage());
        } finally {
            if (jParser != null) {
                try {
                    jParser.close();
                } catch (IOException e) {
                    // Just ignore this
                }
            }
        }

        // return an empty list if null
        return oids != null ? oids : Collections.emptyList();

    }

    /**
     * Deserializes the objects in the JSON array of the jSonStream and saves them to the event database.
     *
     * @return the number of rows affected
     * @see #buildObject(com.fasterxml.jackson.core.JsonParser, String...)
     */
    public long deserializeAndSaveObjects(String jSonStream) throws SyncException, DatabaseException {
        // fetch the pks of the rows that already exist for these oids before our logic begins

        Map<String, String> oidPkMap = getExistingOids(jSonStream);

        // reset the affected rows count to 0
        affectedRows = 0;
        JsonParser jParser = null;

        try {
            jParser = jfactory.createParser(jSonStream);
            // the objects are saved in batches, each in its own transaction
            if (jParser.nextToken() == JsonToken.START_ARRAY) {
                // Each pass runs one transaction of at most 200 elements. A batch that stops at
                // the limit leaves the parser on an element's closing token, so the loop
                // continues. Only reaching END_ARRAY ends it. With exactly 200 elements, a final
                // pass sees END_ARRAY at once and saves nothing.
                while (jParser.getCurrentToken() != JsonToken.END_ARRAY ) {
                    boolean success = getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new ObjectDBTransaction(jParser, oidPkMap));
                    // The exception field is reset by each ObjectDBTransaction constructor, so it
                    // reflects this batch only. A SyncException, such as a table name mismatch, is
                    // passed through as is; other errors are wrapped.
                    if (!success && exception instanceof SyncException) {
                        throw (SyncException) exception;
                    } else if (!success && exception != null) {
                        throw new SyncException(exception);
                    }
                }
            }
        } catch (IOException e) {
            // A read error ends the stream; the count of rows saved so far is still returned.
            e.printStackTrace();
        } finally {
            if (jParser != null) {
                try {
                    jParser.close();
                } catch (IOException e) {
                    /* dropping because we're closing */
                }
            }
        }

        return affectedRows;
    }

    /**
     * Saves the next batch of elements from a shared parser, so batches must run in order on the
     * same parser. Errors are stored in the outer exception field and reported by returning false.
     */
    class ObjectDBTransaction extends DBTransaction {

        JsonParser jParser;
        Map<String, String> oidPkMap;
        /**
         * This flag is per instance, so the table name is checked on the first element of each
         * batch, not on every element.
         */
        boolean hasVerifiedTableName = false;

        ObjectDBTransaction(JsonParser jParser, Map<String, String> oidPkMap) {
            this.jParser = jParser;
            this.oidPkMap = oidPkMap;
            exception = null;
        }

        @Override
        public boolean runWithDb(SQLiteDatabaseHolder dbHolder) {

            int objectCount = 0;

            try {

                while (objectCount < 200 && jParser.nextToken() != JsonToken.END_ARRAY) {

                    // push through to get the first object
                    if (jParser.getCurrentToken() == JsonToken.START_OBJECT) {
                        jParser.nextToken();

                        if (!hasVerifiedTableName) {
                            String elementName = jParser.getCurrentName();
                            tableNameMatches(elementName);
                            hasVerifiedTableName = true;
                        }

                        ContentValues object = buildObject(jParser, "oid");
                        if (object != null) {
                            // An oid already stored gets its current pk, so the row is written
                            // back under that pk.
                            insertMatchingPk(oidPkMap, object);
                            object.put("updated_by", "S");
                            // With CONFLICT_REPLACE the call returns the new row id, or -1 on
                            // failure; only positive results are counted. This local shadows the
                            // outer counter, hence the qualified access below.
                            long affectedRows = saveObject(object);
                            if (affectedRows > 0) {
                                StreamingJsonDeserializer.this.affectedRows++;
                            }
                            getContentValuesRecycler().recycle(object);
                            /* read the final ending object token */
                            jParser.nextToken();
                        }
                    } else {
                        // Any token that is not an element object is skipped, so the loop keeps
                        // advancing.
                        jParser.nextToken();
                    }

                    objectCount++;
                }

            } catch (IOException | SyncException e) {
                e.printStackTrace();
                exception = e;
                return false;
            }

            return true;

        }

    }

    private Map<String, String> getExistingOids(String jSonStream) {

        List<String> oidsAffected = oidsAffected(jSonStream);

        String whereClause = buildWhereClause(oidsAffected.size());

        /* if the list is larger than 500 items, the query is broken up into batches of at most 500 oids.
         */
        Map<String, String> oids = null;

        // Each query binds at most 500 oids, below SQLite's default limit on bound parameters. For
        // 1,201 oids, ceil(1201 / 500) = 3 queries, over index ranges [0, 500), [500, 1000) and
        // [1000, 1201).
        if (oidsAffected.size() > 500) {

            String[] oidParams = oidsAffected.toArray(new String[oidsAffected.size()]);

            // get the number of iterations needed to build the query by rowcount keys : (total rows / bucket size)
            int queryLoops = (int) Math.ceil(oidsAffected.size() / 500f);
            int min = 0;
            int max = 500;
            String oidsForQuery = buildWhereClause(max);

            Cursor cursor = null;

            for (int i = 0; i < queryLoops; i++) {

                // The last range is cut to the list end; in the example max goes from 1500 to
                // 1201.
                if (max > oidsAffected.size()) {
                    max = oidsAffected.size();
                }

                try {
                    cursor = getDatabaseQueryHelper().cursorForQuery(tableName, new String[]{"oid", "pk"}, oidsForQuery, Arrays.copyOfRange(oidParams, min, max), null, null, null, DBContext.DBContextType.EVENT);
                    if (cursor == null) {
                        // A missing cursor discards pks already collected from earlier batches.
                        return Collections.emptyMap();
                    }

                    while (cursor.moveToNext()) {
                        if (oids == null) {
                            oids = new HashMap<String, String>();
                        }
                        String pk = cursor.getString(cursor.getColumnIndex("pk"));
                        oids.put(cursor.getString(cursor.getColumnIndex("oid")), pk);
                    }

                    // increment our bucket limits
                    min += 500;
                    max += 500;
                } catch (DatabaseException e) {
                    // A failed batch drops the pks gathered so far; later batches still add
                    // theirs.
                    if (oids != null) {
                        oids.clear();
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }

            }

        } else {

            try {
                Cursor cursor = getDatabaseQueryHelper().cursorForQuery(tableName, new String[]{"oid", "pk"}, whereClause, oidsAffected.toArray(new String[oidsAffected.size()]), null, null, null, DBContext.DBContextType.EVENT);
                if (cursor == null) {
                    return Collections.emptyMap();
                }
                try {
                    while (cursor.moveToNext()) {
                        String pk;
                        if (oids == null) {
                            oids = new HashMap<String, String>();
                        }
                        pk = cursor.getString(cursor.getColumnIndex("pk"));
                        oids.put(cursor.getString(cursor.getColumnIndex("oid")), pk);
                    }
                } finally {
                    cursor.close();
                }
            } catch (DatabaseException e) {
                // On failure no existing pk is put into the incoming rows.
                if (oids != null) {
                    oids.clear();
                }
            }
        }

        if (oids != null) {
            return oids;
        }
        else {
            return Collections.emptyMap();
        }

    }

    /**
     * Builds one placeholder per oid, e.g. size 3 gives "oid IN (?,?,?)"; size 0 gives an empty
     * string.
     */
    String buildWhereClause(int size) {

        // if there are no parameters, just return an empty where clause.
        if (size == 0) {
            return "";
        }

        // start the where clause
        StringBuilder whereClause = new StringBuilder("oid IN (");

        // append 1 parameter for each oid to query against
        for (int i = 0; i < size; i++) {
            whereClause.append("?,");
        }

        // return the clause built to date, minus the last comma and a closing paren
        return whereClause.toString().substring(0, whereClause.toString().length() - 1) + ")";

    }

    protected void tableNameMatches(String foundTableName) throws SyncException {
        // The wrapping field name is turned into a class name and mapped to its table before
        // comparing. No check is made when this instance has no table name.
        String tableNamePrefix = StringUtility.toCamelCase(foundTableName, false);
        foundTableName = EntityMetadata.tableNameForClassName(tableNamePrefix);
        if (tableName != null && !foundTableName.equals(tableName)) {
            throw new  SyncException(String.format("unexpected table name %s found where %s was expected.  Class name: %s",
                    foundTableName, tableName, tableNamePrefix));
        }
    }

    private void insertMatchingPk(final Map<String, String> oidPkMap, ContentValues contentValues) {
        // if this row exists, use its current pk value
        if (oidPkMap.containsKey(contentValues.getAsString("oid"))) {
            String pk = oidPkMap.get(contentValues.getAsString("oid"));
            contentValues.put("pk", pk);
        }
    }

    public long saveObject(ContentValues contentValues) {
        return getDatabaseQueryHelper().insertWithOnConflict(DBContext.DBContextType.EVENT, tableName, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Builds a value map to store an individual model object. Pass this map to {@link #saveObject(android.content.ContentValues)}
     *
     * @return a {@link android.content.ContentValues} object populated with data from the JSON object read from the parser, or null if the
     * table has no columns or the parser is not at the start of an object.
     */
    private ContentValues buildObject(JsonParser jParser, String... whiteList) throws IOException {

        // This is null only when no table was given at all; an empty list still lets whitelisted
        // fields through.
        if (this.columns == null) {
            return null;
        }

        // confirm object availability
        if (jParser.nextToken() != JsonToken.START_OBJECT) {
            CCLogger.warn(TAG, "buildObject: ", "unexpected location = " + jParser.getCurrentToken());
            return null;
        }
        JsonToken currentToken;
        // This object is taken from the pool; callers recycle it once they are done with it.
        ContentValues cv = getContentValuesRecycler().obtain();

        List<String> whiteListArray = null;
        if (whiteList != null) {
            whiteListArray = Arrays.asList(whiteList);
        }

        // get the first field
        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            // Names that are neither whitelisted nor columns are not consumed here, so their value
            // comes round as the next token. Scalar values are ignored, and nested arrays or
            // objects are skipped whole.
            currentToken = jParser.getCurrentToken();

            if (currentToken == JsonToken.FIELD_NAME) {
                // Whitelisted fields are checked first and always stored as strings, whatever
                // their JSON type, so oid is a string even if sent as a number.
                String name = jParser.getCurrentName();
                // is it in the list of columns you want?
                if (whiteListArray != null && whiteListArray.contains(name)) {
                    jParser.nextToken();
                    String val = jParser.getValueAsString();
                    cv.put(name, val);
                } else if (columns.contains(name)) {
                    jParser.nextToken();

                    if (jParser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        cv.putNull(name);
                    } else if (jParser.getCurrentToken() == JsonToken.VALUE_STRING) {
                        cv.put(name, jParser.getValueAsString());
                    } else if (jParser.getCurrentToken() == JsonToken.VALUE_FALSE || jParser.getCurrentToken() == JsonToken.VALUE_TRUE) {
                        // Android stores booleans as 1 or 0.
                        cv.put(name, jParser.getValueAsBoolean());
                    } else if (jParser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                        cv.put(name, jParser.getValueAsLong());
                    } else if (jParser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT) {
                        cv.put(name, jParser.getValueAsDouble());
                    }
                }
            } else if (currentToken == JsonToken.START_ARRAY || currentToken == JsonToken.START_OBJECT) {
                // skip through all tokens to the end of whatever type this is
                jParser.skipChildren();
            }
        }

        return cv;
    }

}
