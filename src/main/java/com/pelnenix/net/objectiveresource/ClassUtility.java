/*
 * Resolves classes from short names by trying each package in a fixed search list with reflection,
 * maps database table names to model class names through MdEntity metadata rows, and finds typed
 * setter methods for column names. The search list is built once into a static field when the
 * class loads, and classWithRelativeString walks it in order. The first package where
 * Class.forName succeeds wins. classFullNameWithRelativeString and modelClassNameForTableName are
 * thin null-passing wrappers over the lookups. setterForColumnOnObject pairs the property type
 * from EntityMetadata with a setter name built from the camel-cased column.
 */
package com.pelnenix.net.objectiveresource;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.MdEntity;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONStringUtility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ClassUtility
{
    public static final String TAG = ClassUtility.class.getSimpleName();

    /**
     * Order matters: a simple name that exists in two listed packages resolves to the one listed
     * first, so inserting a package early can change what existing names resolve to.
     */
    public static List<String> packageSearchPaths = pathsForPackageSearch();

    /**
     * Builds a new list of 23 package prefixes on each call, so changing the returned list does
     * not affect packageSearchPaths.
     */
    public static List<String> pathsForPackageSearch()
    {
        List<String> searchPackages = new ArrayList<String>();
        searchPackages.add("com.pelnenix.bearing.client.global.controller");
        searchPackages.add("com.pelnenix.bearing.client.global.helper");
        searchPackages.add("com.pelnenix.bearing.client.global.service");
        searchPackages.add("com.pelnenix.bearing.client.account");
        searchPackages.add("com.pelnenix.bearing.client.eventdirectory.controller");
        searchPackages.add("com.pelnenix.bearing.client.eventdirectory.event");
        searchPackages.add("com.pelnenix.bearing.client.eventguide.controller");
        searchPackages.add("com.pelnenix.bearing.client.eventguide.myschedule");
        searchPackages.add("com.pelnenix.bearing.client.eventguide.gallery");
        searchPackages.add("com.pelnenix.bearing.client.eventguide.contacts.export");
        searchPackages.add("com.pelnenix.bearing.client.eventguide.myschedule.fragment");
        searchPackages.add("com.pelnenix.bearing.client.eventguide.schedule");
        searchPackages.add("com.pelnenix.bearing.client.eventguide.detail");
        searchPackages.add("com.pelnenix.bearing.client.eventguide.detail.fragment");
        searchPackages.add("com.pelnenix.bearing.client.eventguide.survey");
        searchPackages.add("com.pelnenix.bearing.client.eventguide.map");
        searchPackages.add("com.pelnenix.bearing.client.eventguide.map.list");
        searchPackages.add("com.pelnenix.bearing.client.eventguide.messaging.controller");
        searchPackages.add("com.pelnenix.bearing.client.model");
        searchPackages.add("com.pelnenix.bearing.client.model.sync");
        searchPackages.add("com.pelnenix.bearing.client.eventguide.grouprestriction");
        searchPackages.add("com.pelnenix.bearing.client.debug.fragment");
        searchPackages.add("com.pelnenix.bearing.client.eventguide.search");
        return searchPackages;
    }

    /**
     * Returns null for a null name or when no listed package contains the class; otherwise returns
     * whatever Class.forName loaded first.
     */
    public static Class<? extends SyncObject> classWithRelativeString(String classString)
    {
        Class foundClass = null;
        if (classString == null)
        {
            return null;
        }

        // The name "Activity" is an alias for Session, matching the entity type SurveyHelper
        // writes into survey metadata for sessions.
        if (classString.equals("Activity"))
        {
            classString = Session.class.getSimpleName();
        }

        for (String packagePath : packageSearchPaths)
        {
            String classNameWithRelativeString;
            // For an input of "Session.class", the suffix is removed once, and every package is
            // then tried with "Session"; the first attempt is
            // com.pelnenix.bearing.client.global.controller.Session.
            if (!classString.contains(".class"))
            {
                classNameWithRelativeString = packagePath + "." + classString;
            }
            else
            {
                classString = classString.replaceAll(".class", "");
                classNameWithRelativeString = packagePath + "." + classString;
            }

            try
            {
                // On success, Class.forName also initializes the class, so its static initializers
                // run during the lookup.
                foundClass = Class.forName(classNameWithRelativeString);

                if (foundClass == null)
                {
                    continue;   // class name is WRONG
                }
            }
            catch (ClassNotFoundException e)
            {
                /*
                class name is WRONG
                continue through the loop
                    */
                continue;
            }
            catch (ClassCastException e)
            {
                CCLogger.error(TAG + ":classWithRelativeString could not resolve class name = " + classString + " as a SyncObject subclass");
                continue;
            }

            // found or reached the right class
            break;
        }

        // A failed lookup never assigns foundClass and a successful one breaks out of the loop, so
        // this is null exactly when no package matched.
        return foundClass;
    }


    /**
     * Gives the fully qualified name of whichever package matched first, or null when nothing
     * resolves.
     */
    public static String classFullNameWithRelativeString(String relativeName)
    {
        Class resolved = ClassUtility.classWithRelativeString(relativeName);
        return (resolved != null) ? resolved.getName() : null;
    }


    /**
     * String.valueOf turns a null table name into the text null, so the query runs instead of
     * throwing.
     */
    public static MdEntity metadataFor(String tableName)
    {
        // quotes are doubled so the name cannot break out of the SQL literal
        return SyncObject.findFirstByCriteria(MdEntity.class, "db_table_name = '" + String.valueOf(tableName).replace("'", "''") + "'");
    }


    /**
     * Null when no metadata row matches the table name.
     */
    public static String modelClassNameForTableName(String tableName)
    {
        MdEntity table = metadataFor(tableName);
        return (table != null) ? table.getModelClassBaseName() : null;
    }


    /**
     * Returns null when the object or column is null, when EntityMetadata knows no property type
     * for the column, or when no public setter takes exactly that type.
     */
    public static Method setterForColumnOnObject(String column, Object object)
    {
        if (object == null || column == null)
        {
            return null;
        }

        Class clazz = object.getClass();
        Class foundClass = EntityMetadata.propertyTypeForClassWithName(clazz, column);
        if (foundClass == null)
        {
            return null;
        }

        String camelForm = JSONStringUtility.camelizeString(column);
        // If camelizeString yields startDatetime, the method looked up is setStartDatetime.
        String methodName = "set" + Character.toUpperCase(camelForm.charAt(0)) + camelForm.substring(1);
        Method methodSet = null;
        try
        {
            // getMethod finds public methods, including inherited ones, whose single parameter
            // type equals foundClass exactly.
            methodSet = clazz.getMethod(methodName, foundClass);
        }
        catch (NoSuchMethodException e)
        {
            /* no setter: return null */
        }

        return methodSet;
    }
}
