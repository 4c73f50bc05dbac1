package com.pelnenix.util.analytics;

/**
 * Parameter names of a tracked action, and the view types of a page view.
 * {@link #toString()} gives the wire value (also used as intent extra / url query names).
 */
public enum TrackedParameterType {
    ACTION("action"),
    ACTION_CONTEXT("action_context"),
    TYPE("type"),
    ENTITY_TABLE_NAME("entity_table_name"),
    ENTITY_RECORD_OID("entity_record_oid"),
    EVENT_OID("event_oid"),
    EVENT_SHORTNAME("event_shortname"),
    NETWORK("network"),
    URL("url"),
    APP_URL("app_url"),
    REASON("reason"),
    COUNT("count"),
    DURATION("duration"),
    VALUE("value"),
    VIEW_TITLE("view_title"),
    VIEW_PATH("view_path"),
    VIEW_TYPE("view_type"),
    FROM_MENU("from_menu"),
    ORIENTATION("orientation"),
    VIEW_TYPE_LIST("list"),
    VIEW_TYPE_FILTERED_LIST("filtered_list"),
    VIEW_TYPE_CUSTOM_LIST("custom_list"),
    VIEW_TYPE_MULTILEVEL_LIST("multilevel_list"),
    VIEW_TYPE_DETAIL("detail"),
    VIEW_TYPE_GAME("game");

    private final String value;

    TrackedParameterType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
