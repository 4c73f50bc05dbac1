/*
 * Presents the rows of a raw query as a JSON array whose elements are built one row at a time from
 * an open cursor. length reports the row count, optJSONObject converts the requested row when
 * asked, and close releases the cursor.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.SparseIntArray;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryJSONArray extends JSONArray {
    private static final String TAG = "QueryJSONArray";
    /**
     * Stays open until close; null when the query returned no cursor.
     */
    private Cursor cursor;
    private final SparseIntArray mappedIndexes = new SparseIntArray();

    public QueryJSONArray (String query, com.pelnenix.bearing.client.annotation.DBContext.DBContextType dbContextType) {
        super();
        DatabaseQueryHelper db = StorageManager.getInstance().getDatabaseQueryHelper();
        cursor = db.cursorForRawQuery(query, dbContextType);
        if (cursor == null) {
            return;
        }

        // Maps each array index to the same cursor position, so index 2 reads row 2.
        for (int i = 0; i < cursor.getCount(); i++) {
            mappedIndexes.put(i, i);
        }
    }

    @Override
    public JSONObject optJSONObject(int index) {
        if (cursor == null) {
            return null;
        }
        // An index outside 0 to count-1 has no entry and gives null.
        int cursorPosition = mappedIndexes.get(index, -1);
        if (cursorPosition == -1) {
            return null;
        }
        cursor.moveToPosition(cursorPosition);
        ContentValues contentValues = new ContentValues();
        DatabaseQueryHelper.cursorRowToContentValues(cursor, contentValues);
        Iterator iterator = contentValues.valueSet().iterator();
        JSONObject json;

        json = new JSONObject();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator.next();
            // Entries that JSONObject rejects are dropped without logging.
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                // don't log anything
            }
        }

        return json;
    }

    @Override
    public int length() {
        return mappedIndexes.size();
    }

    public void close() {
        if (cursor != null) {
            // After close, optJSONObject returns null for every index.
            cursor.deactivate();
            cursor.close();
        }
        cursor = null;
    }
}
