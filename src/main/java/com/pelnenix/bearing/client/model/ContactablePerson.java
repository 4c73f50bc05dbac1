/*
 * Abstract synced person record that keeps its contact details as key/value properties through the
 * inherited getAsString, getAsBoolean and put, keyed by the constant column names.
 * jsonToContentValues flattens server JSON into ContentValues under those same keys: top-level
 * ids, the nested public_attributes object and, inside it, the nested address object.
 * propertyNamesAndTypes declares the type of each key. buildCustomFieldsModelList parses the
 * stored custom_fields JSON into models, and getCustomFieldsModelListByType filters them;
 * ContactInfoRow uses both when it builds its rows. getIcon returns the avatar loadable and
 * invalidates the cached file when the record is newer than that file.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContactablePerson extends SyncObject implements IContact, IContactInfo, IPhoneable, ISocialData
{
    private static final String TAG = ContactablePerson.class.getSimpleName();
    /**
     * Each key is shared by the getters and setters, by the property schema and by the
     * JSON-to-ContentValues mapping, so renaming one changes all three.
     */
    private static final String IS_PUBLIC = "is_public";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String SUFFIX = "suffix";
    private static final String JOB_TITLE = "job_title";
    private static final String ORGANIZATION_NAME = "organization_name";
    private static final String BIO = "bio";
    private static final String DISPLAY_EMAIL = "display_email";
    private static final String ACCOUNT_EMAIL = "account_email";
    private static final String COMPASS_URL = "compass_url";
    private static final String AVATAR_URL = "avatar_url";
    private static final String PHONE_WORK = "phone_work";
    private static final String PHONE_MOBILE = "phone_mobile";
    private static final String PHONE_OTHER = "phone_other";
    private static final String PHONE_OTHER_TYPE = "phone_other_type";
    private static final String ADDRESS = "address";
    private static final String ADDRESS_2 = "address_2";
    private static final String ADDRESS_CITY = "city";
    private static final String ADDRESS_STATE = "state";
    private static final String ADDRESS_COUNTRY = "country";
    private static final String ADDRESS_ZIPCODE = "zipcode";
    private static final String WEBSITE = "website";
    private static final String WEBSITE_2 = "website_2";
    private static final String TWITTER_URL = "twitter_url";
    private static final String FACEBOOK_URL = "facebook_url";
    private static final String LINKEDIN_URL = "linkedin_url";
    private static final String CUSTOM_FIELDS = "custom_fields";
    private static final String CUSTOM_FIELDS_SEARCH_DATA = "custom_fields_search_data";

    public ContactablePerson() {
    }

    public ContactablePerson(Parcel in) {
        super(in);
    }

    public boolean isPublic() {
        return getIsPublic();
    }

    public Boolean getIsPublic() {
        return getAsBoolean(IS_PUBLIC);
    }

    public void setIsPublic(Boolean isPublic) {
        put(IS_PUBLIC, isPublic);
    }

    public String getFirstName() {
        return getAsString(FIRST_NAME);
    }

    public void setFirstName(String firstName) {
        put(FIRST_NAME, firstName);
    }

    public String getLastName() {
        return getAsString(LAST_NAME);
    }

    public void setLastName(String lastName) {
        put(LAST_NAME, lastName);
    }

    public String getSuffix() {
        return getAsString(SUFFIX);
    }

    public void setSuffix(String suffix) {
        put(SUFFIX, suffix);
    }

    public String getJobTitle() {
        return getAsString(JOB_TITLE);
    }

    public void setJobTitle(String jobTitle) {
        put(JOB_TITLE, jobTitle);
    }

    public String getDisplayEmail() {
        return getAsString(DISPLAY_EMAIL);
    }

    public void setDisplayEmail(String displayEmail) {
        put(DISPLAY_EMAIL, displayEmail);
    }
    
    public String getAccountEmail() {
    	return getAsString(ACCOUNT_EMAIL);
    }

    public void setAccountEmail(String accountEmail) {
    	put(ACCOUNT_EMAIL, accountEmail);
    }

    public String getBio() {
        return getAsString(BIO);
    }

    public void setBio(String bio) {
        put(BIO, bio);
    }

    public String getCompassUrl() {
        return getAsString(COMPASS_URL);
    }

    public void setCompassUrl(String compassUrl) {
        put(COMPASS_URL, compassUrl);
    }

    public String getOrganizationName() {
        return getAsString(ORGANIZATION_NAME);
    }

    public void setOrganizationName(String organizationName) {
        put(ORGANIZATION_NAME, organizationName);
    }

    public String getPhoneWork() {
        return getAsString(PHONE_WORK);
    }

    public void setPhoneWork(String phoneWork) {
        put(PHONE_WORK, phoneWork);
    }

    public String getPhoneMobile() {
        return getAsString(PHONE_MOBILE);
    }

    public void setPhoneMobile(String phoneMobile) {
        put(PHONE_MOBILE, phoneMobile);
    }

    public String getPhoneOther() {
        return getAsString(PHONE_OTHER);
    }

    public void setPhoneOther(String phoneOther) {
        put(PHONE_OTHER, phoneOther);
    }
    
    public String getPhoneOtherType() {
        return getAsString(PHONE_OTHER_TYPE);
    }
    
    public void setPhoneOtherType(String phoneOtherType) {
        put(PHONE_OTHER_TYPE, phoneOtherType);
    }

    public String getAvatarUrl() {
        return getAsString(AVATAR_URL);
    }

    public void setAvatarUrl(String avatarUrl) {
        put(AVATAR_URL, avatarUrl);
    }

    public String getAddress() {
        return getAsString(ADDRESS);
    }

    public void setAddress(String address) {
        put(ADDRESS, address);
    }

    public String getAddress2() {
        return getAsString(ADDRESS_2);
    }

    public void setAddress2(String address2) {
        put(ADDRESS_2, address2);
    }

    public String getCity() {
        return getAsString(ADDRESS_CITY);
    }

    public void setCity(String city) {
        put(ADDRESS_CITY, city);
    }

    public String getState() {
        return getAsString(ADDRESS_STATE);
    }

    public void setState(String state) {
        put(ADDRESS_STATE, state);
    }

    public String getCountry() {
        return getAsString(ADDRESS_COUNTRY);
    }

    public void setCountry(String country) {
        put(ADDRESS_COUNTRY, country);
    }

    public String getZipcode() {
        return getAsString(ADDRESS_ZIPCODE);
    }

    public void setZipcode(String zipcode) {
        put(ADDRESS_ZIPCODE, zipcode);
    }

    /**
     * The IContactInfo email maps to the stored display email.
     */
    public String getEmail() {
		return getDisplayEmail();
	}
    
    /**
     * Always null here, so ContactInfoRow shows at most the display email for this type unless a
     * subclass overrides this method.
     */
    public String getEmail2() {
		return null;
	}
    
    public String getWebsite() {
        return getAsString(WEBSITE);
    }

    public void setWebsite(String website) {
        put(WEBSITE, website);
    }

    public String getWebsite2() {
    	return getAsString(WEBSITE_2);
    }

    public void setWebsite2(String website2) {
    	put(WEBSITE_2, website2);
    }

    public String getTwitterUrl() {
        return getAsString(TWITTER_URL);
    }

    public void setTwitterUrl(String twitterUrl) {
        put(TWITTER_URL, twitterUrl);
    }

    public String getFacebookUrl() {
        return getAsString(FACEBOOK_URL);
    }

    public void setFacebookUrl(String facebookUrl) {
        put(FACEBOOK_URL, facebookUrl);
    }

    public String getLinkedinUrl() {
        return getAsString(LINKEDIN_URL);
    }

    public void setLinkedinUrl(String LinkedinUrl) {
        put(LINKEDIN_URL, LinkedinUrl);
    }

    public String getCustomFields() {
        return getAsString(CUSTOM_FIELDS);
    }

    public void setCustomFields(String customFields) {
        put(CUSTOM_FIELDS, customFields);
    }
    
    public String getCustomFieldsSearchData() {
        return getAsString(CUSTOM_FIELDS_SEARCH_DATA);
    }
    
    public void setCustomFieldsSearchData(String searchData) {
    	put(CUSTOM_FIELDS_SEARCH_DATA, searchData);
    }

    /**
     * Expects JSON of the form {"sections":[{"name":..,"fields":[{"label":..,"value":..}]}]}. Each
     * kept field becomes a model whose string type is its section's name. On a JSONException the
     * error is logged and the fields collected so far are returned. Example: one section named
     * "web" with fields (Blog, x) and ("", y) yields a single model titled Blog with text x and
     * type web.
     */
    public List<DetailCustomFieldModel> buildCustomFieldsModelList() {
        List<DetailCustomFieldModel> customFields = new ArrayList<DetailCustomFieldModel>();

        try {
            // check if custom fields have been added
            if (!TextUtils.isEmpty(this.getCustomFields())) {
                // This call parses the stored custom_fields string into a JSONObject.
                JSONObject jsonObject = JSONObjectInstrumentation.init(this.getCustomFields());

                // get the sections
                JSONArray customFieldsSections = jsonObject.getJSONArray("sections");

                // loop through the sections array
                for(int i = 0; i < customFieldsSections.length(); i++) {
                    JSONObject section = customFieldsSections.getJSONObject(i);

                    JSONArray sectionFields = section.getJSONArray("fields");

                    // loop through the fields of the section
                    for(int k = 0; k < sectionFields.length(); k++) {
                        JSONObject sectionField = sectionFields.getJSONObject(k);
                        String fieldLabel = sectionField.getString("label");
                        String fieldValue = sectionField.getString("value");

                        // make sure that both label and value are not empty
                        if (!TextUtils.isEmpty(fieldLabel) && !TextUtils.isEmpty(fieldValue)) {
                            // The section name is read only for fields that pass the emptiness
                            // check, so a section with no kept fields is never asked for its name.
                            String fieldType = section.getString("name");
                            DetailCustomFieldModel detailCustomFieldModel = new DetailCustomFieldModel.Builder()
                                    .title(fieldLabel)
                                    .text(fieldValue)
                                    .stringType(fieldType)
                                    .build();

                            customFields.add(detailCustomFieldModel);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "buildCustomFieldsModelList", "error parsing JSON " + e.getMessage());
        }

        return customFields;
    }

    /**
     * Keeps the input order and matches the type exactly, by case-sensitive equals. It reads no
     * state from this instance and returns a new list, which is empty when nothing matches.
     */
    public List<DetailCustomFieldModel> getCustomFieldsModelListByType(List<DetailCustomFieldModel> customFields, String type) {
        List<DetailCustomFieldModel> filteredCustomFields = new ArrayList<DetailCustomFieldModel>();

        if (customFields.size() > 0) {
            for(int i = 0; i < customFields.size(); i++) {
                if (customFields.get(i).getStringType().equals(type)) {
                    filteredCustomFields.add(customFields.get(i));
                }
            }
        }

        return filteredCustomFields;
    }

    /**
     * Returns a loadable for the avatar, or null if there is no avatar URL.
     */
    public ILoadable getIcon() {
        String avatarUrl = getAvatarUrl();
        if (!TextUtils.isEmpty(avatarUrl)) {
            // Creates a new loadable for the avatar URL on every call.
            ListLoadable imageLoadable = new ListLoadable(avatarUrl);

            // In case the icon file is stale.
            File imageFile = new File(imageLoadable.getAssetPath());
            // Both timestamps are milliseconds since the epoch. Example: an updatedAt of 2000
            // against a lastModified of 1500 invalidates the cached image so it is loaded again.
            // Without a cached file or an updatedAt, the loadable is returned unchanged.
            if (imageFile.exists() && null != getUpdatedAt()) {
                if (getUpdatedAt().getTime() > imageFile.lastModified()) {
                    imageLoadable.invalidate();
                }
            }
            return imageLoadable;
        } else {
            return null;
        }
    }

    @Override
    public ProfileVisibility getProfileVisibility() {
        return isPublic() ?  ProfileVisibility.PUBLIC : ProfileVisibility.PRIVATE;
    }

    /**
     * Adds this type's keys to the superclass map. LinkedHashMap keeps insertion order, so
     * superclass keys come first. "updated_at" and "is_linkedin_connection" are also written as
     * literals by jsonToContentValues.
     */
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
    {
        LinkedHashMap<String, Class<?>> props = super.propertyNamesAndTypes();
        props.put(IS_PUBLIC,  Boolean.class);
        props.put("updated_at", Date.class);
        props.put("updated_by", String.class);
        props.put(FIRST_NAME, String.class);
        props.put(LAST_NAME,  String.class);
        props.put(SUFFIX,     String.class);
        props.put(ACCOUNT_EMAIL,  String.class);
        props.put(DISPLAY_EMAIL,  String.class);
        props.put(BIO,        String.class);
        props.put(COMPASS_URL, String.class);
        props.put(ORGANIZATION_NAME, String.class);
        props.put(JOB_TITLE,  String.class);
        props.put(AVATAR_URL, String.class);
        props.put(PHONE_WORK, String.class);
        props.put(PHONE_MOBILE, String.class);
        props.put(PHONE_OTHER, String.class);
        props.put(PHONE_OTHER_TYPE, String.class);
        props.put(ADDRESS,    String.class);
        props.put(ADDRESS_2,  String.class);
        props.put(ADDRESS_CITY,    String.class);
        props.put(ADDRESS_STATE,   String.class);
        props.put(ADDRESS_COUNTRY, String.class);
        props.put(ADDRESS_ZIPCODE, String.class);
        props.put(WEBSITE,    String.class);
        props.put(WEBSITE_2,  String.class);
        props.put(TWITTER_URL, String.class);
        props.put(FACEBOOK_URL, String.class);
        props.put(LINKEDIN_URL, String.class);
        props.put(CUSTOM_FIELDS, String.class);
        props.put(CUSTOM_FIELDS_SEARCH_DATA, String.class);
        props.put("is_linkedin_connection", Boolean.class);

        return props;
    }

    /**
     * Builds the whole map again on every call, and so does propertyType.
     */
    public Set<String> propertyNames()
    {
        return propertyNamesAndTypes().keySet();
    }

    public Class<?> propertyType(String propertyName)
    {
        return propertyNamesAndTypes().get(propertyName);
    }
    
    /**
     * Joins the formatted name and the suffix with a comma only when both are non-empty. Example:
     * a formatted name "X" with suffix "Jr" gives "X, Jr"; an empty name with suffix "Jr" gives
     * "Jr"; both empty gives "".
     */
    public String fullNameWithSuffix() {
    	StringBuilder name = new StringBuilder();
    	String formattedName =  new FullName(getFirstName(), getLastName()).toString();
    	if (!TextUtils.isEmpty(formattedName)) {
    		name.append(formattedName);
    	}
    	String suffix = getSuffix();
    	if (!TextUtils.isEmpty(suffix)) {
    		if (name.length() > 0) {
    			name.append(", ");
    		}
    		name.append(suffix);
    	}
    	return name.toString();
    }

    public String toString()
    {
        return " oid=" + this.getOid() + " fullName=" + fullNameWithSuffix(); 
    }

    private static void setContentValueStringFromJson(ContentValues cv, JSONObject json, String attrName) {
        // In org.json, isNull is true for both a missing key and a JSON null, so either case
        // clears the column with putNull instead of leaving it unchanged.
        String value = json.isNull(attrName) ? null : json.optString(attrName);
        if (null == value) {
            cv.putNull(attrName);
        } else {
            cv.put(attrName, value);
        }
    }
    
    /**
     * The server's "email" attribute is stored under display_email, and a missing or null email
     * clears that column.
     */
    private static void setContentValuesForEmail(ContentValues values, JSONObject json) {
        // make sure we map JSON email to DB column for display_email
        String value = json.isNull("email") ? null : json.optString("email");
        if (null == value) {
            values.putNull(DISPLAY_EMAIL);
        } else {
            values.put(DISPLAY_EMAIL, value);
        }
    }

    /**
     * Null or JSONObject.NULL input gives empty ContentValues. "pk" is copied only when present,
     * while oid and updated_at are always written, as "" when absent (optString). A non-boolean
     * is_public or is_linkedin_connection makes getBoolean throw; the error is logged and the
     * values gathered so far are returned.
     */
    protected static ContentValues jsonToContentValues(JSONObject json)
    {
        if (null != json && !JSONObject.NULL.equals(json))
        {
            ContentValues cv = new ContentValues();
            try
            {
                if (json.has("pk"))
                {
                    cv.put("pk", json.optString("pk"));
                }
                cv.put("oid", json.optString("oid"));
                cv.put("updated_at", json.optString("updated_at"));
                
                if (json.has(IS_PUBLIC)) {
                    cv.put(IS_PUBLIC, json.getBoolean(IS_PUBLIC));
                }
                
                if (json.has("is_linkedin_connection")) {
                    cv.put("is_linkedin_connection", json.getBoolean("is_linkedin_connection"));
                }
                
                // The person's attributes sit in a nested public_attributes object, which is
                // mapped only when it is present and not null.
                if (!json.isNull("public_attributes")) {
                    savePublicAttributesContentValues(cv, json.optJSONObject("public_attributes"));
                }
            } 
            catch (JSONException e) 
            {
            	CCLogger.error(TAG, "jsonToContentValues", "failed to parse object from JSON." + e.getMessage());
            }
            return cv;
        }
        return new ContentValues();
    }

	protected static void savePublicAttributesContentValues(ContentValues cv, JSONObject jsonParent)
    {
        setContentValueStringFromJson(cv, jsonParent, FIRST_NAME);
        setContentValueStringFromJson(cv, jsonParent, LAST_NAME);
        setContentValueStringFromJson(cv, jsonParent, SUFFIX);
        // Email gets its own helper because its JSON key differs from its column name.
        setContentValuesForEmail(cv, jsonParent);
        setContentValueStringFromJson(cv, jsonParent, COMPASS_URL);
        setContentValueStringFromJson(cv, jsonParent, BIO);
        setContentValueStringFromJson(cv, jsonParent, JOB_TITLE);
        setContentValueStringFromJson(cv, jsonParent, ORGANIZATION_NAME);
        setContentValueStringFromJson(cv, jsonParent, WEBSITE);
        setContentValueStringFromJson(cv, jsonParent, WEBSITE_2);
        setContentValueStringFromJson(cv, jsonParent, AVATAR_URL);
        setContentValueStringFromJson(cv, jsonParent, PHONE_WORK);
        setContentValueStringFromJson(cv, jsonParent, PHONE_MOBILE);
        setContentValueStringFromJson(cv, jsonParent, PHONE_OTHER);
        setContentValueStringFromJson(cv, jsonParent, PHONE_OTHER_TYPE);
        setContentValueStringFromJson(cv, jsonParent, TWITTER_URL);
        setContentValueStringFromJson(cv, jsonParent, LINKEDIN_URL);
        setContentValueStringFromJson(cv, jsonParent, FACEBOOK_URL);
        setContentValueStringFromJson(cv, jsonParent, CUSTOM_FIELDS);
        setContentValueStringFromJson(cv, jsonParent, CUSTOM_FIELDS_SEARCH_DATA);
        
        // address fields
        if (!jsonParent.isNull(ADDRESS)) {
            JSONObject addressJsonObject = jsonParent.optJSONObject(ADDRESS);
            setContentValueStringFromJson(cv, addressJsonObject, ADDRESS);
            setContentValueStringFromJson(cv, addressJsonObject, ADDRESS_2);
            setContentValueStringFromJson(cv, addressJsonObject, ADDRESS_CITY);
            setContentValueStringFromJson(cv, addressJsonObject, ADDRESS_STATE);
            setContentValueStringFromJson(cv, addressJsonObject, ADDRESS_COUNTRY);
            setContentValueStringFromJson(cv, addressJsonObject, ADDRESS_ZIPCODE);
        }
    }
}
