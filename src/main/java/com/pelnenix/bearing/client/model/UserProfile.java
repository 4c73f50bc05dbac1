/*
 * Stores one user's sign-in data per event as a row of the "users" table, found by its event_oid
 * column. The column map from propertyNamesAndTypes, built on the base class's map, drives the
 * generic getAsString and put accessors. Setting the user JSON also parses it to fill the ident
 * column. The static methods look up the profile for an event oid, either given or the selected
 * event's, and check for it or delete it.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Places the table in the APP database context rather than the EVENT context that UserGroup's
 * queries use.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "users")
public class UserProfile extends SyncObject {

  public static final String TAG = "UserProfile";

  private static final String COL_EVENT_OID = "event_oid";
  private static final String COL_ACCESS_TOKEN = "access_token";
  private static final String COL_USER_JSON = "user_json";
  private static final String COL_ASSOCIATED_EVENTS = "associated_events";
  private static final String COL_IDENT = "ident";
  private static final String COL_LAST_USER_JSON = "last_user_json";

  public UserProfile() {
  }

  @Override
  public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
    // Base columns are added first, and LinkedHashMap keeps insertion order, so these six columns
    // always follow them.
    LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
    map.put(COL_EVENT_OID, String.class);
    map.put(COL_ACCESS_TOKEN, String.class);
    map.put(COL_USER_JSON, String.class);
    map.put(COL_LAST_USER_JSON, String.class);
    map.put(COL_ASSOCIATED_EVENTS, String.class);
    map.put(COL_IDENT, String.class);
    return map;
  }

  @Override
  public Set<String> propertyNames() {
    return propertyNamesAndTypes().keySet();
  }

  @Override
  public Class<?> propertyType(String propertyName) {
    return propertyNamesAndTypes().get(propertyName);
  }

  public String getEventOid() {
    return getAsString(COL_EVENT_OID);
  }

  public void setEventOid(String eventOid) {
    put(COL_EVENT_OID, eventOid);
  }

  public String getAccessToken() {
    return getAsString(COL_ACCESS_TOKEN);
  }

  public void setAccessToken(String accessToken) {
    put(COL_ACCESS_TOKEN, accessToken);
  }

  public String getUserJson() {
    return getAsString(COL_USER_JSON);
  }

  /**
   * Returns null when no user JSON is stored or when it fails to parse; the failure is logged with
   * the raw string.
   */
  public JSONObject getUserInfoJson() {
    String userJson = getUserJson();
    JSONObject userJsonObject = null;
    if (userJson != null) {
      try {
        userJsonObject = JSONObjectInstrumentation.init(userJson);
      } catch (JSONException e) {
        CCLogger.error(TAG, "getUserInfoJson", String.format("Error - unable to convert string in COL_USER_JSON to JSONObject. [userJSON = %s]. Error message = %s", userJson, e.getLocalizedMessage()), e);
      }
    }
    return userJsonObject;
  }

  /**
   * Reads "oid" inside the "extra" object; a missing key throws JSONException, which is logged and
   * gives null.
   */
  public String getUserOid() {
    JSONObject userJSON = getUserInfoJson();
    if (userJSON != null) {
      JSONObject userData;
      try {
        userData = userJSON.getJSONObject("extra");
        if (userData != null) {
          return userData.getString("oid");
        }
      } catch (JSONException e) {
        CCLogger.error(TAG, "getUserOid",
          String.format("Error - unable to get oid from user json [userJSON = %s]", userJSON));
      }
    }
    return null;
  }

  public void setIdent(String ident) {
    put(COL_IDENT, ident);
  }

  public String getIdent() {
    return getAsString(COL_IDENT);
  }

  /**
   * Stores the raw string before parsing it back, so ident is derived from what was just saved;
   * for {"extra":{"ident":"a"}} ident becomes "a", while unparsable JSON leaves ident unchanged.
   */
  public void setUserJson(String userJson) {
    put(COL_USER_JSON, userJson);
    JSONObject userJsonObject = getUserInfoJson();
    if (userJsonObject != null) {
      JSONObject userData;
      try {
        userData = userJsonObject.getJSONObject("extra");
        if (userData != null) {
          setIdent(userData.getString("ident"));
        }
      } catch (JSONException exception) {
        CCLogger.error(TAG, "setUserJson", "Could not set ident from " + userJson, exception);
      }
    }
  }

  public void setLastUserJson(String userJson) {
    put(COL_LAST_USER_JSON, userJson);
  }

  public void setAssociatedEvents(String associatedEvents) {
    put(COL_ASSOCIATED_EVENTS, associatedEvents);
  }

  /**
   * Gives null when Event.getSelectedEventOid returns null, through the guard in getEventProfile.
   */
  public static UserProfile getSelectedEventProfile() {
    return getEventProfile(Event.getSelectedEventOid());
  }

  public static UserProfile getEventProfile(String eventOid) {
    if (eventOid == null) {
      return null;
    }

    // The oid is bound as a query argument, and only the first matching row is returned if several
    // exist.
    return findFirstByCriteria(UserProfile.class, String.format("%s = ?", COL_EVENT_OID), eventOid);
  }

  public static boolean hasProfileForEvent(String eventOid) {
    return getEventProfile(eventOid) != null;
  }

  public static void deleteEventProfile(String eventOid) {
    UserProfile profile = getEventProfile(eventOid);
    if (profile == null) {
      return;
    }

    // Any count other than one deleted row is logged as a warning, not thrown.
    if (profile.delete() != 1) {
      CCLogger.warn(TAG, "deleteEventProfile", String.format("Could not delete profile = %s", profile));
    }
  }
}
