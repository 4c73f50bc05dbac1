package com.pelnenix.bearing.client.navigation.access;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.PdfOpenManager;
import com.pelnenix.bearing.client.navigation.SocialSharingReceiver;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.OfflineDialogBuilder;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class IntentBuilder {

    /**
     * Shared mutable state: when set, buildBaseActivityIntentFromNxUrl rewrites map-detail URLs to
     * point at this location. It is static, so it applies to every IntentBuilder instance.
     */
    public static Location location;

    public Intent buildEventDirectoryIntent(Context context)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // These flags start the directory in a new task and clear the existing back stack, so it
        // becomes the root screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String schemeName = context.getResources().getString(R.string.cc_url_scheme);
        String authorityName = Uri.parse("nx://eventDirectory").getHost();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(schemeName).authority(authorityName).encodedQuery(Uri.parse("nx://eventDirectory").getEncodedQuery());
        final Uri builtUri = builder.build();
        // setDataAndNormalize lowercases the scheme and clears any MIME type set earlier.
        intent.setDataAndNormalize(builtUri);
        return intent;
    }

    public Intent buildEventGuideReturnIntent(final Context context){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Unlike the directory intent this reuses the current task, clearing only the activities
        // above an existing home screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String schemeName = context.getResources().getString(R.string.cc_url_scheme);
        String authorityName = Uri.parse("nx://home").getHost();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(schemeName).authority(authorityName).encodedQuery(Uri.parse("nx://home").getEncodedQuery());
        final Uri builtUri = builder.build();
        intent.setDataAndNormalize(builtUri);
        return intent;
    }

    public Intent buildAppChooserIntent(String appChooserText, String intentMessageText, Map<String, String> tags) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, intentMessageText);
        intent.setType("text/plain");

        // The chooser reports the picked app by broadcasting to SocialSharingReceiver with three
        // tracking values; tags must be non-null, and a key it lacks gives a null extra.
        Intent resultIntent = new Intent(ApplicationDelegate.getContext(), SocialSharingReceiver.class);
        resultIntent.putExtra(TrackedParameterType.ENTITY_TABLE_NAME.toString(), tags.get(TrackedParameterType.ENTITY_TABLE_NAME.toString()));
        resultIntent.putExtra(TrackedParameterType.ENTITY_RECORD_OID.toString(), tags.get(TrackedParameterType.ENTITY_RECORD_OID.toString()));
        resultIntent.putExtra(TrackedParameterType.ACTION_CONTEXT.toString(), tags.get(TrackedParameterType.ACTION_CONTEXT.toString()));
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent and
        // overwrites its extras with the newest tags.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationDelegate.getContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return Intent.createChooser(intent, appChooserText, pendingIntent.getIntentSender());
    }

    public Intent getEmailShareIntent(String shareMsg, String shareSubject, String shareBody) {
        // A mailto URI with an empty address limits the ACTION_SENDTO chooser to email apps, and
        // lets the user enter the recipient.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        // The body is treated as HTML and converted to styled text before it is attached.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareBody));
        return Intent.createChooser(emailIntent, shareMsg);
    }

    public Intent buildBaseActivityIntentFromNxUrl(Context context, String url) {
        Intent intent = new Intent();

        // Links to features that are switched off (see isFlaggedOff) open home instead.
        if(isFlaggedOff(url)) {
            url = "nx://home";
        }

        if(context instanceof GuideActivity) {
            //Inherit the guide context to the starting intent
            Bundle savedInstanceState = new Bundle();
            savedInstanceState.putParcelable("com.pelnenix.activeEvent", ((GuideActivity)context).getIntent().getParcelableExtra("com.pelnenix.activeEvent"));
            intent.putExtras(savedInstanceState);
        }

        //Add key/value pairs from url into intent params.
        Hashtable<String, String> ht = NavigatorUrl.parseQueryParameters(url);
        for (Enumeration<String> em = ht.keys(); em.hasMoreElements();) {
            String k = em.nextElement();
            intent.putExtra(k, ht.get(k));
        }

        if (NavigationType.isClickUrl(url))
        {
            // The data URI built below keeps only the host and query, so the click URL's short
            // code in its last path segment has to be copied into an extra here.
            String shortCode = Uri.parse(url).getLastPathSegment();
            intent.putExtra("clickShortName", shortCode);
        } else if (NavigationType.typeForUrl(url).equals(NavigationType.IMAGE_MAP_DETAIL) && location != null) {
            // The extras above came from the original URL; only the data URI uses the rewritten
            // map URL, and the map oid and location oid are added as extras.
            url = NavigatorUrl.detailMapUrlWithTableNameAndOid(location.getMapOid(), location.getOid());
            intent.putExtra("tableName", "maps");
            intent.putExtra("oid", location.getMapOid());
            intent.putExtra("locationOids", location.getOid());
        }

        intent.setAction(Intent.ACTION_VIEW);

        String schemeName = context.getResources().getString(R.string.cc_url_scheme);
        String authorityName = Uri.parse(url).getHost();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(schemeName).authority(authorityName).encodedQuery(Uri.parse(url).getEncodedQuery());
        final Uri builtUri = builder.build();
        intent.setDataAndNormalize(builtUri);
        return intent;

    }


    public Intent buildIntentFromUrl(final Context context, final String url, boolean isAssetPDFUrl)
            throws NullIntentException {

        // A PDF that is not an app asset is opened asynchronously by PdfOpenManager, so there is
        // no intent to return, and the exception tells the caller that nothing is left for it to
        // launch.
        if( !isAssetPDFUrl && NavigationType.typeForUrl(url) == NavigationType.PDF) {
            PdfOpenManager pdfOpenManager = new PdfOpenManager(url) {
                @Override
                public void onAssetReady(String path) {
                    // Once the file is ready its local path is handed to NavigatorUrl; content
                    // that turns out not to be a PDF is launched as an ordinary URL instead.
                    new NavigatorUrl().onAssetReady(path, context);
                }

                @Override
                public void onAssetNotPDF() {
                    new NavigatorUrl().launchURLIntent(context, url);
                }
            };

            pdfOpenManager.open(context);

            throw new NullIntentException();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // MATCH_DEFAULT_ONLY counts only activities that accept the implicit VIEW intent; with
        // none, starting the intent would fail, so the exception is thrown instead.
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        boolean isIntentSafe = resolveInfoList.size() > 0;
        if (!isIntentSafe) {
            throw new NullIntentException();
        }

        return intent;
    }

    public Intent buildIntentFromUrl(final Context context, final String url)
            throws NullIntentException {
        return buildIntentFromUrl(context, url, false);
    }

    public void showProfileSettings(String anchor, String linkTo, FragmentActivity navActivity) {

        // When offline the standard offline alert is shown and nothing is started.
        if (!NetworkAvailabilityCheck.isOnline()) {
            OfflineDialogBuilder.defaultOfflineAlert(navActivity.getSupportFragmentManager());
            return;
        }

        String profileUrl = String.format("%s/?%s=%s", "nx://userEdit", "url", "profile");

        // anchor wins over linkTo when both are given; values are appended as they are, without
        // URL encoding.
        if (!TextUtils.isEmpty(anchor)) {
            profileUrl = String.format("%s&%s=%s", profileUrl, "anchor", anchor);
        } else if (!TextUtils.isEmpty(linkTo)) {
            profileUrl = String.format("%s&%s=%s", profileUrl, "link_to", linkTo);
        }

        Intent profileIntent = buildBaseActivityIntentFromNxUrl(navActivity, profileUrl);
        Hashtable<String, String> ht = NavigatorUrl.parseQueryParameters(profileUrl);
        for (Enumeration<String> em = ht.keys(); em.hasMoreElements(); ) {
            String k = em.nextElement();
            profileIntent.putExtra(k, ht.get(k));
        }

        navActivity.startActivity(profileIntent);
    }

    public static boolean isSupportedURL(String launchItemUrl){
       // Any URL whose navigation type is not INVALID counts as supported.
       return !NavigationType.typeForUrl(launchItemUrl).equals(NavigationType.INVALID);
    }

    public static boolean isFlaggedOff(String url) {
        boolean isFlaggedOff = false;

        // Only the travelData and sponsors prefixes are gated; null, empty and all other URLs are
        // never flagged off.
        if(!TextUtils.isEmpty(url) && url.startsWith("nx://travelData")) {
            isFlaggedOff = !ApplicationSettings.isFeatureEnabled("travel_data");
        } else if (!TextUtils.isEmpty(url) && url.startsWith("nx://sponsors")) {
            //remove sponsors from view if sponsorship is turned off
            isFlaggedOff = !ApplicationSettings.isFeatureEnabled("sponsorship");
        }

        return isFlaggedOff;
    }
}
