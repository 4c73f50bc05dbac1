/*
 * Classifies a navigation URL into a NavigationType. Checks run in a fixed order: tel, then http
 * or https (PDF or web), then nx URLs (image map detail, map detail, survey, controller,
 * fragment). mailto is tried only if nothing else matched. The image-map check also writes the
 * matched location into the static IntentBuilder.location as a side effect. typeForUrl never
 * returns CLICK; isClickUrl tests for that case separately.
 */
package com.pelnenix.bearing.client.navigation;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public enum NavigationType {
    ACTIVITY,
    FRAGMENT,
    MAP_DETAIL,
    IMAGE_MAP_DETAIL,
    WEB,
    TEL,
    PDF,
    EMAIL,
    SURVEY,
    CLICK,
    INVALID;

    public static NavigationType typeForUrl(String navUrl) {
        NavigationType navType = NavigationType.INVALID;
        // A null URL throws NullPointerException here, since startsWith is called on it.
        if (isDialer(navUrl)) {
            navType = NavigationType.TEL;
        } else if (isWebUrl(navUrl)) {
            if (isPDF(navUrl)) {
                navType = NavigationType.PDF;
            } else {
                navType = NavigationType.WEB;
            }
        } else if (isNXUrl(navUrl)) {
            // The image-map check runs before the plain map-detail check, so a location detail on
            // an image map is never classed as MAP_DETAIL.
            if (isImageMapDetailUrl(navUrl)) {
                navType = NavigationType.IMAGE_MAP_DETAIL;
            } else if (isMapDetailUrl(navUrl)) {
                navType = NavigationType.MAP_DETAIL;
            } else if (isSurveyUrl(navUrl)) {
                navType = NavigationType.SURVEY;
            } else if (UrlMap.getInstance().isController(navUrl)) {
                navType = NavigationType.ACTIVITY;
            } else if (UrlMap.getInstance().isFragment(navUrl)) {
                navType = NavigationType.FRAGMENT;
            }
        }

        if (navType == NavigationType.INVALID && isEmail(navUrl)) {
            navType = NavigationType.EMAIL;
        }
        return navType;
    }

    private static boolean isImageMapDetailUrl(String url) {
        // IntentBuilder.location is cleared on every call and set only when this returns true, so
        // afterwards it holds a location only for an image-map URL. For tel and web URLs this
        // method is not reached, and the previous value stays.
        boolean urlIsForImageMap = false;
        // need to reset this value since we are using it as a secondary storage in the logic below
        IntentBuilder.location = null;
        if (url.startsWith("nx://detail")) {
            Uri uri = Uri.parse(url);
            String tableName = uri.getQueryParameter("tableName");
            String oid = uri.getQueryParameter("oid");
            if (tableName != null && tableName.equals("locations")) {
                Location location = Location.findFirstByOid(Location.class, oid);
                if (location != null) {
                    Map map = Map.findFirstByOid(Map.class, location.getMapOid());
                    if (map != null && Map.MapType.IMAGE.toString().equalsIgnoreCase(map.getMapType())) {
                        IntentBuilder.location = location;
                        urlIsForImageMap = true;
                    }
                }
            }
        }
        return urlIsForImageMap;
    }

    private static boolean isMapDetailUrl(String url) {
        if (!isNXUrl(url)
                || !url.startsWith("nx://detail")) {
            return false;
        } else {
            boolean isMapDetailUrl = false;

            Uri uri = Uri.parse(url);
            String tableName = uri.getQueryParameter("tableName");

            if (tableName != null) {

                if (tableName.equals("maps")) {
                    // maps is the table_name for maps
                    isMapDetailUrl = true;
                }
            }
            return isMapDetailUrl;
        }
    }

    private static boolean isSurveyUrl(String url) {
        if (!isNXUrl(url)
                || !url.startsWith("nx://detail")) {
            return false;
        } else {
            boolean isSurveyUrl = false;

            Uri uri = Uri.parse(url);
            String tableName = uri.getQueryParameter("tableName");

            if (tableName != null) {
                if (tableName.equals("surveys")) {
                    // surveys is the table name for surveys
                    isSurveyUrl = true;
                }
            }
            return isSurveyUrl;
        }
    }

    private static boolean isPDF(String url) {
        return isWebUrl(url) && (url.endsWith(".pdf") || url.contains(".pdf?"));
    }

    private static boolean isDialer(String navUrl) {
        return navUrl.startsWith("tel:");
    }

    public static boolean isWebUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        } else {
            return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
        }
    }

    private static boolean isEmail(String navUrl) {
        return navUrl.startsWith("mailto:");
    }

    public static boolean isNXUrl(String url) {
        return url.matches("nx.*:.*");
    }

    public static boolean isClickUrl(String url) {
        return !TextUtils.isEmpty(url) && isNXUrl(url) && url.startsWith("nx://click");
    }

    public static boolean isSameAuthorityUrl(String urlA, String urlB) {
        if (!isNXUrl(urlA)) {
            return false;
        } else {
            String authorityA = Uri.parse(urlA).getAuthority();
            return (authorityA != null && authorityA.equals(Uri.parse(urlB).getAuthority()));
        }
    }
}
