package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A level of a multi-level list: the JavaScript template the list engine runs over the event database for the list's
 * name and level, and the names of the bind variables the next level takes from the row tapped on this one.
 */
@DatabaseTable(tableName = "list_templates")
public class ListTemplate extends SyncObject implements Parcelable {

    public ListTemplate() {
    }

    public ListTemplate(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("list_name", String.class);
        map.put("list_level", Integer.class);
        map.put("title", String.class);
        map.put("javascript_template", String.class);
        map.put("bind_variables", String.class);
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

    /**
     * @return the template of the list's level (level "0" when none is given), null if the event has none
     */
    public static ListTemplate findByListName(String listName, String listLevel) {
        if (TextUtils.isEmpty(listName)) {
            return null;
        }
        return findFirstByCriteria(ListTemplate.class, "list_name = ? AND list_level = ?", listName,
                TextUtils.isEmpty(listLevel) ? "0" : listLevel.trim());
    }

    public String getListName() {
        return getAsString("list_name");
    }

    public String getListLevel() {
        return getAsString("list_level");
    }

    public String getJavascriptTemplate() {
        return getAsString("javascript_template");
    }

    /**
     * @return the comma separated names of the values this level takes from the row tapped on the level before
     */
    public String getBindVariables() {
        return getAsString("bind_variables");
    }

    /**
     * @return the template of the list's next level, null if this is its last one
     */
    public ListTemplate nextListTemplate() {
        List<ListTemplate> next = findByCriteria(false, ListTemplate.class, "list_name = ? AND list_level > ?",
                new String[]{getListName(), getListLevel()}, "list_level", "1");
        return next.isEmpty() ? null : next.get(0);
    }

    public boolean hasMoreLevels() {
        return nextListTemplate() != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ListTemplate> CREATOR = new Parcelable.Creator<ListTemplate>() {
        @Override
        public ListTemplate createFromParcel(Parcel source) {
            return new ListTemplate(source);
        }

        @Override
        public ListTemplate[] newArray(int size) {
            return new ListTemplate[size];
        }
    };
}
