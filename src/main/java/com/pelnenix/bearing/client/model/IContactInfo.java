package com.pelnenix.bearing.client.model;

/**
 * The contact details shown on a detail page: address, e-mails, phones and web sites.
 */
public interface IContactInfo extends IContact {
    String getEmail();

    String getEmail2();

    String getPhoneWork();

    String getPhoneMobile();

    String getPhoneOther();

    String getPhoneOtherType();

    String getWebsite();

    String getWebsite2();
}
