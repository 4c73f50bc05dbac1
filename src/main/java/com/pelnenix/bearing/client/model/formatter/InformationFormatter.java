/*
 * Joins a contact's address fields into newline-separated display text. Missing or blank parts
 * drop out, and city, state and zip are merged into one line.
 */
package com.pelnenix.bearing.client.model.formatter;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.IContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Formats contact details for display.
 */
public class InformationFormatter {

    /**
     * @return the postal address on lines: street, street 2, "city, state zip", country (empty parts left out)
     */
    public static String formatAddress(IContactInfo contact) {
        if (contact == null) {
            // A null contact gives null, while a contact whose parts are all empty gives an empty
            // string.
            return null;
        }
        List<String> lines = new ArrayList<String>();
        addIfPresent(lines, contact.getAddress());
        addIfPresent(lines, contact.getAddress2());

        StringBuilder cityLine = new StringBuilder();
        if (!TextUtils.isEmpty(contact.getCity())) {
            cityLine.append(contact.getCity());
        }
        // The separators depend on what came before: city "Austin", state "TX", zip "78701" gives
        // "Austin, TX 78701"; with no city it gives "TX 78701"; zip alone gives "78701".
        if (!TextUtils.isEmpty(contact.getState())) {
            cityLine.append(cityLine.length() > 0 ? ", " : "").append(contact.getState());
        }
        if (!TextUtils.isEmpty(contact.getZipcode())) {
            cityLine.append(cityLine.length() > 0 ? " " : "").append(contact.getZipcode());
        }
        addIfPresent(lines, cityLine.toString());
        addIfPresent(lines, contact.getCountry());
        return TextUtils.join("\n", lines);
    }

    private static void addIfPresent(List<String> lines, String value) {
        // The first check rules out null before trim is called; a value of only spaces is dropped,
        // and a kept value is added trimmed.
        if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.trim())) {
            lines.add(value.trim());
        }
    }
}
