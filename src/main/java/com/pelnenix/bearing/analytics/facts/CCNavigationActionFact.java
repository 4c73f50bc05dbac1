package com.pelnenix.bearing.analytics.facts;

/**
 * A navigation to an item (e.g. a pdf attachment) from a place in the app, with the entity it belongs to.
 */
public class CCNavigationActionFact extends CCFact {

    public CCNavigationActionFact(String type, String oid, String from, String entityType, String entityOid) {
        super("navigation_action");
        put("type", type);
        put("oid", oid);
        put("from", from);
        put("entity_type", entityType);
        put("entity_oid", entityOid);
    }
}
