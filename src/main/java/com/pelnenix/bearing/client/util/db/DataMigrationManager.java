/*
 * Keeps the user-owned rows of an app or event database in a temporary file while that database is
 * replaced, and writes them back afterward. saveUserData walks a fixed table list for the context
 * type and loads each table's model objects through SyncObject. It turns each object into a JSON
 * string and writes the whole list to one file with Java object serialization. restoreUserData
 * reads that list back, turns each string into a SyncObject and saves it, reporting progress from
 * 50 percent upward, then deletes the file unless a save failed. The path is computed once and
 * cached on the shared instance, so save and restore address the same file; databaseRecopyNeeded
 * decides whether this round trip is needed.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.IUserSettingable;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton object that manages saving and restoring all user data associated with an application or an event.
 */
public class DataMigrationManager
{
    /**
     * Tag passed to every CCLogger call in this class.
     */
    private static final String TAG = "DataMigrationManager";

    /**
     * Public and non-final: changing it before the first userDataFile() call changes the path used
     * by both save and restore, but later changes have no effect because the path is cached.
     */
    public static String USER_DATA_FILENAME = "userDataRestore.tmp";

    /**
     * Absolute path cached by userDataFile(); null until that method first runs.
     */
    protected String userDataFile;

    /**
     * Holds the instance created by getInstance().
     */
    private static volatile DataMigrationManager _instance;

    /**
     * Event tables whose user data is kept across a database recopy.
     */
    protected static final String[] DATA_TABLES_EVENT_DEFAULT_LIST =
    new String[] {
        "event_settings",
        "themes",
        "bookmarks",
        "compass_items",
        "ratings",
        "contacts",
        "reminders",
        "schedule_items",
        "schedule_item_invitees",
        "notifications",
        "deleted_items",
    };

    /**
     * App-context tables; saveUserData maps each of these names to a model class by hand, so a
     * name added here without a matching branch there is skipped.
     */
    protected static final String[] DATA_TABLES_APP_DEFAULT_LIST =
    new String[] {
        "app_settings",
        "events",
        "users",
    };


    /**
     * Singleton pattern
     */
    private DataMigrationManager() { }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static DataMigrationManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new DataMigrationManager();
        }
        return _instance;
    }

    /**
     * @return Absolute path.
     */
    public String userDataFile()
    {
        // Built once from the temp directory path plus USER_DATA_FILENAME, then reused for every
        // later call.
        if (userDataFile == null)
        {
            userDataFile = FileManager.getTempAbsolutePath() + USER_DATA_FILENAME;
        }
        return userDataFile;
    }

    /**
     * Any type other than APP, including null, gets the event table list.
     */
    public String[] userDataTablesForType(DBContextType type)
    {
        return DBContextType.APP == type
        ? DATA_TABLES_APP_DEFAULT_LIST : DATA_TABLES_EVENT_DEFAULT_LIST;
    }

    /**
     * True only when the compiled APP_DB_VERSION is strictly greater than the stored one; e.g.
     * compiled 7 against stored 6 gives true, and 7 against 7 gives false.
     */
    public boolean databaseRecopyNeeded()
    {
        int newAppDatabaseVersion = AppDatabaseOpenHelper.APP_DB_VERSION;
        int appDatabaseVersion =  PreferencesHelper.getAppDbVersion();;

        return (newAppDatabaseVersion > appDatabaseVersion);
    }

    /**
     * Returns true only if at least one object was serialized and the file write succeeded. Any
     * old file is deleted first, so with nothing to save no file remains and a later
     * restoreUserData returns false.
     */
    public boolean saveUserData(DBContextType contextType)
    {
        ArrayList<String> userData = new ArrayList<String>();

        String[] tables = userDataTablesForType(contextType);

        for (String tableName : tables)
        {
            // Don't bother dumping contents of non-existent tables.
            if (tableExists(tableName, contextType))
            {
                // Get all the models in the tables
                Class modelClass = null;

                // In the event context the class comes from the table metadata; in the app context
                // only the three known names map to a class, and any other name leaves modelClass
                // null.
                if (DBContextType.EVENT == contextType)
                {
                    modelClass = EntityMetadata.modelClassForTableName(tableName);
                }
                else
                if (tableName.equals("app_settings"))
                {
                    modelClass = Constants.CLASS_APP_SETTINGS;
                }
                else
                if (tableName.equals("events"))
                {
                    modelClass = Constants.CLASS_EVENTS;
                }
                else
                if (tableName.equals("users"))
                {
                    modelClass = Constants.CLASS_USER_PROFILES;
                }

                if (modelClass != null)
                {
                    List<SyncObject> list = SyncObject.allObjectsOfClass(modelClass);

                    if (list != null)
                    {
                        // Serializing runs while holding this instance's lock, the same lock
                        // restoreUserData holds around each save.
                        synchronized(this)
                        {
                            for (SyncObject object : list)
                            {
                                // Don't save model objects that aren't user setting.
                                // but only if it was even able to be a user setting.
                                if (object instanceof AppSetting || object instanceof EventSetting)
                                {
                                    // A null flag counts as a user setting and is kept; only an
                                    // explicit false skips the object.
                                    Boolean value = ((IUserSettingable)object).getIsUserSetting();
                                    if (value == null || value)
                                    {
                                        // do nothing
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }

                                String jsonValue = null;
                                // An Event's downloaded flag is first refreshed from whether a
                                // database file exists for its oid, so the saved JSON matches the
                                // files on disk.
                                try
                                {
                                    // Make Event serialize the JSON in a way
                                    // that can be immediately deserialized by
                                    // ObjectJSONSerializer.deserializeJSONObject()
                                    if (object instanceof Event)
                                    {
                                        ((Event)object).setIsDownloaded(DatabaseHelper.databaseFileExists(object.getOid()));
                                        // The Event JSON is wrapped in an object keyed by its
                                        // class's element name, the shape deserializeJSONObject
                                        // reads to pick the class, e.g. {"<element name>": {event
                                        // fields}}.
                                        JSONObject temp = new JSONObject();
                                        temp.put(ObjectJSONSerializer.getJSONElementNameForClass(object.getClass()),((Event)object).toJSON());
                                        jsonValue = temp.toString();
                                    }
                                    else
                                    {
                                        jsonValue = ObjectJSONSerializer.serializeJSONObject(object, true);
                                    }
                                    // Reached only when serialization succeeded; a JSONException
                                    // drops just this object and the loop moves on.
                                    userData.add(jsonValue);
                                }
                                catch (JSONException e)
                                {
                                    CCLogger.warn(TAG, "saveUserData","Error serializing jsonValue: " + jsonValue);
                                }
                            }
                        }
                    }
                }
            }
        }

        // make sure that the data file is deleted.
        if (FilesystemUtil.fileExists(userDataFile()))
        {
            // A failed delete is only logged, and writeUserDataToFile then opens the same path for
            // writing.
            File file = new File(userDataFile());
            if (! file.delete())
            {
                CCLogger.error(TAG, "saveUserData", "failed to delete user data file");
            }
        }

        // userData is never null here, so the result depends only on whether the list is empty and
        // whether the write succeeded.
        return userData != null && !userData.isEmpty() ? writeUserDataToFile(userData) : false;
    }

    private boolean tableExists(String tableName, DBContextType contextType)
    {
        // Asks SQLite's catalogue for a table with this name; the names come from the fixed lists
        // above.
        final String query = String.format("SELECT name FROM sqlite_master WHERE type='table' AND name='%s'", tableName);
        List<ContentValues> results = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(query, contextType);
        // Any returned row means the table exists.
        return results != null && results.size() > 0 ? true : false;
    }

    public void restoreUserData()
    {
        // Convenience form without progress reporting; the boolean result is dropped.
        restoreUserData(null);
    }

    public boolean restoreUserData(final ILongRunningProcessDelegate statusDelegate)
    {
        String path = userDataFile();
        File pathFile = new File(path);
        if (pathFile.exists())
        {
            // Null means the file could not be read or decoded, which counts as a failed restore.
            ArrayList<String> userData = readUserDataFromFile();
            if (userData == null)
            {
                return false;
            }

            // Each object's share of the last 50 percent; e.g. 200 strings give 0.25, so object i
            // = 100 reports 50 + 25 = 75, and the last, i = 199, reports 99.
            float percent = 50.0f / (float)userData.size();
            boolean saveFailed = false;

            for (int i = 0; i < userData.size(); i++)
            {
                SyncObject object = null;
                String jsonString = userData.get(i);

                try
                {
                    JSONObject json = new JSONObject(jsonString);
                    // The class to build is chosen from the JSON itself; the cast requires it to
                    // be a SyncObject.
                    object = (SyncObject)ObjectJSONSerializer.deserializeJSONObject(json);

                    synchronized (this)
                    {
                        // The downloaded flag is recomputed here because database files may have
                        // changed since the data was saved.
                        if (object instanceof Event)
                        {
                            ((Event)object).setIsDownloaded(DatabaseHelper.databaseFileExists(object.getOid()));
                        }
                        object.save();
                    }
                }
                catch (JSONException e)
                {
                    // Parse and reflection failures only log and skip the entry without setting
                    // saveFailed, so such an entry can be lost when the file is deleted below.
                    CCLogger.warn(TAG, "restoreUserData", "restoreUserData: Couldn't create JSON from " + jsonString);
                }
                catch (java.lang.IllegalAccessException ex)
                {
                    CCLogger.warn(TAG, "restoreUserData", "restoreUserData: Couldn't create JSON from " + jsonString);
                }
                catch (java.lang.InstantiationException ex)
                {
                    CCLogger.warn(TAG, "restoreUserData", "restoreUserData: Couldn't create JSON from " + jsonString);
                }
                catch (Exception e)
                {
                    // Any other exception, such as one thrown by save(), marks the restore as
                    // failed.
                    CCLogger.warn(TAG, "restoreUserData", "restoreUserData: Couldn't save object from " + jsonString);
                    saveFailed = true;
                }

                if (statusDelegate != null)
                {
                    // restoring user data is reported as the last 50%.
                    int percent50 = (int)(percent * i);
                    // The report for object i is made after it is handled but uses i rather than i
                    // + 1.
                    statusDelegate.processDidUpdateToPercentComplete(50 + percent50);
                }
            }

            // keep the saved data file if any object could not be saved
            if (saveFailed)
            {
                // Returning here keeps the file, so a later call replays every entry, including
                // those already saved.
                return false;
            }

            // remove this as it will no longer be valid
            String tmpUserDataFilename = userDataFile();
            File file = new File(tmpUserDataFilename);
            if (! file.delete())
            {
                CCLogger.error(TAG, "restoreUserData", "failed to delete file " + file.toString());
            }
        }
        else
        {
            // No saved file means nothing to restore, reported as false.
            return false;
        }

        return true;
    }

    /**
     * Writes the list as one serialized ArrayList; readUserDataFromFile must read back the same
     * type.
     */
    protected boolean writeUserDataToFile(ArrayList<String> userData)
    {
        FileOutputStream file = null;
        ObjectOutputStream outputStream = null;
        try
        {
            // Create the temp folder if it doesn't exist
            File f = new File(userDataFile());
            // The write goes ahead whatever mkdirs returns; only an IOException from opening or
            // writing the stream makes this method return false.
            boolean folderDidExist = f.getParentFile().mkdirs();
            if (!folderDidExist) {
                CCLogger.error(TAG, "writeUserDataToFile", "DataMigrationManager failed to create temp file");
            }

            file = new FileOutputStream(f);

            outputStream = new ObjectOutputStream(file);
            outputStream.writeObject(userData);
            // Closed here and again in the finally block, where any error from the second close is
            // swallowed.
            outputStream.close();
        }
        catch(IOException ex)
        {
            String msg = String.format("Error writing user data to file. userData size = %s. Error message = %s", userData != null ? userData.size() : "NULL", ex.getLocalizedMessage());
            CCLogger.error(TAG, "writeUserDataToFile", msg, ex);
            return false;
        }
        finally
        {
            // Closing in finally also releases the streams when writing threw part way through.
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch(Exception ex)
                {
                    //Can't do anything here
                }
            }

            if (file != null)
            {
                try
                {
                    file.close();
                }
                catch(Exception ex)
                {
                    //Can't do anything here
                }
            }
        }

        return true;
    }

    /**
     * Returns null on any I/O or class-lookup error, which restoreUserData treats as a failed
     * restore.
     */
    protected ArrayList<String> readUserDataFromFile()
    {
        FileInputStream file = null;
        ObjectInputStream inputStream = null;

        try
        {
            file = new FileInputStream(new File(userDataFile()));
            inputStream = new ObjectInputStream(file);

            // The file is expected to hold the ArrayList<String> written by writeUserDataToFile;
            // the helper's cast does not check the element type.
            return this.<ArrayList<String> >readObject(inputStream);
        }
        catch(IOException ex)
        {
            String msg = String.format("Error reading file. Error message = %s", ex.getLocalizedMessage());
            CCLogger.error(TAG, "readUserDataFromFile", msg, ex);
            return null;
        }
        catch(ClassNotFoundException ex)
        {
            String msg = String.format("Error reading file. Error message = %s", ex.getLocalizedMessage());
            CCLogger.error(TAG, "readUserDataFromFile", msg, ex);
            return null;
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch(Exception ex)
                {
                    //Can't do anything here
                }
            }

            if (file != null)
            {
                try
                {
                    file.close();
                }
                catch(Exception ex)
                {
                    //Can't do anything here
                }
            }
        }
    }


    /**
     * The generic return type lets callers receive the object as T, inferred at the call site,
     * without writing an explicit cast; the element type is not checked.
     */
    protected static <T> T readObject(ObjectInputStream inputStream)
        throws IOException, ClassNotFoundException
    {
        return (T) inputStream.readObject();
    }
}
