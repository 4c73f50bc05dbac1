package com.pelnenix.bearing.client.model;

/**
 * Social network links of an entity, and the entity (table and oid) they belong to.
 */
public interface ISocialData {
    String getTwitterUrl();

    String getFacebookUrl();

    String getLinkedinUrl();

    String getSocialDataEntityOid();

    String getSocialDataEntityTableName();
}
