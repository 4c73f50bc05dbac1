package com.pelnenix.bearing.analytics.facts;

/**
 * The item acted on in the event directory: where the action came from, the item's type and oid.
 */
public class CCDirectoryActionItem {

    final String from;
    final String type;
    final String oid;
    final String usid;
    final String search;

    public CCDirectoryActionItem(String from, String type, String oid, String usid, String search) {
        this.from = from;
        this.type = type;
        this.oid = oid;
        this.usid = usid;
        this.search = search;
    }
}
