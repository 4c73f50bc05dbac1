/*
 * Builds the two temporary paths for a map's tile package by appending ".download" or ".zip" to
 * the map's full tile base directory for an event.
 */
package com.pelnenix.bearing.client.eventguide.map;

import com.pelnenix.bearing.client.model.Map;

public abstract class MapPathUtil {

    public static String fullTempDownloadLocation(Map map, String eventOid) {
        if(map == null || map.getFullTileBaseDir(eventOid) == null) {
            return null;
        }
        return map.getFullTileBaseDir(eventOid) + ".download";
    }



    public static String fullArchiveDownloadLocation(Map map, String eventOid) {
        if(map == null) {
            return null;
        }
        return map.getFullTileBaseDir(eventOid) + ".zip";
    }

}
