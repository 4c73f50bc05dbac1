package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Puts a description (plain text or HTML) into a TextView with its links made clickable: web addresses,
 * e-mail addresses, phone numbers and the app's own nx:// links.
 */
public class NXLinkify {

    private static final Pattern HTML_TAG = Pattern.compile("<[a-zA-Z/][^>]*>");
    private static final Pattern NX_URL = Pattern.compile("nx://[^\\s<>\"]+");

    public static void setDescription(String description, TextView textView, Context context) {
        if (textView == null) {
            return;
        }
        if (TextUtils.isEmpty(description)) {
            textView.setText(description);
            return;
        }

        Spannable text;
        if (HTML_TAG.matcher(description).find()) {
            // the HTML carries its own links; adding links by mask would drop them
            text = new SpannableString(Html.fromHtml(description));
        } else {
            text = new SpannableString(description);
            Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        }
        Linkify.addLinks(text, NX_URL, null);
        textView.setText(text);
    }
}
