package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A name/value setting row in the app database, optionally marked as a user setting.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName="app_settings")
public class AppSetting extends SyncObject implements IUserSettingable {
    public static final String TAG = AppSetting.class.getSimpleName();

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Adds this table's columns after the parent's. LinkedHashMap keeps that insertion order.
        LinkedHashMap<String, Class<?>> properties = super.propertyNamesAndTypes();
        properties.put("attribute_name", String.class);
        properties.put("attribute_value", String.class);
        properties.put("is_user_setting", Boolean.class);
        return properties;
    }

    /* Field names of this record, taken from propertyNamesAndTypes().
     */
    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }
    /* Data type of the named field, taken from propertyNamesAndTypes().
     */
    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    @Override
    public long saveWithUpdatedAt(Date updatedAt) {
        // check if setting for this attribute name exists, if so delete it
        AppSetting curAppSetting = findFirstByCriteria(AppSetting.class, "attribute_name = ?", getAttributeName());
        if (curAppSetting != null)
            curAppSetting.delete();
        return super.saveWithUpdatedAt(updatedAt);
    }

    public static AppSetting settingForName(String settingName) {
        if (settingName == null) { return null; }
        return findFirstByCriteria(AppSetting.class, "attribute_name = ?", settingName);
    }
    
    public static long deleteSettingForName(String name) {
        // Returns -1 for a null name, for no matching row, or on error. Errors are logged, not
        // thrown. Otherwise it returns what delete() returns.
        if (name == null) return -1;
        long rv = -1;
        try {
            AppSetting setting = settingForName(name);
            if (setting != null) {
                rv = setting.delete();
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "deleteSettingForName", 
                    String.format("Error deleting app setting = %s. Error message = %s",
                            name, e.getLocalizedMessage()), e);
        }
        return rv;
    }

    public static String settingValueForName(String name) {
        AppSetting setting = AppSetting.settingForName(name);
        return setting != null ? setting.getAttributeValue() : null;
    }

    /**
     * True for "1" or "true" in any case. A missing setting gives false.
     */
    public static boolean settingEnabledForKey(String key) {
        String setting = AppSetting.settingValueForName(key);
        return (setting != null)?
                setting.equals("1")
                    || setting.equalsIgnoreCase("TRUE")
                    || Boolean.getBoolean(setting)
                : false;  
    }

    /**
     * Inserts or updates an app setting value for the setting name and marks is_user_setting properly.
     * 
     * @param attributeValue
     * @param attributeName
     * 
     * @param isUserSetting 
     * @return the AppSetting instance that was inserted or updated
     */
    public static AppSetting saveSettingValueForName(String attributeValue, String attributeName, boolean isUserSetting) {
        // Nothing is saved and null is returned when either argument is null.
        if (attributeValue == null || attributeName == null)
            return null;
        
        AppSetting setting = AppSetting.settingForName(attributeName);
        
        // An existing row is updated in place through save(). Otherwise a new row is created with
        // the same three fields.
        if (setting != null) {
            // setting value exists, just update it
            setting.setAttributeName(attributeName);
            setting.setAttributeValue(attributeValue);
            setting.setIsUserSetting(isUserSetting);
            setting.save();
        } else {
            // setting doesn't exist, create it
            setting = new AppSetting();
            setting.setAttributeName(attributeName);
            setting.setIsUserSetting(isUserSetting);
            setting.setAttributeValue(attributeValue);
            setting.save();
        }
        
        return setting;
    }

    /**
     * Inserts or updates an app setting value for the setting name and uses non-user-setting as default.
     * 
     * @param attributeValue
     * @param attributeName
     * 
     * @return the AppSetting instance that was inserted or updated
     */
    public static AppSetting saveSettingValueForName(String attributeValue, String attributeName) {
        return saveSettingValueForName(attributeValue, attributeName, false);
    }

    public String getAttributeName() {
        return getAsString("attribute_name");
    }

    public void setAttributeName(String attributeName) {
        put("attribute_name", attributeName);
    }

    public String getAttributeValue() {
        return getAsString("attribute_value");
    }

    public void setAttributeValue(String attributeValue) {
        put("attribute_value", attributeValue);
    }
    
    @Override
    public boolean getIsUserSetting() {
        return getAsBoolean("is_user_setting");
    }
    
    public void setIsUserSetting(Boolean isUserSetting) {
        put("is_user_setting", isUserSetting);
    }
    
    @Override
    public String toString() {
        return " setting name : " + getAttributeName() + ", value : " + getAttributeValue() + ", is user setting : " + getIsUserSetting() + ", oid : " + getOid() ;
    }

}
