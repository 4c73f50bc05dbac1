package com.pelnenix.bearing.client.model;

/**
 * Someone with a postal address and a profile that is public or private.
 */
public interface IContact {
    String getAddress();

    /**
     * Second line of the postal address; getAddress holds the first.
     */
    String getAddress2();

    String getCity();

    String getState();

    String getZipcode();

    String getCountry();

    /**
     * Whether the profile is public or private.
     */
    ProfileVisibility getProfileVisibility();
}
