package com.pelnenix.bearing.analytics.facts;

/**
 * An action on an item of the event directory (e.g. an event opened for download).
 */
public class CCDirectoryActionFact extends CCFact {

    public CCDirectoryActionFact(CCDirectoryActionItem item) {
        super("directory_action");
        put("from", item.from);
        put("type", item.type);
        put("oid", item.oid);
        put("usid", item.usid);
        put("search", item.search);
    }
}
