/*
 * Keeps cached badge data in a single AppSetting named "my_badge_cache", whose value is one JSON
 * object string keyed by badge id. The constructor loads that setting or creates an unsaved one.
 * add and remove rewrite the string in memory and return this for chaining, and nothing is stored
 * until save is called.
 */
package com.pelnenix.bearing.client.user;

import com.pelnenix.bearing.client.model.AppSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBadgeCache {

    private AppSetting setting;

    public MyBadgeCache() { this.setting = this.getCache(); }

    public void save() { this.setting.save(); }

    private AppSetting getCache() {
        this.setting = AppSetting.settingForName("my_badge_cache");
        if (this.setting == null) {
            this.setting = new AppSetting();
            this.setting.setAttributeName("my_badge_cache");
        }
        return this.setting;
    }

    /**
     * Returns an empty object when nothing is cached, when badgeId is absent, or when its entry is
     * not a JSON object, because getJSONObject throws in those cases.
     */
    public JSONObject getBadgeInfo(String badgeId) {
        try {
            if (this.setting.getAttributeValue() != null) {
                JSONObject json = new JSONObject(this.setting.getAttributeValue());
                return json.getJSONObject(badgeId);
            }
        } catch (JSONException je) {
            // this should never happen since we control the JSON stored in cache?
        }
        return new JSONObject();
    }

    public MyBadgeCache add(String badgeId, JSONObject badgeInfo) {
        try {
            // Starts from an empty object when nothing is cached yet; putting the same id again
            // replaces its earlier entry.
            JSONObject json = this.setting.getAttributeValue() != null ? new JSONObject(this.setting.getAttributeValue()) : new JSONObject();
            json.put(badgeId, badgeInfo);
            this.setting.setAttributeValue(json.toString());
        } catch (JSONException je) {
            // this should never happen since we control the JSON stored in cache?
        }
        return this;
    }

    public MyBadgeCache remove(String badgeId) {
        try {
            if (this.setting.getAttributeValue() != null) {
                JSONObject json = new JSONObject(this.setting.getAttributeValue());
                json.remove(badgeId);
                this.setting.setAttributeValue(json.toString());
            }
        } catch (JSONException je) {
            // this should never happen since we control the JSON stored in cache?
        }
        return this;
    }

}
