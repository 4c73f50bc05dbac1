package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.OidGenerator;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateFormatterConstants;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Provides support to SyncObject for mapping/serialization against a persistence layer.
 */
@DBContext(DBContext.DBContextType.EVENT)
public abstract class SyncObject implements IJSONSerializable
{
    private static final String TAG						   = SyncObject.class.getSimpleName();

    private static StorageManager storageManager;
    static StorageManager getStorageManager() {
        if (storageManager == null) {
            storageManager = StorageManager.getInstance();
        }

        return storageManager;
    }

    private ContentValues   _contentValues;

    protected DBContext.DBContextType   _dbContextType;

    /** Caches the DBContextType looked up for each class so the annotation is only read once per class.
	 */
	protected static HashMap<Class<? extends IJSONSerializable>, DBContext.DBContextType> _dbContextTypesAndClasses = new LinkedHashMap<Class<? extends IJSONSerializable>, DBContext.DBContextType>();
    private static final SyncDateHelper _dateHelper = new SyncDateHelper();

    public SyncObject()
    {
        initialize(new ContentValues());

        setUpdatedBy("C");
    }

    protected void readFromParcel(Parcel in) {
        _contentValues = in.readParcelable(ContentValues.class.getClassLoader());
    }

    public SyncObject(final Parcel in) {
        final ContentValues values = in.readParcelable(null);

        initialize(values);
    }

    /**
     * Initializes the object with a ContentValues object to use as backing.
     *
     * @param values
     */
    protected void initialize(ContentValues values)
    {
        if (values == null)
        {
            throw new RuntimeException("You must provide a valid ContentValues to initialize a SyncObject.");
        }
        else
        {
            _contentValues = values;
        }
    }

    public final ContentValues getContentValues()
    {
        ContentValues contentValues = new ContentValues();
        contentValues.putAll(_contentValues);
        return contentValues;
    }

    protected void setContentValues(ContentValues values)
    {
        _contentValues = values;
    }

    // ================================================================================================
    // == Useful static & instance methods.

	/**
	 * Gets the DBContextType for the class
	 * @param clazz the class to inspect
	 * @return the DBContextType for the class
	 */
	public static DBContext.DBContextType getDBContextTypeForClass(Class<? extends IJSONSerializable> clazz)
	{
		DBContext.DBContextType dbContextType = _dbContextTypesAndClasses.get(clazz);
		if (dbContextType == null)
		{
			DBContext dbContext = clazz.getAnnotation(DBContext.class);
			dbContextType = dbContext.value();
			if (dbContextType != null)
			{
				_dbContextTypesAndClasses.put(clazz, dbContextType);
			}
		}

		return dbContextType;
	}

	public DBContext.DBContextType getDBContextType()
	{
		return getDBContextTypeForClass(getClass());
	}

    /**
     * @return the object oid
     */
    public String getOid()
    {
        return getAsString("oid");
    }

    /**
     * Sets the object oid
     * @param oid the new object id
     */
    public void setOid(String oid)
    {
        put("oid", oid);
    }

    /**
     * @return the local database id
     */
    public long getId()
    {
        return getAsLongPrimitive("pk");
    }

    /**
     * Sets the object local database id
     * @param id the new object id
     */
    public void setId(long id)
    {
        put("pk", id);
    }

    /**
     * @return the stored creation date in UTC
     */
    public Date getCreatedAt()
    {
        return getAsUTCDate("created_at");
    }

    /**
     * Sets the object creation date
     * @param createdAt the creation date, stored in UTC
     */
    public void setCreatedAt(Date createdAt)
    {
        putUTC("created_at", createdAt);
    }

    /**
     * @return the last updated date in UTC
     */
    public Date getUpdatedAt()
    {
        return getAsUTCDate("updated_at");
    }

    /**
     * Sets the object last updated date
     * @param updatedAt the last updated date, stored in UTC
     */
    public void setUpdatedAt(Date updatedAt)
    {
        putUTC("updated_at", updatedAt);
    }

    /**
     * @return the entity that updated the object
     */
    public String getUpdatedBy()
    {
        return getAsString("updated_by");
    }

    /**
     * Sets the entity that updated the object
     * @param updatedBy
     */
    public void setUpdatedBy(String updatedBy)
    {
        put("updated_by", updatedBy);
    }

    /**
     * @return the stored last sync date in UTC
     */
    public Date getLastSync()
    {
        return getAsUTCDate("last_sync");
    }

    /**
     * Sets the last sync date
     * @param lastSync
     */
    public void setLastSync(Date lastSync)
    {
        putUTC("last_sync", lastSync);
    }

    /**
     * @return the global helper object used to format the dates
     */
    protected static SyncDateHelper getDateHelper()
    {
        return _dateHelper;
    }

    /**
     * Gets th first object of the class T that has oid equals to {@code oid}.
     * @param clazz the class you are looking for
     * @param oid the oid we are looking for
     * @param <T> the type of the object
     * @return the object of type T with the {@code oid}.
     */
    public static <T extends SyncObject> T findFirstByOid(Class<T> clazz, String oid) {
        return findFirstByOid(clazz,oid, null);
    }

    /**
     *Gets th first object of the class T that has oid equals to {@code oid}.
     * @param clazz the class you are looking for
     * @param oid the oid we are looking for
     * @param dbContext the DBContext to search
     * @param <T> the type of the object
     * @return the object of type T with the {@code oid}.
     */
    public static <T extends SyncObject> T findFirstByOid(Class<T> clazz, String oid,
                                                          com.pelnenix.bearing.client.util.db.DBContext dbContext) {
        if (oid == null)
            return null;

        return findFirstByField(clazz, "oid", oid, dbContext);
    }

    /**
     * Gets the first object of the class T that has field {@code fieldName} equals to {@code fieldValue}.
     * @param clazz the class you are looking for
     * @param fieldName the name of the filed you need
     * @param fieldValue the value you are looking for
     * @param <T> the type of the object
     * @return the object of type T with the fieldValue in filename.
     */
    public static <T extends SyncObject> T findFirstByField(Class<T> clazz,String fieldName, String fieldValue) {
        return findFirstByField(clazz, fieldName, fieldValue, null);
    }

    /**
     * Gets the first object of the class T that has field {@code fieldName} equals to {@code fieldValue}.
     * @param clazz the class you are looking for
     * @param fieldName the name of the filed you need
     * @param fieldValue the value you are looking for
     * @param dbContext the DBContext to search
     * @param <T> the type of the object
     * @return the object of type T with the fieldValue in filename.
     */
    public static <T extends SyncObject> T findFirstByField(Class<T> clazz, String fieldName,
                                                            String fieldValue, com.pelnenix.bearing.client.util.db.DBContext dbContext) {
        List<T> objs = findByCriteria(false, clazz, dbContext, String.format("%s = ?",fieldName),
                                      new String[]{ fieldValue }, null, null);
        return objs.isEmpty() ? null : objs.get(0);
    }
	/**
	 * Gets the first object that matches the criteria
	 * @param classType the object clazz
	 * @param criteria base clause
	 * @param criteriaArgs optional parameter replacing "?" place holders in order
	 * @return first object that matches
	 */
	public static <T extends SyncObject> T findFirstByCriteria(Class<T> classType, String criteria, String... criteriaArgs)
	{
		List<T> results = findByCriteria(false, classType, criteria, criteriaArgs, null, "1");
		if(!results.isEmpty())
		{
			return results.get(0);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Gets all objects that is in a list of string
	 * @param clazz the object  clazz
	 * @param field the filed name filed name
	 * @param values the values string
	 * @return a list of object that are in the values
	 */
	public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String field, List<String> values) {
		StringBuilder criteria = new StringBuilder();

		if(values != null && !values.isEmpty())
		{
			criteria.append(field).append(" in (");
			for (int i = 0; i < values.size(); i++) {
				criteria.append("?,");
			}

			criteria.deleteCharAt(criteria.length()-1);

			criteria.append(")");
		}

		String[] criteriaArgs = null;

		if (values != null)
		{
			criteriaArgs = new String[values.size()];
		}

		return findByCriteria(false, clazz, (StringUtility.isNullOrEmpty(criteria.toString())
                ? null : criteria.toString()), criteriaArgs != null ? values.toArray(criteriaArgs):
                null, null, null);
	}

    /**
     * Gets all objects of the clazz that matches the criteria
     * @param clazz the object clazz
     * @param criteria expression to match the data to
     * @return a list of objects
     */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String criteria)
    {
        return findByCriteria(false, clazz, criteria, null, null, null);
    }

    /**
     * Gets all objects of the clazz that matches the criteria
     * @param clazz the object clazz
     * @param criteria expression to match the data to
     * @param orderBy used to sort the result set
     * @return a list of objects
     */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String criteria, String orderBy)
    {
        return findByCriteria(false, clazz, criteria, null, orderBy, null);
    }

    /**
     * Gets all objects of the clazz that matches the criteria
     * @param clazz the object clazz
     * @param criteria expression to match the data to, parameterized queries can use '?' as a way of referencing arbitrary parameters
     * @param criteriaArgs array of arbitrary parameters that match the '?' symbols in the criteria string
     * @return a list of objects
     */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String criteria, String... criteriaArgs)
    {
        return findByCriteria(false, clazz, criteria, criteriaArgs, null, null);
    }

    /**
     * Gets all objects of the clazz that matches the criteria
     * @param clazz the object clazz
     * @param criteria expression to match the data to, parameterized queries can use '?' as a way of referencing arbitrary parameters
     * @param criteriaArgs array of arbitrary parameters that match the '?' symbols in the criteria string
     * @param orderBy used to sort the result set
     * @return a list of objects
     */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String criteria, String[] criteriaArgs, String orderBy)
    {
        return findByCriteria(false, clazz, criteria, criteriaArgs, orderBy, null);
    }

    /**
     * Gets all objects of the clazz that matches the criteria
     * @param distinct when true, filters out duplicate rows
     * @param clazz the object clazz
     * @param criteria expression to match the data to, parameterized queries can use '?' as a way of referencing arbitrary parameters
     * @param criteriaArgs array of arbitrary parameters that match the '?' symbols in the criteria string
     * @param orderBy used to sort the result set
     * @param limit limit the number of returned rows
     * @return a list of objects
     */
    public static <T extends SyncObject> List<T> findByCriteria(boolean distinct, Class<T> clazz, String criteria, String[] criteriaArgs, String orderBy, String limit)
    {
        return findByCriteria(distinct, clazz, null, criteria, criteriaArgs, orderBy, limit);
    }

    /**
     *
     * Gets all objects from the dbContext of the clazz that matches the criteria
     * @param distinct when true, filters out duplicate rows
     * @param clazz the object clazz
     * @param dbContext the DBContext to search
     * @param criteria expression to match the data to, parameterized queries can use '?' as a way of referencing arbitrary parameters
     * @param criteriaArgs array of arbitrary parameters that match the '?' symbols in the criteria string
     * @param orderBy used to sort the result set
     * @param limit limit the number of returned rows
     * @return a list of objects
     */
    public static <T extends SyncObject> List<T> findByCriteria(boolean distinct, Class<T> clazz,
                                                                com.pelnenix.bearing.client.util.db.DBContext dbContext, String criteria, String[] criteriaArgs, String orderBy, String limit)
    {
        DBContext.DBContextType dbContextType = SyncObject.getDBContextTypeForClass(clazz);
        try {
            if (dbContext instanceof com.pelnenix.bearing.client.util.db.DBContext.EventDb) {
                checkDBAvailability(dbContext);
            } else {
                checkDBAvailability(dbContextType);
            }
        }
        catch (DatabaseException dbEx)
        {
            if (dbEx.isDbAssert())
            {
                CCLogger.error(TAG, "findByCriteria", dbEx.getMessage(), dbEx, false);
            }
            else
            {
                CCLogger.error(TAG, "findByCriteria", String.format("error = %s, distinct = %s, clazz = %s, criteria = %s, criteriaArgs = %s, orderBy = %s, limit = %s",
                        dbEx.getMessage(), distinct, clazz, criteria, Arrays.toString(criteriaArgs), orderBy, limit), dbEx, false);
            }

            return Collections.emptyList();
        }

		final String TABLE_NAME = EntityMetadata.tableNameForClass(clazz);

		if (TABLE_NAME == null)
            return Collections.emptyList();

		List<T> result = null;
        Cursor cursor = null;
        try {
            if (dbContext instanceof com.pelnenix.bearing.client.util.db.DBContext.EventDb) {
                cursor  = StorageManager.getInstance().getDatabaseQueryHelper().query(dbContext, distinct, TABLE_NAME, null, criteria, criteriaArgs, null, null, orderBy, limit);
            } else {
                cursor  = StorageManager.getInstance().getDatabaseQueryHelper().query(dbContextType, distinct, TABLE_NAME, null, criteria, criteriaArgs, null, null, orderBy, limit);
            }
			if (cursor != null && cursor.moveToFirst())
            {
				result = new ArrayList<T>();
                do {
					T item = newItem(clazz, cursor);
					result.add(item);
                } while (cursor.moveToNext());
            }

        }
        catch (DatabaseException ex)
        {
            CCLogger.error(TAG, "findByCriteria", String.format("SyncObject encountered error : %s for parameters - distinct = %s, clazz = %s, criteria = %s, criteriaArgs = %s, orderBy = %s, limit = %s",
                    ex.getLocalizedMessage(), distinct, clazz, criteria, Arrays.toString(criteriaArgs), orderBy, limit), ex);

        }
        finally
        {
            //  only the close() lives in the finally block; the return
            //  happens outside of it.
            if (cursor != null)
            {
                try
                {
                    cursor.close();
                }
                catch (Exception e)
                {
                    CCLogger.error(TAG, "findByCriteria", "SyncObject encountered error on close", e);
                }
            }
        }

        return result != null ? (result) : Collections.<T> emptyList();
    }

	public static <T extends SyncObject> List<T> findByRawQuery(Class<T> clazz, String rawQuery, String... selectionArgs)
    {
        DBContext.DBContextType dbContextType = SyncObject.getDBContextTypeForClass(clazz);
        try
        {
            checkDBAvailability(dbContextType);
        }
        catch (DatabaseException dbEx)
        {
            CCLogger.error(TAG, "findByRawQuery", String.format("Error - unable to perform query without a selected event. clazz = %s, query = %s", clazz, rawQuery), dbEx);
            return Collections.emptyList();
        }


		String tableName = EntityMetadata.tableNameForClass(clazz);
		if (tableName == null)
           return Collections.emptyList();

        Cursor cursor = null;
		List<T> result = null;

        try
        {
			cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(rawQuery, selectionArgs, dbContextType);
			if (cursor != null && cursor.moveToFirst())
            {
				result = new ArrayList<T>();
                do
                {
					T item = newItem(clazz, cursor);
					result.add(item);
                } while (cursor.moveToNext());
            }

        }
        catch (DatabaseException ex)
        {
			CCLogger.error(TAG, "findByRawQuery", String.format("SyncObject encountered error : %s for parameters - clazz = %s, query = %s",
					ex.getLocalizedMessage(), clazz, rawQuery), ex);
        }
        finally
        {
            if (cursor != null)
            {
                try
                {
                    cursor.close();
                }
                catch (Exception e)
                {
					CCLogger.error(TAG, "findByRawQuery", String.format("SyncObject encountered error : %s for parameters - clazz = %s, query = %s",
							e.getLocalizedMessage(), clazz, rawQuery), e);
				}
            }
        }

		return result != null ? (result) : Collections.<T> emptyList();
	}

	/**
	 * Gets all objects of the clazz
	 * @param clazz the object class
	 * @param dbContext the DBContext to search
	 * @return a list of objects
	 */
	public static <T extends SyncObject> List<T> allObjectsOfClass(Class<T> clazz, com.pelnenix.bearing.client.util.db.DBContext dbContext)
	{
        return findByCriteria(false, clazz, dbContext, null, null, null, null);
	}

	/**
	 * Gets all objects of the clazz
	 * @param clazz the object class
	 * @return a list of objects
	 */
	public static <T extends SyncObject> List<T> allObjectsOfClass(Class<T> clazz)
	{
		return findByCriteria(clazz, null);
	}

	/**
	 * Helper method for creating filled in objects.
	 * @param clazz class object of type T
	 * @param c cursor that should be orientated at the row appropriate to create a new instance of type T
	 * @return new instance of type T
	 */
	public static <T extends SyncObject> T newItem(Class<T> clazz, Cursor c)
	{
		ContentValues contentValues = new ContentValues();
		DatabaseQueryHelper.cursorRowToContentValues(c, contentValues);

		return newItem(clazz, contentValues);
	}

    private static <T extends SyncObject> T newItem(Class<T> clazz, ContentValues cv)
    {
        T sync = null;

        try
        {
            sync = clazz.newInstance();
            sync.initialize(cv);
        }
        catch (IllegalAccessException e)
        {
            CCLogger.error(TAG, "newItem", "the default constructor is not visible", e);
        }
        catch (InstantiationException e)
        {
            CCLogger.error(TAG, "newItem", "the instance can not be created", e);
        }

        return sync;
    }

	/**
	 * Get the count of rows matching a select sql statement for the table
	 * corresponding the class name
	 * 
	 * @param clazz
	 * @return the row count for the table corresponding the class name
	 */
	public static <T extends SyncObject> long getCount(Class<T> clazz)
	{
		return getCount(clazz, null);
	}

	/**
	 * Counts the rows of the table for the class. where - selection criteria
	 * without the "WHERE" keyword. selectionArgs - you may include ?s in
	 * selection, which will be replaced by the values from selectionArgs in
	 * order that they appear in the selection. The values will be bound as
	 * Strings.
	 * 
	 * @param clazz
	 * @param where
	 * @param selectionArgs
	 * @return the matching row count, or 0 if there is no result
	 */
	public static <T extends SyncObject> long getCount(Class<T> clazz, String where, String... selectionArgs)
	{
		long result = 0;

		if (clazz == null)
			return 0;

		String tableName = EntityMetadata.tableNameForClass(clazz);

		String countSql;
		if (TextUtils.isEmpty(where))
		{
			countSql = String.format("select count(*) as %s from %s", "row_count", tableName);
		}
		else
		{
			countSql = String.format("select count(*) as %s from %s where %s", "row_count", tableName, where);
		}

		// need to make sure the clazz type is set properly.
		List<ContentValues> cvList = getStorageManager().getDatabaseQueryHelper().resultsForQuery(countSql, selectionArgs, getDBContextTypeForClass(clazz));

		if (cvList.size() > 0)
		{
			result = cvList.get(0).getAsLong("row_count");
		}

		return result;
	}

    private static void checkDBAvailability(com.pelnenix.bearing.client.util.db.DBContext dbContext)
    {
        if(dbContext != null && dbContext.getEventOid() == null)
        {
            throw new DatabaseException("Unable to perform query without a selected event");
        }
    }

	/**
	 * Used to check whether or not the class object can return data
	 * when you perform a query against the database.
	 * Queries against the EVENT context require a selected event.
	 * @param dbContextType
	 */
	private static void checkDBAvailability(DBContext.DBContextType dbContextType)  throws DatabaseException
	{
		if(DBContext.DBContextType.EVENT ==  dbContextType && Event.getSelectedEventJSON() == null)
		{
			DatabaseException dbEx = new DatabaseException("Unable to perform query without a selected event");
			dbEx.setDbAssert(true);
			throw dbEx;
		}
	}

	/**
	 * Get fields which should not be serialized and added into JSON data
     * By default - returns oid, pk, created_at, updated_at and updated_by.
	 * @return list of fields to exclude
	 */
	protected static List<String> jsonFieldsToExcludeOnSerialize()
	{
		final List<String> result = new ArrayList<String>();

		result.add("oid");
		result.add("pk");
		result.add("created_at");
		result.add("updated_at");
		result.add("updated_by");

		return result;
	}


    // ================================================================================================
    // == DB support.

    /**
     * Convenience method that saves, then sets the backing updatedAt date to
     * the current time.
     *
     * @return the id of the recently saved object
     */
	public long save()
    {
        Date now = new Date();

        return saveWithUpdatedAt(now);
    }

    /**
     * Convenience method that saves, then sets the backing updatedAt any specified date.
     *
     * @param updatedAt time this object system is updated
     *
     * @return the id of the recently saved object
     */
    public long saveWithUpdatedAt(final Date updatedAt)
    {
        if("C".equals(getUpdatedBy()) || getUpdatedAt() == null)
        {
            setUpdatedAt(updatedAt);
        }

        // no local pk yet: reuse the pk of an existing row with the same oid
		if (getId() <= 0 && getOid() != null)
		{
			final long existingPk = localPkForOid(getClass(), getOid());
			if (existingPk != -1)
			{
				setId(existingPk);
			}
		}

        // local pk without oid: look up the oid stored for that pk
		if (getId() > 0 && getOid() == null)
		{
			setOid(localOidForPk(getClass(), getId()));
		}

        if (getOid() == null)
        {
            final String generatedOid = OidGenerator.generateOidString();
            setOid(generatedOid);
        }

        long rowId = update();
        if (rowId == 0)
        {
            if(getCreatedAt() == null)
            {
                setCreatedAt(updatedAt);
            }

            rowId = insert();
        }

        return rowId;
    }

    /**
     * Attempts to insert receiver as a new row in the database.
     *
     * @return a row identifier (local primary key) upon success, or -1 if an error occurs
     */
	public long insert()
	{
		long rowId = -1;

		try
		{
            rowId = getStorageManager().getDatabaseQueryHelper().insertOrThrow(getDBContextType(), EntityMetadata.tableNameForClass(getClass()), "last_sync", _contentValues);
		}
		catch (Exception e) {
			CCLogger.error(TAG, "insert", String.format("insert failed. Exception = %s for class = %s", e.getLocalizedMessage(), getClass()), e);
		}

        return rowId;
	}

    /**
     * Attempts to delete the row with the oid provided by receiver
     *
     * @return the number of rows deleted, or -1 if the receiver has no oid
     */
	public long delete()
	{
		final String oid = getOid();

		return oid != null ? getStorageManager().getDatabaseQueryHelper().delete(getDBContextType(), EntityMetadata.tableNameForClass(getClass()), "oid = ?", new String[] { oid })
				: -1;
	}

    /**
     * Deletes items belonging to recieving class that match oids passed.
     *
     * @param oids we want to match items to be deleted
     * @return number of items deleted, or -1 on failure
     */
	public static <T extends SyncObject> long delete(Class<T> clazz, String[] oids)
	{
        DBContext.DBContextType dbContext = getDBContext(clazz);
		if (dbContext == null)
		{
			return -1;
		}

        final String tableName = EntityMetadata.tableNameForClass(clazz);
		if (tableName == null)
		{
			return -1;
		}

        String whereClause = null;
        if (oids != null && oids.length > 0) {
            StringBuilder builderstr = new StringBuilder();
            for (int i = 0; i < oids.length; i++) {
                if (i == 0) {
                    builderstr.append("?");
                } else {
                    builderstr.append(", ?");
                }
            }
            whereClause = String.format("%s in (%s)", "oid", builderstr.toString());
        } else {
            return 0;
        }

        return getStorageManager().getDatabaseQueryHelper().delete(dbContext, tableName, whereClause, oids);
    }

    /** Utility method to return the context type for rtype
	 * 
	 * @param clazz
	 * @return the context type, or null if it requires a selected event and none is selected
	 */
	protected static <T extends SyncObject> DBContext.DBContextType getDBContext(Class<T> clazz)
	{
		DBContext.DBContextType dbContextType = SyncObject.getDBContextTypeForClass(clazz);

        //  only log a message the rtype can not be fulfilled (no selected event)
        if(DBContext.DBContextType.EVENT ==  dbContextType && Event.getSelectedEvent() == null)
        {
			CCLogger.error(TAG, "getDBContext", "unable to get context without a selected event.");
            dbContextType = null;
        }

        return dbContextType;
	}

    /**
     * Attempts to update the row associated with receiver
     *
     * @return the number of effected rows, should be one if row exists
     */
    public long update()
    {
        final String oid = getOid();

        return oid != null ? getStorageManager().getDatabaseQueryHelper().update(getDBContextType(), EntityMetadata.tableNameForClass(getClass()), _contentValues, "oid = ?", new String[] { oid }) : -1;
    }

    /**
     * Attempts to update the row associated with receiver, but replaces oid with the one passed in
     *
     * @return the number of effected rows, should be one if row exists
     */
    public long updateWithNewOid(String newOid)
    {
        final String oid = getOid();

        if(newOid != null)
        {
            _contentValues.put("oid", newOid);
        }

        return oid != null ? getStorageManager().getDatabaseQueryHelper().update(getDBContextType(), EntityMetadata.tableNameForClass(getClass()), _contentValues, String.format("%s = ?", "oid"), new String[] { oid }) : -1;
    }

    /**
     *
     * @param rtype the model type we are looking in
     * @param oid the server key we are looking for
     * @return the primary key of the first instance of type T
     */
    public static long localPkForOid(Class<? extends SyncObject> rtype, String oid)
    {
        final SyncObject result = findFirstByOid(rtype, oid);

        return result != null ? result.getId() : -1L;
    }

    /**
     *
     * @param rtype the model type we are looking in
     * @param pk the local primary key we are looking for
     * @return the oid of the first instance of type T
     */
    public static String localOidForPk(Class<? extends SyncObject> rtype, long pk)
    {
        final SyncObject result = findFirstByCriteria(rtype, " pk = " + pk);

        return result != null ? result.getOid() : null;
    }

    // ================================================================================================
    // == Getters.

    public Object get(final String key)
    {
        return _contentValues.get(key);
    }

    public List<String> getAsList(final String key)
    {
        final Object value = _contentValues.get(key);

        try
        {
            return value != null?
                   (List<String>) ObjectJSONSerializer.deserializeJSONObject(JSONArrayInstrumentation.init(((String) value)) ): Collections.<String>emptyList();
        }
        catch (InstantiationException ex) {
            CCLogger.error(TAG, "deserializeJSONObject", "no value in JSONArray at index", ex);
        }
        catch (IllegalAccessException e)
        {
            CCLogger.error(TAG, "deserializeJSONObject", "no value in JSONArray at index", e);
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "deserializeJSONObject", "no value in JSONArray at index", e);
        }

        return Collections.<String>emptyList();
    }

    public Boolean getAsBoolean(final String key)
    {
        final Object value = _contentValues.get(key);
        Boolean returnVal = false;

        if (value != null)
        {
            if (value.toString().length() == 1) // field coming over the wire as 0 or 1.  or 't'
            {
                return _contentValues.getAsString(key) != null
                        && (_contentValues.getAsString(key).equals("1")
                             || _contentValues.getAsString(key).equalsIgnoreCase("t" ));
            }
            returnVal = _contentValues.getAsBoolean(key);
        }

        return returnVal;
    }

    public Double getAsDouble(final String key)
    {
        return _contentValues.getAsDouble(key);
    }

    public Integer getAsInteger(final String key)
    {
        return _contentValues.getAsInteger(key);
    }

    public int getAsIntPrimitive(final String key)
    {
        final Integer result = _contentValues.getAsInteger(key);

        return result != null? result: 0;
    }

    public Long getAsLong(final String key)
    {
        return _contentValues.getAsLong(key);
    }

    public long getAsLongPrimitive(final String key)
    {
        final Long result = _contentValues.getAsLong(key);

        return result != null? result: 0L;
    }

    public String getAsString(final String key)
    {
        return _contentValues.getAsString(key);
    }

    public Date getAsUTCDate(final String key)
    {
        return getDate(key, DateFormatterConstants.UTC_TZ);
    }

    public Date getAsEventDate(final String key)
    {
        return getDate(key, Event.getSelectedEventTimeZone());
    }

    public Date getDateForTimezone(final String key, final TimeZone timezone)
    {
        return getDate(key, timezone);
    }

    /**
     * For when we need to override this class and modify the returned URL string.
     */
    protected String getAsUrl(final String key)
    {
        return getAsString(key);
    }

    protected Date getDate(final String name, final TimeZone timezone)
    {
        return SyncDateHelper.getDate(getAsString(name), timezone);
    }

    // ================================================================================================
    // == Setters.

    public void put(final String key, final Boolean value)
    {
        if(value == null)
        {
            putNull(key);
        }
        else
        {
            _contentValues.put(key, value);
        }
    }

    public void put(final String key, final Double value)
    {
        if(value == null)
        {
            putNull(key);
        }
        else
        {
            _contentValues.put(key, value);
        }
    }

    public void put(final String key, final Integer value)
    {
        if(value == null)
        {
            putNull(key);
        }
        else
        {
            _contentValues.put(key, value);
        }
    }

    public void put(final String key, final Long value)
    {
        if(value == null)
        {
            putNull(key);
        }
        else
        {
            _contentValues.put(key, value);
        }
    }

    public void put(final String key, final String value)
    {
        if(value == null)
        {
            putNull(key);
        }
        else
        {
            _contentValues.put(key, value);
        }
    }

    /** Put a date value using the UTC timezone.
     *
     * @param key
     * @param value
     */
    public void putUTC(final String key, final Date value)
    {
        put(key, value, DateFormatterConstants.UTC_TZ );
    }

    /** Put a date value using the event's timezone.
     *
     * @param key
     * @param value
     */
    public void putEventTimeZone(final String key, final Date value)
    {
        put(key, value, Event.getSelectedEventTimeZone());
    }

    /** Generic method for putting date values with any timezone.
     *
     * @param key
     * @param value
     * @param tz
     */
    public void put(final String key, final Date value, final TimeZone tz)
    {
        if(value == null)
        {
            putNull(key);
        }
        else
        {
            final String formattedDate = SyncDateHelper.formatForDB(value, tz);

            _contentValues.put(key, formattedDate);
        }
    }

    public void put(final String key, final List<String> value)
    {
        if(value == null)
        {
            putNull(key);
        }
        else
        {
            String formattedList = JSONArrayInstrumentation.toString(new JSONArray(value));
            _contentValues.put(key, formattedList);
        }
    }

    protected void putNull(final String key)
    {
        if(propertyNames().contains(key))
        {
            _contentValues.putNull(key);
        }
    }

    public void copyDateValueFromSyncObject(SyncObject fromObj, String fromObjKey, String toObjKey)
    {
        if(fromObj != null && fromObjKey != null && toObjKey != null)
        {
            Date date = fromObj.getAsUTCDate(fromObjKey);
            if(date == null)
            {
                return;
            }
            this.putUTC(toObjKey, date);
        }

    }

    // ==========================================================================================
    // == Table meta data.

    /**
     * Contains linked list of all properties across all classes, with an additional date column which is kept for
     * tracking when an object was last synchronized with the server.
     *
     * @return synched hash map that mirrors the column names w/ respective fields with an added column "last_sync"
     */
    @Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
	{
		LinkedHashMap<String, Class<?>> propertyAndTypes = new LinkedHashMap<String, Class<?>>();

        propertyAndTypes.put("pk", Integer.class);

		propertyAndTypes.put("oid", String.class);

		propertyAndTypes.put("created_at", Date.class);

		propertyAndTypes.put("updated_at", Date.class);

        propertyAndTypes.put("updated_by", String.class);

		propertyAndTypes.put("last_sync", Date.class);

        return propertyAndTypes;
    }

    /**
     * Defines the UTC date columns within the schema for a given class
     * @return the names of the UTC date columns
     */
    public Set<String> propertyNamesForUTCDateColumns()
    {
        Set<String> result = new HashSet<String>();

        result.add("created_at");
        result.add("updated_at");
        result.add("last_sync");

		return result;
	}

	/**
	 * Gets all assets of the type
	 * @param assetType the type you are looking for
	 * @return  @return asset of the current object with the type assetType
	 */
	public List<Asset> assetsOfType(String assetType)
	{
		String entityTableName = EntityMetadata.tableNameForClass(this.getClass());
		String criteria = String.format("%s LIKE ? and %s =? and %s LIKE ?",
				"entity_table_name","entity_record_oid",
				"asset_type");
		if(assetType.equals("DOCUMENT")){
            criteria = criteria.concat(String.format(" ORDER BY %s COLLATE NOCASE ASC", "caption"));
        }
        return findByCriteria(Asset.class, criteria,
				new String[] { entityTableName, getOid(), "%" + assetType + "%" });
	}

	/**
	 * Convenience method to grab the first image asset.
	 * @param assetType the type of asset that should be first found.
	 * @return @return asset of the current object with the type assetType
	 */
	public Asset firstAssetOfType(String assetType)
	{
		final String criteria = " entity_table_name LIKE ? and entity_record_oid = ? and asset_type LIKE ?\t";

		return findFirstByCriteria(Asset.class, criteria,
				String.valueOf(EntityMetadata.tableNameForClass(this.getClass())),
				String.valueOf(getOid()),
				"%" + assetType + "%");
	}

	/**
	 * Conveniance method to grab the only one main image asset and keep backward compatibility with the image asset fields.
	 * @return  @return asset of the current object
	 */
	public Asset imageMainAsset()
	{
		return firstAssetOfType("IMAGE_MAIN");
	}

	/**
	 * @return list of assets that are type detail
	 */
	public List<Asset> imageDetailAssets()
	{
		return assetsOfType("IMAGE_DETAIL");
	}

	/**
	 * @return list of assets that are type document
	 */
	public List<Asset> documentAssets()
	{
		return assetsOfType("DOCUMENT");
	}

    /**
     * This is a method where subclasses can ignore fields if their values can legitimately be different for two
     * "same" objects
     * @param name
     * @return true of the property is an ignorable property. false by default
     */
    protected boolean isIgnorableColumn(String name)
    {
        return TextUtils.equals(name, "pk")
                || TextUtils.equals(name, "created_at")
                || TextUtils.equals(name, "updated_at")
                || TextUtils.equals(name, "updated_by")
                || TextUtils.equals(name, "last_sync");

    }

    /**
     * @param anObject the object to be compared
     * @return whether or not this object is the same as the one passed in. By same we mean that all the properties(not)
     * ignored are the same.
     */
    public boolean sameAs(SyncObject anObject)
    {
        if(anObject == null) return false;

        if(anObject == this)
            return true;

        for(String propName : propertyNames())
        {
            if(isIgnorableColumn(propName)) continue;

            if(propertyType(propName).equals(Boolean.class))
            {
                final boolean myVal = getAsBoolean(propName);
                final boolean incomingVal = anObject.getAsBoolean(propName);

                if(incomingVal != myVal)
                {
                    return false;
                }
            }
            else
            {
                String myVal = getAsString(propName);
                String anObjVal = anObject.getAsString(propName);

                if(myVal == null && anObjVal != null
                        || myVal != null && anObjVal == null
                        || myVal != null & anObjVal != null && anObjVal.compareTo(myVal) != 0)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Checks if this object has changed compared to the one that is in the database
     * @return true if this object is different than that the one in the database. False if there is no change
     */
    public boolean hasChanged()
    {
        SyncObject original = findFirstByOid(getClass(), getOid());
        if(original == null)
        {
            return true;
        }
        return !sameAs(original);
    }

    // ========================================================================================
    // == Parcelable.

    /**
     * Flatten this object in to a Parcel.
     * @param dest the Parcel to write into
     * @param flags Additional flags about of how the object should be written.
     * May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(_contentValues, 0);
    }

    // ========================================================================================
    // == Misc.

    /**
	 * Get a formatted {field name}: {field value} string
	 * @return key value (contentValues) formatted string
	 */
	protected String getFormattedValue(String fieldName )
	{
		return String.format("%s : %s", fieldName, get(fieldName));
	}

	/**
	 * Get a formatted {field name}: {field value}, {field name}: {field value}, ...  string for the pass
	 * in varargs
	 * @return formatted string
	 */
	protected String getFormattedValues(String... fieldNames )
	{
		StringBuilder builder = new StringBuilder();

		for(String fieldName : fieldNames)
		{
			if(builder.length() > 0)
			{
				builder.append(", ");
			}

			builder.append(getFormattedValue(fieldName));
		}

		return builder.toString();
	}

    // ========================================================================================
    // == Object.

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getOid() == null) ? 0 : getOid().hashCode());
        result = prime * result + (_dbContextType != null ? _dbContextType.hashCode() : 0);

        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        //  self check
        if (this == obj) {
            return true;
        }
        //  null check
        if (obj == null) {
            return false;
        }
        //  type check and cast
        if (getClass() != obj.getClass()) {
            return false;
        }

        if (getOid() == null) return false;

        final SyncObject other = (SyncObject) obj;
        return getOid().equals(other.getOid()) && _dbContextType == other._dbContextType;
    }

    // ==========================================================================================
    // == Static.

    /**
     * Helper for restoring a list of items from a list extra
     * @param parcelableArray array of Parcelables that may be of the tyep T
     * @param clazz class object of type T. used to purify the list to ensure we only return ojects of type T.
     * @param <T> output type of list to be returned.
     * @return list of zero or more items of type T
     */
    public static <T> List<T> restoreObjectFromParcelableArray(Parcelable[] parcelableArray, Class<T> clazz)
    {
        List<T> returnList;

        returnList = new ArrayList<T>(parcelableArray.length);

        for (Parcelable parcelable : parcelableArray)
        {
            if (clazz.isInstance(parcelable))
            {
                returnList.add((T) parcelable);
            }
        }

        return returnList;
    }

}
