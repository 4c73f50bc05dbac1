/*
 * Builds the file paths and download URLs used when fetching, unpacking and storing an event's
 * database and asset archives. Temp archive names sit in FileManager's temp directory and are
 * keyed by event oid. Each has a twin with "-download" appended, which keeps an in-progress file
 * apart from the finished name. URL lookups parse the event JSON's "asset_packages" string and
 * read the entry keyed by the server asset postfix. A missing piece or a parse failure becomes
 * null rather than an exception. The two absolute-path methods map a download URL onto the local
 * assets tree.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRelatedPathHelper {
    private static final String TAG = EventRelatedPathHelper.class.getSimpleName();

    /**
     * Temp path and file name are joined with no separator in between. For oid "abc" the name part
     * is "abc-assets.zip".
     */
    public static String getAssetArchiveTempPath(String eventOid){
        return String.format("%s%s-assets.zip", FileManager.getTempAbsolutePath(), eventOid);
    }

    public static String getAllEventThemesArchiveTempPath(String eventOid) {
        return String.format("%s%s-all-event-themes.zip", FileManager.getTempAbsolutePath(), eventOid);
    }

    public static String getAllIconPacksArchiveTempPath(String eventOid) {
        return String.format("%s%s-all-icon-packs.zip", FileManager.getTempAbsolutePath(), eventOid);
    }

    public static String getDatabaseArchiveTempPath(String eventOid) {
        return String.format("%s%s.zip", FileManager.getTempAbsolutePath(), eventOid);
    }

    /**
     * Appends after the extension, e.g. "abc-assets.zip-download".
     */
    public static String getAssetArchiveTempPathWhileDownloading(String eventOid){
        return getAssetArchiveTempPath(eventOid) + "-download";
    }

    public static String getAllEventThemesArchiveTempPathWhileDownloading(String eventOid) {
        return getAllEventThemesArchiveTempPath(eventOid) + "-download";
    }

    public static String getAllIconPacksArchiveTempPathWhileDownloading(String eventOid) {
        return getAllIconPacksArchiveTempPath(eventOid) + "-download";
    }

    public static String getDatabaseArchiveTempPathWhileDownloading(String eventOid) {
        return getDatabaseArchiveTempPath(eventOid) + "-download";
    }

    /**
     * Null when the URL is absent, or when either the fixed marker substring or the asset postfix
     * is not found in it.
     */
    public static String getAllEventThemesAbsolutePath(JSONObject jsonObject) {
        String themeDownloadUrl = getAllEventThemesDownloadUrl(jsonObject);
        if (themeDownloadUrl == null) {
            return null;
        }
        int startIndex = themeDownloadUrl.indexOf("theme-assets_crowdc");
        int endIndex = themeDownloadUrl.indexOf(BucketUtil.getServerAssetPostfix());

        if (startIndex >= 0 && endIndex >= 0) {
            // Keeps the text from the start of the marker, marker included, up to just before the
            // first occurrence of the postfix. For example, a marker at index 20 and the postfix
            // at 50 keep characters 20 to 49.
            String assetsRelativePath =  themeDownloadUrl.substring(startIndex, endIndex);
            return FileManager.getAppAbsoluteStoragePath() + "/assets/" + BucketUtil.getResourceBucketDir() + "/" + assetsRelativePath;
        }
        return null;
    }

    /**
     * Same derivation as getAllEventThemesAbsolutePath, applied to the icon pack URL.
     */
    public static String getAllIconPacksAbsolutePath(JSONObject jsonObject) {
        String iconPackDownloadUrl = getAllIconPacksDownloadUrl(jsonObject);
        if (iconPackDownloadUrl == null) {
            return null;
        }
        int startIndex = iconPackDownloadUrl.indexOf("theme-assets_crowdc");
        int endIndex = iconPackDownloadUrl.indexOf(BucketUtil.getServerAssetPostfix());

        if (startIndex >= 0 && endIndex >= 0) {
            String assetsRelativePath = iconPackDownloadUrl.substring(startIndex, endIndex);
            return FileManager.getAppAbsoluteStoragePath() + "/assets/" + BucketUtil.getResourceBucketDir() + "/" + assetsRelativePath;
        }
        return null;
    }

    private static JSONObject getAssetPackages(JSONObject jsonObject) {
        try {
            // The field holds JSON as a string and is parsed here. A parse failure is logged and
            // gives null, which every URL getter treats as no URL.
            return JSONObjectInstrumentation.init(jsonObject.optString("asset_packages"));
        } catch (JSONException e) {
            CCLogger.error(TAG, "getAssetPackages", "failed to parse to JSONObject", e);
            return null;
        }
    }

    public static String getAllEventThemesDownloadUrl(JSONObject jsonObject){
        JSONObject assetPackages = getAssetPackages(jsonObject);
        if (assetPackages == null) {
            return null;
        }

        try {
            // getJSONObject throws when the postfix key is absent or not an object, and the catch
            // turns that into null. An explicit JSON null URL also gives null.
            JSONObject mainEventAsset = assetPackages.getJSONObject(BucketUtil.getServerAssetPostfix());
            return mainEventAsset.isNull("all_event_themes_graphics_url") ? null : mainEventAsset.getString("all_event_themes_graphics_url");
        } catch (JSONException e){
            return null;
        }
    }

    public static String getAllIconPacksDownloadUrl(JSONObject jsonObject) {
        JSONObject assetPackages = getAssetPackages(jsonObject);
        if (assetPackages == null) {
            return null;
        }

        try {
            JSONObject mainEventAsset = assetPackages.getJSONObject(BucketUtil.getServerAssetPostfix());
            return mainEventAsset.isNull("all_icon_packs_graphics_url") ? null : mainEventAsset.optString("all_icon_packs_graphics_url");
        } catch (JSONException e){
            return null;
        }
    }

    public static String getAssetDownloadUrl(JSONObject jsonObject){
        JSONObject assetPackages = getAssetPackages(jsonObject);
        if (assetPackages == null) {
            return null;
        }

        try {
            JSONObject mainEventAsset = assetPackages.getJSONObject(BucketUtil.getServerAssetPostfix());
            return mainEventAsset.isNull("url") ? null : mainEventAsset.getString("url");
        } catch (JSONException e){
            return null;
        }
    }

    public static String getEventFolder(String eventOid) {
        return FileManager.getAssetAbsolutePath() + "events/" + eventOid;
    }

    /**
     * A relative path such as "databases/abc.zip", not rooted in app storage like the temp paths.
     */
    public static String getBundledDatabase(String eventOid) {
        return String.format("%s/%s.zip", "databases", eventOid);
    }

    public static String getBundledAssets(String eventOid) {
        // For oid "abc" and postfix P this gives "events/abc/abc-assets-P.zip".
        return String.format("events/%s/%s-assets-%s.zip", eventOid, eventOid, BucketUtil.getServerAssetPostfix());
    }

    public static String getDatabaseDestinationFolder(String eventOid) {
        // EventRemovalTask null-checks this result before deleting the folder.
        return DatabaseHelper.getEventDBDirForOid(eventOid);
    }

    public static String getDatabaseDestinationFilename(String eventOid) {
        return eventOid + ".sqlite3";
    }

}
