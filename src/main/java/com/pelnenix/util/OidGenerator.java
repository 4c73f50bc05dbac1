package com.pelnenix.util;

import java.util.UUID;

/**
 * Makes oids for records created on the device.
 */
public class OidGenerator {

    /**
     * @return a new, random oid
     */
    public static String generateOidString() {
        return UUID.randomUUID().toString();
    }
}
