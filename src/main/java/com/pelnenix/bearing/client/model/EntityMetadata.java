/*
 * Resolves between table names, view names, model class names and Java model classes using static
 * caches filled from stored MdEntity and MdView records. initializeClass loads every MdEntity into
 * metadataCache under both its model class base name and its table name. The view-to-table map is
 * built lazily on first use, and invalidateCache empties both caches and reloads entity metadata.
 * Lookups fall back in layers: metadata first, then a small fixed class-to-table map, then name
 * derivation or view mapping.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONStringUtility;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 *  Provides a metadata cache that is used to map between model classes
 *  and table names as well as between view names and table names.
 */
public class EntityMetadata {

    private static final String TAG = EntityMetadata.class.getSimpleName();
    /**
     * Filled lazily by tableNameForClass from each class's DatabaseTable annotation.
     */
    private static final HashMap<Class<? extends IJSONSerializable>, String> tableNamesForClasses = new HashMap<Class<? extends IJSONSerializable>, String>();
    /**
     * Filled by propertyNamesAndTypesForClass, whose callers receive only copies of the cached
     * maps.
     */
    private static final LinkedHashMap<Class<? extends IJSONSerializable>,LinkedHashMap<String, Class<?>>> propertyNamesAndTypesForClasses = new LinkedHashMap<Class<? extends IJSONSerializable>, LinkedHashMap<String, Class<?>>>();
    private static final Hashtable<String, String> tableViewMappings = new Hashtable<String, String>();
    /**
     * Keyed by both model class base name and table name, so one map serves lookups in either
     * direction.
     */
    private static final HashMap<String, MdEntity> metadataCache = new HashMap<String, MdEntity>();

    /**
     * Fallback table names for class names, used only when no metadata entry exists for that class
     * name.
     */
    private static final java.util.Map<String, String> classToTableNameMap = new HashMap<String, String>();

    static {
        classToTableNameMap.put("Person", "people");
        classToTableNameMap.put("Activity", "activities");
    }

    public static MdEntity metadataForTableName(String tableName) {
        return metadataCache.get(tableName);
    }

    public static String modelClassNameForTableName(String tableName) {
        return relativeClassForTableName(tableName, true);
    }

    @SuppressWarnings({"WeakerAccess", "JavaDoc"})
    public static String relativeClassForTableName(String tableName, boolean shouldNotifyBugSenseIfUnknown) {
        String relativeClassName = null;

        MdEntity entity = metadataForTableName(tableName);

        if (entity != null) {
            relativeClassName = entity.getModelClassBaseName();

            if (relativeClassName == null) {
                relativeClassName = deriveClassNameFromTableName(tableName);
            }
        } else if (shouldNotifyBugSenseIfUnknown) {
            CCLogger.error("EntityMetadata:relativeClassForTableName failed to get metadata for " + tableName);
        }
        return relativeClassName;
    }

    public Class<? extends SyncObject> getModelClassForTableName(String tableName) {
        return modelClassForTableName(tableName);
    }

    public static Class<? extends SyncObject> modelClassForTableName(String tableName) {
        return modelClassForTableName(tableName, true);
    }

    /**
     * A resolved name of "Activity" is replaced with Session's simple name, so activity tables map
     * to the Session class. The result is whatever ClassUtility resolves for the name, or null
     * when it resolves none.
     */
    public static Class<? extends SyncObject> modelClassForTableName(String tableName, boolean shouldNotifyAppBoyIfUnknown) {
        String classname = relativeClassForTableName(tableName, shouldNotifyAppBoyIfUnknown);
        if (!TextUtils.isEmpty(classname) && classname.equals("Activity")) {
            classname = Session.class.getSimpleName();
        }

        Class  entityClass = ClassUtility.classWithRelativeString(classname);

        if (entityClass != null) {
            return entityClass;
        }

        return null;
    }

    /**
     * Turns a snake_case plural table name into a CamelCase singular. The first letter and each
     * letter after an underscore are upper-cased and the underscores dropped. Then a trailing
     * "ies" becomes "y", or else a trailing "s" is removed. Examples: "activities" becomes
     * "Activity", "session_speakers" becomes "SessionSpeaker", and "people" stays "People". Null
     * or empty input returns null.
     */
    public static String deriveClassNameFromTableName(String tableName) {
        if( tableName != null && tableName.length() > 0 ) {

            StringBuilder classNameBuilder = new StringBuilder(tableName);

            classNameBuilder.setCharAt(0, Character.toUpperCase(classNameBuilder.charAt(0)));

            int len = classNameBuilder.length();

            for( int i = 0; i < len; i++ ) {
                char ch = classNameBuilder.charAt(i);

                if( ch == '_' ) {

                    // Deleting the underscore shifts the next character into index i, so it is
                    // upper-cased there, and len shrinks so the loop stays within the shorter
                    // buffer.
                    classNameBuilder.deleteCharAt(i);

                    classNameBuilder.setCharAt(i, Character.toUpperCase(classNameBuilder.charAt(i)));

                    len--;
                }
            }

            // Copies the last three characters to test for the "ies" plural ending.
            len = classNameBuilder.length();
            char[] suffixChars = new char[3];
            classNameBuilder.getChars(len - 3, len, suffixChars, 0);
            if( "ies".equals(new String(suffixChars)) ) {
                classNameBuilder.delete(len - 3, len);
                classNameBuilder.insert(classNameBuilder.length(), 'y');
            } else if( classNameBuilder.charAt(len - 1) == 's' ) {
                classNameBuilder.deleteCharAt(len - 1);
            }

            return classNameBuilder.toString();
        }

        return null;
    }

    public static MdEntity metadataForClassName(String className) {
        return metadataCache.get(className);
    }

    /**
     * Tries metadata first, then the fixed class map (for example "Person" gives "people"). After
     * that it takes the underscored class name with "s" appended and passes it through the view
     * mappings, which return that name unchanged when no view matches.
     */
    public static String tableNameForClassName(String className) {
        String tableName;

        MdEntity entity = metadataForClassName(className);

        if (entity == null) {
            tableName = classToTableNameMap.get(className);

            if (TextUtils.isEmpty(tableName)) {
                tableName = firstTableNameForViewName(JSONStringUtility.underscoreString(className) + "s");
            }
        } else {
            tableName = entity.getDbTableName();
        }

        return tableName;
    }

    /**
     * Clears the property, table-name and metadata caches before reloading. When no MdEntity rows
     * exist, it returns with metadataCache empty. Each entity is stored twice, under its class
     * base name and under its table name.
     */
    protected synchronized static void initializeClass() {

        propertyNamesAndTypesForClasses.clear();

        tableNamesForClasses.clear();

        metadataCache.clear();

        List<MdEntity> allMetadata =  MdEntity.allObjectsOfClass(MdEntity.class);

        if( allMetadata.isEmpty() ) {
            return;
        }

        synchronized( EntityMetadata.class ) {
            for (MdEntity metadata : allMetadata) {
                metadataCache.put(metadata.getModelClassBaseName(), metadata);
                metadataCache.put(metadata.getDbTableName(), metadata);
            }
        }
    }

    /**
     * Obtains the property name/type mapping with an instance of the given class
     * @param modelClass the clazz to be investigated
     * @return the property name/type mapping
     */
    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String, Class<?>> propertyNamesAndTypesForClass(Class<? extends IJSONSerializable> modelClass) {
        // Creates a throwaway instance through the no-argument constructor to ask for its mapping,
        // and caches any non-null result per class. Each call returns a fresh copy, so callers may
        // change it without touching the cache. If instantiation fails, the error is logged and
        // null returned; a ClassCastException also ends in null, without logging.
        LinkedHashMap<String, Class<?>> mappings = propertyNamesAndTypesForClasses.get(modelClass);

        if (mappings == null) {
            try {
                mappings = modelClass.newInstance().propertyNamesAndTypes();
                if (mappings != null) propertyNamesAndTypesForClasses.put(modelClass, mappings);
            } catch (IllegalAccessException e) {
                CCLogger.error(
                        TAG,
                        "propertyNamesAndTypesForClass",
                        "the default constructor is not visible",
                        e
                );
            } catch (InstantiationException e) {
                CCLogger.error(
                        TAG,
                        "propertyNamesAndTypesForClass",
                        "the instance can not be created",
                        e
                );
            } catch (ClassCastException e) {

            }
        }

        if (mappings == null) {
            return null;
        } else {
            return new LinkedHashMap<String, Class<?>>(mappings);
        }
    }

    public static Class<?> propertyTypeForClassWithName(Class<? extends IJSONSerializable> modelClass, String propertyName) {
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = propertyNamesAndTypesForClass(modelClass);

        if (propertyNamesAndTypes == null) {
            return null;
        }

        return propertyNamesAndTypes.get(propertyName);
    }

    /**
     * A null class gives null. Otherwise the name comes from the class's DatabaseTable annotation
     * and is cached after the first read.
     */
    public static String tableNameForClass(Class<? extends SyncObject> modelClass) {

        if (modelClass == null) {
            return null;
        }

        String tableName = tableNamesForClasses.get(modelClass);
        if (tableName == null) {
            DatabaseTable databaseTableAnnotation = modelClass.getAnnotation(DatabaseTable.class);
            tableName = databaseTableAnnotation.tableName();
            if (tableName != null) {
                tableNamesForClasses.put(modelClass, tableName);
            }
        }

        return tableName;
    }

    /**
     * firstTableNameForViewName already falls back to its argument. So this returns the mapped
     * table for a known view, the argument itself otherwise, and null only for null input.
     */
    public static String baseTableNameFor(String tableNameOrViewName) {

        String tableName = firstTableNameForViewName(tableNameOrViewName);

        if (tableName != null) {
            return tableName;
        } else {
            return tableNameOrViewName;
        }
    }

    /**
     * Null input gives null, but an unknown table gives an empty string. View names are first
     * resolved to their base table.
     */
    public static String singularDisplayNameForTableName(String tableName) {
        if (tableName == null) {
            return null;
        }

        MdEntity entity = metadataForTableName(baseTableNameFor(tableName));
        if (entity != null) {
            return entity.getSingularDisplayName();
        } else {
            return "";
        }
    }

    public static String pluralDisplayNameForTableName(String tableName) {
        if (tableName == null) {
            return null;
        }

        MdEntity entity = metadataForTableName(baseTableNameFor(tableName));
        if (entity != null) {
            return entity.getPluralDisplayName();
        } else {
            return "";
        }
    }

    /**
     * Built from all MdView rows only while the shared map is empty, mapping each view name to its
     * entity table. If no MdView rows exist the map stays empty and the query repeats on every
     * call. Callers get a copy, so changes to it never reach the cache.
     */
    public static Hashtable<String, String> tableViewMappings() {

        if (tableViewMappings.isEmpty()) {
            Hashtable<String, String> mappings = new Hashtable<String, String>();

            List<MdView> mdViews = SyncObject.allObjectsOfClass(MdView.class);

            for (MdView mdView : mdViews) {
                String entityTableName = mdView.getEntityTableName();

                mappings.put(mdView.getViewName(), entityTableName);
            }

            tableViewMappings.putAll(mappings);
        }

        return new Hashtable<String, String>(tableViewMappings);
    }

    /**
     * Returns the mapped table name, or the view name itself when no mapping exists, so a non-null
     * argument never yields null.
     */
    public static String firstTableNameForViewName(String viewName) {
        String tableName = null;

        if (viewName == null) {
            return null;
        }

        Hashtable<String, String> tableViewMap = tableViewMappings();

        if (tableViewMap != null) {
            tableName = tableViewMap.get(viewName);
        }


        if (tableName != null) {
            return tableName;
        } else {
            return viewName;
        }
    }

    /**
     * Clearing tableViewMappings makes the next tableViewMappings call rebuild it from MdView
     * records. initializeClass then clears the other caches and repopulates metadataCache.
     */
    public static void invalidateCache() {
        //Clear out any static caches that hold information derived from metadata.
        tableViewMappings.clear();
        metadataCache.clear();
        initializeClass();
    }
}
