/*
 * Records one triggered game action as a JSON object holding uuid, trigger_name and triggered_at.
 * It can be built from a Trigger stamped with the current UTC time, from stored ContentValues, or
 * from a JSON string that also carries the event and player ids. save copies those fields into a
 * player_actions row through the game content provider. TriggerName crosses Parcels as its
 * ordinal.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.game.content.GameContentProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PlayerAction
 */
public class PlayerAction extends JSONObject {
    private String playerUUID;
    private String eventOid;
    
    /**
     * Only this constructor sets eventOid and playerUUID; the others leave both null, so save
     * writes null event_oid and player_uuid for them.
     */
    public PlayerAction(String json, String eventOid, String playerUUID) throws JSONException {
        super(json);
        
        this.eventOid = eventOid;
        this.playerUUID = playerUUID;
    }
    
    public PlayerAction(Trigger trigger) throws JSONException {
        this(null, trigger);
    }
    
    /**
     * A null or empty uuid gets a fresh random one, while passing an existing uuid keeps that
     * action's identity.
     */
    public PlayerAction(String uuid, Trigger trigger) throws JSONException {            
        put("uuid", (TextUtils.isEmpty(uuid) ? UUID.randomUUID().toString() : uuid));
        put("trigger_name", trigger.getName());
        put("triggered_at", trigger.getDate());
    }
    
    /**
     * If a column is absent, put receives null and the key is left out, so a later save fails on
     * getString and returns false.
     */
    public PlayerAction(ContentValues action) throws JSONException {
        put("uuid", action.get("uuid"));
        put("trigger_name", action.get("trigger_name"));
        put("triggered_at", action.get("triggered_at"));
    }
    
    public String getPlayerUUID() {
        return playerUUID;
    }
    
    public String getEventOid() {
        return eventOid;
    }
    
    /**
     * Save player action to local SQLite database.
     * 
     * @param contentResolver A ContentResolver that is used to access 
     * the local SQLite database
     * 
     * @return - True if the player action was saved correctly, false otherwise.
     */
    public boolean save(ContentResolver contentResolver) {
        // validate inputs
        if (contentResolver == null) {
            // A null resolver throws an unchecked exception instead of returning false.
            throw new IllegalArgumentException();
        }
        
        try {
            // player action content values
            ContentValues values = new ContentValues(5);

            // add fields
            values.put("event_oid", getEventOid());
            values.put("player_uuid", getPlayerUUID());
            // getString throws JSONException when a key is missing; the catch below turns that
            // into a false result.
            values.put("uuid", getString("uuid"));
            values.put("trigger_name", getString("trigger_name"));
            values.put("triggered_at", getString("triggered_at"));

            // Insert the action into the local database
            contentResolver.insert(GameContentProvider.getUri("player_actions"), values);

            // everything was saved correctly
            return true;
        } catch (JSONException e) {
            // Expectation that this should never happen
        }

        // player action was not saved correctly
        return false;
    }
    
    /**
     * PlayerAction Trigger
     */
    static public class Trigger {
        private String date;
        private TriggerName name;
        
        /**
         * Constructor
         * @param name Name of the trigger
         */
        public Trigger(TriggerName name) {
            // The timestamp is taken once, at construction, not when the action is saved.
            initDate();
            this.name = name;
        }
        
        /**
         * Public, so calling it again re-stamps the trigger with the time of that call.
         */
        public void initDate() {
            Calendar calendar = getCalendar();

            // The Z is a quoted literal, so the zone must be forced to GMT for the text to be true
            // UTC, giving second precision like yyyy-MM-ddTHH:mm:ssZ.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            date = sdf.format(calendar.getTime());
        }
        
        public String getDate() {
            return date;
        }
        
        public String getName() {
            // Returns the enum constant's name, e.g. TAKE_NOTE gives "TAKE_NOTE"; a null name
            // throws NullPointerException.
            return name.name();
        }

        /**
         * Subclasses can override this to supply another time source than now.
         */
        protected Calendar getCalendar() {
            // get a calendar instance, which defaults to "now"
            return Calendar.getInstance();
        }
    }
    
    /**
     * Enum that represents PlayerAction trigger name
     */
    static public enum TriggerName implements Parcelable {
        ACCEPT_APPOINTMENT,
        ACTIVITY_FEED_POST_PHOTO,
        ADD_PERSONAL_APPT,
        ADD_SESSION,
        BOOKMARK_PAGE,
        MAKE_CONNECTION,
        RATE_SESSION,
        RECEIVE_MESSAGE,
        SEND_CONTACT_REQUEST,
        SEND_MESSAGE,
        SIGNUP_LOGIN,
        SOCIAL_SHARE,
        TAKE_NOTE,
        TAKE_POLL,
        TAKE_SURVEY,
        TAP_BANNER,
        VIEW_ACTIVITY_FEED,
        VIEW_ATTENDEE_LIST,
        VIEW_ATTENDEE_PROFILE,
        VIEW_EVENT_GUIDE,
        VIEW_ORG_DETAIL,
        VIEW_SCHEDULE,
        VIEW_SESSION_DETAIL,
        VIEW_SPEAKER_DETAIL,
        VIEW_SPONSOR_DETAIL,
        VIEW_YOUR_PROFILE;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, so reordering or inserting constants changes what an
            // existing parcel decodes to.
            dest.writeInt(this.ordinal());
        }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TriggerName> CREATOR = new Creator<TriggerName>() {
      
        @Override
        public TriggerName createFromParcel(Parcel source) {
            // An ordinal outside the current constants throws ArrayIndexOutOfBoundsException.
            return TriggerName.values()[source.readInt()];
        }
    
        @Override
        public TriggerName[] newArray(int size) {
            return new TriggerName[size];
        }
    };
    }
}
