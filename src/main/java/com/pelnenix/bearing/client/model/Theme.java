package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Theme rows live in the "themes" table. The theme_json text is parsed once and held in a static
 * cache.
 */
@DatabaseTable(tableName = "themes")
public class Theme extends SyncObject {
  private static final String COL_THEME_JSON = "theme_json";

  private static final String TAG = "Theme";

  // Parsed theme json kept in memory so that it only needs to be read and parsed once.
  private static JSONObject _cachedThemeJson;

  protected Theme() {
  }

  private static JSONObject getCachedThemeJson() {
    // Loads lazily on first access. If no theme is found or the JSON fails to parse, the cache
    // stays null.
    if (_cachedThemeJson == null)
      refreshCachedThemeJson();

    return _cachedThemeJson;
  }

  // Returns the theme as JSON, rather than the model object.  The parsed JSON is cached in memory.
  public static JSONObject getThemeAsJson() {
    return getCachedThemeJson();
  }

  public String getThemeJson() {
    return getAsString(COL_THEME_JSON);
  }

  public void setColThemeJson(String themeJson) {
    put(COL_THEME_JSON, themeJson);
  }

  @Override
  public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
    LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
    map.put(COL_THEME_JSON, String.class);
    return map;
  }

  @Override
  public Set<String> propertyNames() {
    return propertyNamesAndTypes().keySet();
  }

  @Override
  public Class<?> propertyType(String propertyName) {
    return propertyNamesAndTypes().get(propertyName);
  }

  /**
   * This method first checks to see whether the theme has already been loaded into the database.
   * <p/>
   * If it is not there, it looks for it on the filesystem, and loads it.
   * <p/>
   * This theme is specific to an Event.
   *
   * @return A theme if it has been loaded, or an empty theme otherwise.
   */
  public static Theme getEventTheme() {
    // Passes no criteria, so whichever row comes first in the table is used as the theme.
    Theme theme = findFirstByCriteria(Theme.class, null);
    if (theme == null)
      theme = fetchFromFilesystem();

    // Never returns null. The empty Theme has no theme_json, which refreshCachedThemeJson treats
    // as "no event theme".
    return ((theme == null) ? new Theme() : theme);
  }

  private static Theme fetchFromFilesystem() {
    File themeFile = new File(FileManager.getEventAssetAbsolutePath(), "theme.json");
    if (!themeFile.exists()) {
      CCLogger.warn(TAG, "fetchFromFilesystem: ", "no theme data available on filesystem.");
      return null;
    }

    Theme theme = new Theme();
    FileInputStream istream = null;
    try {
      istream = new FileInputStream(themeFile);
      String data = CharStreams.toString(new InputStreamReader(istream, "UTF-8"));
      theme.setColThemeJson(data);
      // Saving the file contents lets later calls find the theme in the database and skip the
      // file.
      theme.save();
      istream.close();

    } catch (IOException e) {
      if (e != null) {
        CCLogger.error(TAG, "fetchFromFilesystem: ", "failed to load theme data", e);
      }
      // On failure the caller gets null and falls back to an empty Theme.
      return null;

    } finally {
      // closeQuietly also covers the case where the stream was never opened.
      Closeables.closeQuietly(istream);
    }

    return theme;
  }

  /**
   * Always replaces the cache, even with null.
   */
  public static void refreshCachedThemeJson() {
    String themeJsonString = getEventTheme().getThemeJson();
    if (themeJsonString == null) {
      CCLogger.warn(TAG, "refreshCachedThemeJson: no event theme");
      _cachedThemeJson = null;
    } else {
      try {
        // On invalid JSON the cache is set to null rather than left stale.
        _cachedThemeJson = JSONObjectInstrumentation.init(themeJsonString);
      } catch (JSONException e) {
        CCLogger.error(TAG, "refreshCachedThemeJson", "failed to get JSONObject", e);
        _cachedThemeJson = null;
      }
    }
  }
}
