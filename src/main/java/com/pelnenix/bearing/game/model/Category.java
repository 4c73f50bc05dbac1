/*
 * Represents one achievement category. parse turns a server JSON array into insertable rows tagged
 * with an event oid. loadForAchievementsList builds Category objects from a cursor the caller has
 * already queried, keeping only uid, name and position.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.pelnenix.bearing.game.content.ValueStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    private ValueStore values = new ValueStore();

    public Category(ContentValues category) {
        this.values.setValues(category);
    }

    public static ContentValues[] parse(String eventOid, JSONArray categories) throws JSONException {
        ContentValues[] result = new ContentValues[categories.length()];

        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            // Capacity 4 matches the four columns put below.
            result[i] = new ContentValues(4);
            result[i].put("event_oid", eventOid);
            result[i].put("uid", category.getString("uid"));
            result[i].put("name", category.getString("name"));
            result[i].put("position", category.getInt("position"));
        }

        return result;
    }

    /**
     * The cursor must expose uid, name and position columns; it is neither closed nor rewound
     * afterwards, so the caller still owns it and finds it past the last row.
     */
    public static List<Category> loadForAchievementsList(Cursor categoriesCursor) {
        List<Category> categories = new ArrayList<Category>(categoriesCursor.getCount());

        // An empty cursor fails moveToFirst and yields an empty list rather than null.
        if (categoriesCursor.moveToFirst()) {
            do {
                final ContentValues categoryValues = new ContentValues(3);

                DatabaseUtils.cursorStringToContentValues(categoriesCursor, "uid", categoryValues);
                DatabaseUtils.cursorStringToContentValues(categoriesCursor, "name", categoryValues);
                DatabaseUtils.cursorIntToContentValues(categoriesCursor, "position", categoryValues);

                // Categories are appended in cursor order, so any ordering by position has to come
                // from the query.
                categories.add(new Category(categoryValues));
            } while (categoriesCursor.moveToNext());
        }

        return categories;
    }

    public String getUid() {
        return values.getAsString("uid");
    }

    public String getName() {
        return values.getAsString("name");
    }
}
