package com.pelnenix.bearing.client.navigation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Hashtable;

public class NavigatorUrl {
    private static final String TAG = "NavigatorUrl";

    /**
     * Generate a detail url with a table name and an oid
     *
     * @param tableName the table the object is stored in
     * @param oid the oid of the object
     * @return an url for the oid and the table name, or an empty string if no such object exists
     */
    public static String detailUrlWithTableNameAndOid(String tableName, String oid) {
        // Empty or null arguments give "" rather than null, the same result as the not-found paths
        // below.
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(oid)) {
            return "";
        }

        EntityMetadata entityMetadata = new EntityMetadata();
        // The table name picks the model class; an unknown table leaves modelClass null and falls
        // through to "".
        Class<? extends SyncObject> modelClass = entityMetadata.getModelClassForTableName(tableName);

        if (modelClass != null) {
            // A URL is built only when a row with this oid is found for the table's class;
            // otherwise the result is "".
            SyncObject object = SyncObject.findFirstByOid(modelClass, oid);
            if (object != null) {
                CompassUriBuilder uri = new CompassUriBuilder();
                uri.encodedPath("nx://detail");
                uri.appendQueryParameter("tableName", tableName);
                uri.appendQueryParameter("oid", oid);
                return uri.toString();
            }
        }

        return "";
    }

    /**
     * Returns null, not "", when nothing usable is found: both arguments null, no listed location
     * found and no map oid given, or a map oid with no matching Map.
     */
    public static String detailMapUrlWithTableNameAndOid(String oid, String... locationsOids) {
        if ((locationsOids == null) && (oid == null)) {
            return null;
        }

        StringBuilder locationsOidsWithCommas = new StringBuilder();
        if (locationsOids != null) {
            // Only oids that match a stored Location are kept, joined by commas in argument order;
            // for oids "a", "b", "c" with "b" missing the value is "a,c".
            for (String locationOid : locationsOids) {
                Location location = Location.findFirstByOid(Location.class, locationOid);
                if (location != null) {
                    if (locationsOidsWithCommas.length() > 0) {
                        locationsOidsWithCommas.append(",");
                    }
                    locationsOidsWithCommas.append(locationOid);
                }
            }
        }

        // if we don't have any Locations associated with this Map and we aren't looking for a specific Map
        // there is no use continuing.  We can safely return null here.
        if (locationsOidsWithCommas.length() == 0 && oid == null) {
            return null;
        }

        // The map oid is checked before building, so the URL never names a Map that is not stored.
        if (oid != null) {
            Map map = Map.findFirstByOid(Map.class, oid);
            if (map == null) {
                return null;
            }
        }

        Uri detailUri = Uri.parse("nx://detail");
        Uri.Builder builder = detailUri.buildUpon();
        builder.appendQueryParameter("tableName", "maps");
        if (oid != null) {
            builder.appendQueryParameter("oid", oid);
        }
        // locationOids is appended even when empty, which happens when a map oid is given but no
        // location matched; Uri.Builder encodes the value.
        builder.appendQueryParameter("locationOids", locationsOidsWithCommas.toString());
        return builder.toString();
    }

    /**
     * Convenience method to turn a url query string into a dictionary
     * Example query string:  "?param1=value1&param2=value2
     * Returns an empty dictionary if no query parameters found
     */
    public static Hashtable<String, String> parseQueryParameters(String urlString) {
        // A fresh table is returned on every path, so callers never get null.
        Hashtable<String, String> queryDict = new Hashtable<String, String>();

        if (TextUtils.isEmpty(urlString)) {
            return queryDict;
        }

        String trimmedUrl = urlString.trim();

        // Parse out the query string
        final Uri actionUri = Uri.parse(trimmedUrl);
        // getEncodedQuery keeps percent escapes, so splitting on '&' and '=' happens before
        // decoding and an encoded "%26" inside a value does not split it.
        String queryString = actionUri.getEncodedQuery();

        if (TextUtils.isEmpty(queryString)) {
            return queryDict;
        }

        String[] queryParams;

        final UrlQuerySanitizer.ValueSanitizer allowSpaceSanitizer = UrlQuerySanitizer.getUrlAndSpaceLegal();

        try {
            queryParams = queryString.split("&");
            for (String queryParam : queryParams) {
                String[] keyAndValue = queryParam.split("=");
                String key = URLDecoder.decode(keyAndValue[0], "UTF-8");
                String value = "";

                if (keyAndValue.length > 1) {
                    // URLDecoder also turns '+' into a space.
                    value = URLDecoder.decode(keyAndValue[1], "UTF-8");
                }

                // The decoded value passes through the sanitizer that accepts URL characters and
                // spaces; characters outside that set are replaced, so a stored value can differ
                // from the decoded text.
                value = allowSpaceSanitizer.sanitize(value);

                // A repeated key keeps the value from its last occurrence, since put overwrites.
                queryDict.put(key, value);
            }
        } catch (UnsupportedEncodingException e) {
            // On this exception the entries parsed before it are still returned.
            CCLogger.error(TAG, "parseQueryParameters", String.format("Error parsing urlString.  urlString =%s,", urlString), e);
        }

        return queryDict;
    }

    public static String interceptScheduleRelatedUrl(String url, Event event) {
        if (!shouldModifyUrlToScheduleUrl(url, event)) {
            return url;
        } else {
            return Uri.parse(url).buildUpon()
                .authority("activities")
                .appendQueryParameter("tab", String.valueOf(R.id.my_schedule_tab)).toString();
        }
    }

    private static boolean shouldModifyUrlToScheduleUrl(String url, Event event) {
        return event != null && event.featureEnabled(Event.Feature.UPDATED_SCHEDULE_FORMAT)
                && ApplicationSettings.isFeatureEnabled("updated_schedule_format")
                && NavigationType.isSameAuthorityUrl(url, "nx://mySchedule");
    }

    public static String strip(String url, String parameter) {
        return url.replaceAll("\\?" + parameter + "=[^&]*&", "?")
            .replaceAll("\\?" + parameter + "=.*", "")
            .replaceAll("&" + parameter + "=[^&]*&", "&")
            .replaceAll("&" + parameter + "=.*", "");
    }

    /**
     * A null asset or context is ignored. When a download is needed, the manager's callbacks can
     * run after this method has returned.
     */
    public void openPdfAsset(final Asset asset, final Context context) {
        if (asset == null || context == null) {
            return;
        }

        PdfOpenManager manager = new PdfOpenManager(asset) {

            @Override
            public void onAssetReady(String path) {
                // NavigatorUrl.this is required because the anonymous subclass declares its own
                // onAssetReady, which hides the outer two-argument method from an unqualified
                // call.
                NavigatorUrl.this.onAssetReady(path, context);
            }

            @Override
            public void onAssetNotPDF() {
                // An asset that is not a PDF is opened from its URL with a plain view intent.
                NavigatorUrl.this.launchURLIntent(context, asset.getAssetUrl());
            }
        };
        manager.open(context);
    }

    public void onAssetReady(String path, Context context) {
        File file = new File(path);
        Intent intent = null;
        // An existing local file is shared as a FileProvider content URI; the read grant lets the
        // receiving viewer open it.
        if (file.exists()) {
            intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileProvider.getUriForFile(context,
                    "com.pelnenix.appM69VrDfMOK.file.provider",
                    file);
            intent.setDataAndType(uri, "application/pdf");
            // setFlags replaces all flags, so the read-permission grant has to be added after it,
            // not before.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            try {
                // A path that is not a local file is parsed as an intent URI.
                intent = Intent.parseUri(path, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector and adding CATEGORY_BROWSABLE makes the
                // intent resolve through normal filtering to browsable activities instead of to an
                // explicit target written in the string.
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (URISyntaxException e) {
                CCLogger.warn(TAG, "openPdfUrl", String.format(
                        "Error launching online PDF. urlString =%s, theContext = %s. Error message = %s",
                        path,
                        context,
                        e.getLocalizedMessage()));
                // A malformed URI is logged and nothing is launched.
                return;
            }
        }
        launchPDFIntent(context, intent);
    }

    public void launchURLIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK allows the activity to be started from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchPDFIntent(context, intent);
    }

    private void launchPDFIntent(final Context theContext, Intent intent) {
        try {
            theContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, "openPdfUrl", String.format("Error launching PDF file. theContext = %s. Error message = %s", theContext, e.getLocalizedMessage()));
            // When no activity handles the intent, the user is offered a store search for PDF
            // apps; if the store is missing too, only a warning is logged.
            AlertDialog.Builder alert = new AlertDialog.Builder(theContext);
            alert.setTitle(R.string.universal_no_pdf_viewer_alert_title);
            alert.setMessage(R.string.universal_no_pdf_viewer_alert_message);
            alert.setPositiveButton(R.string.universal_ok, new DialogInterface.OnClickListener() {
                /**
                 * {@inheritDoc}
                 */
                public void onClick(DialogInterface dialog, int which) {
                    final String pdf = "pdf";
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://search?q=" + pdf + "&c=apps"));
                    try {
                        theContext.startActivity(marketIntent);
                    } catch (ActivityNotFoundException ex) {
                        CCLogger.warn(TAG, "error suggest an pdf app on market due to market not installed");
                    }
                }
            });
            alert.setNegativeButton(R.string.universal_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }
}
