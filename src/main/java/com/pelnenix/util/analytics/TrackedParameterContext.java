/*
 * Lists the contexts in which an action is tracked: kinds of screen, plus the event directory's
 * current-and-future, past and search views. Each constant has a lowercase wire string that
 * toString returns.
 */
package com.pelnenix.util.analytics;

/**
 * Where in the app a tracked action happened. {@link #toString()} gives the wire value.
 */
public enum TrackedParameterContext {
    ACTION_CONTEXT_DETAIL("detail"),
    ACTION_CONTEXT_LIST("list"),
    ACTION_CONTEXT_DIRECTORY_LIST("directory_list"),
    ACTION_CONTEXT_EVENT_GUIDE("event_guide"),
    ACTION_CONTEXT_INVITATION("invitation"),
    ACTION_CONTEXT_PROFILE_PAGE("profile_page"),
    ACTION_CONTEXT_SCHEDULE_VIEW("schedule_view"),
    ACTION_CONTEXT_SOCIAL_WALL("social_wall"),
    EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE("current_and_future"),
    EVENT_DIRECTORY_CONTEXT_PAST("past"),
    EVENT_DIRECTORY_CONTEXT_SEARCH("search");

    private final String value;

    TrackedParameterContext(String value) {
        this.value = value;
    }

    /**
     * TrackedParameterMap.put(key, Enum) stores this string, so the map holds "directory_list" for
     * ACTION_CONTEXT_DIRECTORY_LIST.
     */
    @Override
    public String toString() {
        return value;
    }
}
