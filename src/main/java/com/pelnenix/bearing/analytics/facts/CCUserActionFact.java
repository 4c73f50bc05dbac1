package com.pelnenix.bearing.analytics.facts;

/**
 * A user action (e.g. "share") on a target, from a place in the app, with the entity it concerns.
 */
public class CCUserActionFact extends CCFact {

    public CCUserActionFact(String action, String target, String type, String from, String oid,
                            String entityType, String entityOid) {
        super("user_action");
        put("action", action);
        put("target", target);
        put("type", type);
        put("from", from);
        put("oid", oid);
        put("entity_type", entityType);
        put("entity_oid", entityOid);
    }
}
