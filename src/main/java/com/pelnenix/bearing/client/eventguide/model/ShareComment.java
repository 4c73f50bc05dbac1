/*
 * Holds one comment entity parsed from a JSON object with type, id, attributes, relationships and
 * links members, keeping everything in a single ContentValues that is also what gets parceled. The
 * type and id are stored as plain strings, while attributes, relationships and links are stored as
 * serialized JSON strings. Each attribute setter parses the attributes string into a JSONObject,
 * puts one key and writes the whole object back. Getters parse the stored string on every call and
 * fall back to an empty JSONObject when it is missing or unparseable.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.socialsharing.interfaces.FlagIncludesYou;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Minimal support for comment entities
 */
public class ShareComment implements Parcelable, FlagIncludesYou {


    /**
     * The only state of the object, under the keys "type", "id", "attributes", "relationships" and
     * "links"; it is parceled and restored as one unit.
     */
    private ContentValues contentValues;

    /**
     * A null json leaves an empty, non-null ContentValues, so every getter still works and returns
     * its default.
     */
    public ShareComment(JSONObject json) {
        initFromJson(json);
    }

    /**
     * Counterpart of writeToParcel: reads back the single ContentValues written there, using its
     * class loader.
     */
    public ShareComment(Parcel in) {
        contentValues = in.readParcelable(ContentValues.class.getClassLoader());
    }


    public ContentValues getContentValues() {
        return contentValues;
    }

    /**
     * Known attribute keys are set only after setAttributes has stored the whole attributes
     * object, because setAttributes replaces the stored string; unknown attribute keys are kept
     * from that first copy. optString turns non-string values into text, so a numeric oid of 42 is
     * stored as "42".
     */
    private void initFromJson(JSONObject json) {
        // Created before the null check so that a null json still yields a usable, empty instance.
        contentValues = new ContentValues();
        if (json == null) {
            return;
        }

        // Absent keys leave no entry, so getType and getID then return null.
        if (json.has("type")) {
            setType(json.optString("type"));
        }


        if (json.has("id")) {
            setID(json.optString("id"));
        }

        // If "attributes" is present but is not an object, optJSONObject gives null and nothing is
        // stored.
        if (json.has("attributes")) {
            JSONObject jobj = json.optJSONObject("attributes");

            if (jobj != null) {
                setAttributes(jobj);
                if (jobj.has("oid")) {
                    setOid(jobj.optString("oid"));
                }

                if (jobj.has("body")) {
                    setBody(jobj.optString("body"));
                }

                if (jobj.has("created_at")) {
                    setCreatedAt(jobj.optString("created_at"));
                }

                if (jobj.has("contact_name")) {
                    setContactName(jobj.optString("contact_name"));
                }

                if (jobj.has("contact_avatar")) {
                    setContactAvatar(jobj.optString("contact_avatar"));
                }

                if (jobj.has("contact_oid")) {
                    setContactOid(jobj.optString("contact_oid"));
                }

                if (jobj.has("contact_ident")) {
                    setContactIdent(jobj.optString("contact_ident"));
                }


                if (jobj.has("flag_includes_you")) {
                    // optBoolean accepts a boolean or the strings "true"/"false"; any other value
                    // becomes false.
                    setFlagIncludesYou(jobj.optBoolean("flag_includes_you"));
                }


            }

        }

        if (json.has("relationships")) {
            JSONObject jobj = json.optJSONObject("relationships");

            if (jobj != null) {
                setRelationships(jobj);
            }
        }

        // The whole links object is stored first; setFlagUrl then re-reads it and rewrites the
        // "flag" key as a string.
        if (json.has("links")) {
            JSONObject jobj = json.optJSONObject("links");

            if (jobj != null) {
                setLinks(jobj);
                if (jobj.has("flag")) {
                    setFlagUrl(jobj.optString("flag"));
                }
            }
        }

    }

    public void setType(String type) {
        contentValues.put("type", type);
    }

    public String getType() {
        return contentValues.getAsString("type");
    }

    public void setID(String id) {
        contentValues.put("id", id);
    }

    public String getID() {
        return contentValues.getAsString("id");
    }

    public void setAttributes(JSONObject attributes) {
        if (attributes == null) {
            return;
        }
        // For any non-null JSONObject the instanceof test holds, so serialization goes through
        // JSONObjectInstrumentation.toString.
        contentValues.put("attributes", !(attributes instanceof JSONObject) ? attributes.toString() : JSONObjectInstrumentation.toString(attributes));
    }

    /**
     * Returns a freshly parsed copy each time, never null; changes to it are kept only if passed
     * back to setAttributes.
     */
    public JSONObject getAttributes() {
        String attribs = contentValues.getAsString("attributes");

        if (attribs == null) {
            return new JSONObject();
        } else {
            try {
                return JSONObjectInstrumentation.init(attribs);
            } catch (JSONException e) {
                return new JSONObject();
            }

        }
    }

    /**
     * Read-modify-write on the attributes string; a JSONException is swallowed and leaves the
     * stored value unchanged. With org.json, putting a null value removes the key.
     */
    public void setOid(String oid) {
        try {
            JSONObject jobj = getAttributes();
            jobj.put("oid", oid);
            setAttributes(jobj);
        } catch (JSONException e) {

        }
    }

    /**
     * optString returns "" rather than null when "oid" is missing, because getAttributes never
     * returns null.
     */
    public String getOid() {
        JSONObject attribs = getAttributes();
        if (attribs != null) {
            return attribs.optString("oid");
        }
        return null;

    }

    public void setBody(String body) {
        try {
            JSONObject jobj = getAttributes();
            jobj.put("body", body);
            setAttributes(jobj);
        } catch (JSONException e) {

        }
    }

    public String getBody() {
        JSONObject attribs = getAttributes();
        if (attribs != null) {
            return attribs.optString("body");
        }
        return null;

    }
    /**
     * Same read-modify-write pattern as setOid; the timestamp is kept as the raw string and is not
     * parsed.
     */
    public void setCreatedAt(String createdAt) {
        try {
            JSONObject jobj = getAttributes();
            jobj.put("created_at", createdAt);
            setAttributes(jobj);
        } catch (JSONException e) {

        }
    }

    public String getCreatedAt() {
        JSONObject attribs = getAttributes();
        if (attribs != null) {
            return attribs.optString("created_at");
        }
        return null;
    }

    public void setContactName(String contactName) {
        try {
            JSONObject jobj = getAttributes();
            jobj.put("contact_name", contactName);
            setAttributes(jobj);
        } catch (JSONException e) {

        }
    }

    public String getContactName() {
        JSONObject attribs = getAttributes();
        if (attribs != null) {
            return attribs.optString("contact_name");
        }
        return null;
    }

    public void setContactAvatar(String contactAvatar) {
        try {
            JSONObject jobj = getAttributes();
            jobj.put("contact_avatar", contactAvatar);
            setAttributes(jobj);
        } catch (JSONException e) {

        }
    }

    public String getContactAvatar() {
        JSONObject attribs = getAttributes();
        if (attribs != null) {
            return attribs.optString("contact_avatar");
        }
        return null;
    }

    public void setContactOid(String contactOid) {
        try {
            JSONObject jobj = getAttributes();
            jobj.put("contact_oid", contactOid);
            setAttributes(jobj);
        } catch (JSONException e) {

        }
    }

    public String getContactOid() {
        JSONObject attribs = getAttributes();
        if (attribs != null) {
            return attribs.optString("contact_oid");
        }
        return null;
    }


    public void setContactIdent(String contactIdent) {
        try {
            JSONObject jobj = getAttributes();
            jobj.put("contact_ident", contactIdent);
            setAttributes(jobj);
        } catch (JSONException e) {

        }
    }

    public String getContactIdent() {
        JSONObject attribs = getAttributes();
        if (attribs != null) {
            return attribs.optString("contact_ident");
        }
        return null;
    }

    public void setFlagIncludesYou(boolean flagIncludesYou) {
        try {
            JSONObject jobj = getAttributes();
            jobj.put("flag_includes_you", flagIncludesYou);
            setAttributes(jobj);
        } catch (JSONException e) {

        }
    }

    @Override
    public boolean getFlagIncludesYou() {
        JSONObject attribs = getAttributes();
        if (attribs != null) {
            return attribs.optBoolean("flag_includes_you", false);
        }
        return false;
    }

    /**
     * Stored only as a serialized string; this class reads nothing back from it.
     */
    public void setRelationships(JSONObject relationships) {
        if (relationships == null) {
            return;
        }
        contentValues.put("relationships", !(relationships instanceof JSONObject) ? relationships.toString() : JSONObjectInstrumentation.toString(relationships));
    }

    /**
     * Replaces the entire stored links string, so any previous "flag" value is lost unless it is
     * present in links.
     */
    public void setLinks(JSONObject links) {
        if (links == null) {
            return;
        }
        contentValues.put("links", !(links instanceof JSONObject) ? links.toString() : JSONObjectInstrumentation.toString(links));
    }


    public JSONObject getLinks() {
        String linkstr = contentValues.getAsString("links");

        if (linkstr == null) {
            return new JSONObject();
        } else {
            try {
                return JSONObjectInstrumentation.init(linkstr);
            } catch (JSONException e) {
                return new JSONObject();
            }

        }
    }
    /**
     * Read-modify-write on the links string, like the attribute setters but against "links".
     */
    public void setFlagUrl(String url) {
        try {
            JSONObject links = getLinks();
            links.put("flag", url);
            setLinks(links);
        } catch (JSONException e) {

        }
    }

    public String getFlagUrl() {
        // Unlike the attribute getters, this returns null rather than "" when no flag link is
        // stored.
        return getLinks().optString("flag", null);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the ContentValues; every field lives inside it, so nothing else needs to be
        // parceled.
        dest.writeParcelable(contentValues, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Static field that Parcelable requires; builds instances through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        public ShareComment createFromParcel(Parcel in) {
            return new ShareComment(in);
        }

        public ShareComment[] newArray(int size) {
            return new ShareComment[size];
        }
    };
}
