/*
 * Represents one achievement: its completion title, point value, tip text and uid live in a
 * ValueStore under the same column names the provider uses. An instance comes from loaded
 * ContentValues, from explicit fields, or from a Parcel. The Parcel constructor and writeToParcel
 * must keep the same field order. The static parse turns a server JSON array into insertable rows
 * tagged with an event oid, and load reads one such row back for a given event and uid. Display
 * helpers derive the points label, the on-screen duration, and whether the achievement shows as a
 * toast or a notification.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Achievement implements Parcelable {

    /**
     * Uids of achievements shown as toasts. Anything not in this list
     * is shown as a notification.
     */
    private static final List<String> toastAchievements = new ArrayList<String>();

    /**
     * Backing store for every getter; keys are provider column names such as "completion_title"
     * and "points".
     */
    private ValueStore values = new ValueStore();

    public Achievement(ContentValues achievement) {
        this.values.setValues(achievement);
    }

    public Achievement(String title, int points, String tip, String uid) {
        ContentValues achievement = new ContentValues(4);
        achievement.put("completion_title", title);
        achievement.put("points", points);
        achievement.put("completion_text", tip);
        // A null uid is replaced by a random UUID, so an instance built this way always has a uid;
        // an instance built from ContentValues without "uid" parcels a null and comes back with a
        // fresh random one.
        achievement.put("uid", uid == null ? UUID.randomUUID().toString() : uid);
        this.values.setValues(achievement);
    }

    Achievement(Parcel source) {
        // Reads title, points, tip, uid in exactly the order writeToParcel writes them; reordering
        // either side corrupts every parceled achievement.
        this(source.readString(), source.readInt(), source.readString(), source.readString());
    }

    public String getTitle() {
        return values.getAsString("completion_title");
    }

    public int getPoints() {
        return values.getAsInteger("points");
    }

    public String getDisplayPoints() {
        // Uses the default locale's grouping, so 1500 points becomes "+1,500" under an English
        // locale.
        NumberFormat format = NumberFormat.getInstance();
        return "+" + format.format(getPoints());
    }

    public String getTip() {
        return values.getAsString("completion_text");
    }

    public String getUid() {
        return values.getAsString("uid");
    }
    
    public long getDisplayTime() {
        // At 0.07 s per character, text of 50 characters gives 3500 ms; anything under 43
        // characters falls back to the 3000 ms floor. A null title or tip is counted as the four
        // characters of "null".
        float secondsPerCharacter = 0.07f;
        int length = (getTitle() + getDisplayPoints() + getTip()).length();
        return Math.max(3000, (long)(length * secondsPerCharacter * 1000));
    }

    public static ContentValues[] parse(String eventOid, JSONArray achievements) throws JSONException {
        // One row per JSON element, in the same order; a missing or non-numeric field throws
        // JSONException and the whole batch is lost.
        ContentValues[] result = new ContentValues[achievements.length()];

        for (int i = 0; i < achievements.length(); i++) {
            JSONObject achievement = achievements.getJSONObject(i);
            result[i] = new ContentValues(8);
            // Tagging each row with the event oid is what lets load filter by event and uid
            // together.
            result[i].put("event_oid", eventOid);
            result[i].put("uid", achievement.getString("uid"));
            result[i].put("category_uid", achievement.getString("category_uid"));
            result[i].put("name", achievement.getString("name"));
            result[i].put("completion_title", achievement.getString("completion_title"));
            result[i].put("completion_text", achievement.getString("completion_text"));
            result[i].put("points", achievement.getInt("points"));
            result[i].put("position", achievement.getInt("position"));
        }

        return result;
    }

    public static Achievement load(ContentResolver resolver, String eventOid, String achievementUid) {
        Cursor cursor = null;
        try {
            // Projects only the four fields the Parcel carries, which is all the ContentValues
            // constructor needs here.
            cursor = resolver.query(GameContentProvider.getUri("achievements"),
                    new String[] { "completion_title", "points", "completion_text", "uid" },
                    "event_oid = ? and uid = ?",
                    new String[] { eventOid, achievementUid }, null);

            // Only the first matching row is used; a null cursor or no match falls through to
            // return null.
            if (cursor != null && cursor.moveToFirst()) {
                final ContentValues achievementValues = new ContentValues(4);

                DatabaseUtils.cursorStringToContentValues(cursor, "completion_title", achievementValues);
                DatabaseUtils.cursorIntToContentValues(cursor, "points", achievementValues);
                DatabaseUtils.cursorStringToContentValues(cursor, "completion_text", achievementValues);
                DatabaseUtils.cursorStringToContentValues(cursor, "uid", achievementValues);

                return new Achievement(achievementValues);
            }
        } finally {
            // Runs on both the early return and the fall-through, so the cursor is released either
            // way.
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public int getDisplayType() {
        String uid = getUid();

        // 0 = toast, 1 = notification
        if (toastAchievements.contains(uid)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getTitle());
        dest.writeInt(getPoints());
        dest.writeString(getTip());
        dest.writeString(getUid());
    }

    /**
     * Required by Parcelable to rebuild instances; delegates to the Parcel constructor, so it
     * shares its field-order rule.
     */
    public static final Parcelable.Creator<Achievement> CREATOR = new Parcelable.Creator<Achievement>() {
        @Override
        public Achievement createFromParcel(Parcel source) {
            return new Achievement(source);
        }

        @Override
        public Achievement[] newArray(int size) {
            return new Achievement[size];
        }
    };

    static {
        // Filled once at class load; getDisplayType matches uids exactly against this entry.
        toastAchievements.add("login-to-join-the-leaderboard");
    }
}
