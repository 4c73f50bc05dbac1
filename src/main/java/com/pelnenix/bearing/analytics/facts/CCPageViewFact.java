package com.pelnenix.bearing.analytics.facts;

import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;

/**
 * A detail page viewed: the page type ("activity", "person", "page"...), its oid and an optional entity reference.
 */
public class CCPageViewFact extends CCFact {

    public CCPageViewFact(String type, String oid, String entityType, String entityTypeOid) {
        super("page_view");
        put("type", type);
        put("oid", oid);
        put("entity_type", entityType);
        put("entity_type_oid", entityTypeOid);
    }

    public static void track(String type, String oid, String entityType, String entityTypeOid) {
        CCAnalyticsExtentions.trackFact(() -> new CCPageViewFact(type, oid, entityType, entityTypeOid));
    }
}
