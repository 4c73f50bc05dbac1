package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Engine-neutral view of a database so callers need neither framework nor SQLCipher types.
 */
@Deprecated
public interface SQLiteDatabaseHolder {

	/** returns a database associated with this context.
	 * @return plainest database object possible
	 */
	public Object get();

	public boolean isOpen();

	/**
	 * SQLCipherDatabase also reports true when there is no database at all.
	 */
	public boolean isReadOnly();

	public void close();

	public void execSQL(String sql);

	/**
	 * Re-keys the underlying encrypted database with the given password.
	 */
	public void updatePassword(String password);

	/**
	 * @see SQLiteDatabase.beginTransaction()
	 */
	public void beginTransaction();

	/**
	 * Must be called between beginTransaction and endTransaction for the work to commit. Without
	 * it, endTransaction rolls back.
	 */
	public void setTransactionSuccessful();

	/**
	 * Call in a finally block after beginTransaction so the transaction always ends.
	 */
	public void endTransaction();

	/**
	 * @see SQLiteDatabase.yieldIfContendedSafely()
	 */
	public void yieldIfContendedSafely();

	/**
	 * @see SQLiteDatabase.inTransaction()
	 */
	public boolean inTransaction();

	/**
	 * @see SQLiteDatabase.insertOrThrow(String table, String nullColumnHack, ContentValues values)
	 */
	public long insertOrThrow(String table, String nullColumnHack,
                              ContentValues contentValues);

	/**
	 * @see SQLiteDatabase.delete(String table, String whereClause, String[] whereArgs)
	 */
	public int delete(String table, String where, String[] whereArgs);

	/**
	 * @see SQLiteDatabase.query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
	 */
	public Cursor query(String tableName, String[] columns,
                        String whereClause, String[] whereArgs, String groupBy,
                        String having, String orderBy);

	/**
	 * Same as the seven-argument query plus a LIMIT clause; a null limit means no limit.
	 */
	public Cursor query(String tableName, String[] columns,
                        String whereClause, String[] whereArgs, String groupBy,
                        String having, String orderBy, String limit);

	/**
	 * @see SQLiteDatabase.rawQuery(String sql, String[] selectionArgs)
	 */	
	public Cursor rawQuery(String sql, String[] selectionArgs);
	
	/**
	 * @see SQLiteDatabase.query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
	 */	
	public Cursor query(boolean distinct, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy,
                        String limit);

	/**
	 * @see SQLiteDatabase.update(String table, ContentValues values, String whereClause, String[] whereArgs)
	 */
	public int update(String table, ContentValues values,
                      String whereClause, String[] whereArgs);

	/**
	 * @see SQLiteDatabase.insert(String table, String nullColumnHack, ContentValues values)
	 */
	
	public long insert(String table, String nullColumnHack, ContentValues contentValues);

	/**
	 * @see SQLiteDatabase.insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm)
	 */
	public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm);

	/** ideally returns a query builder of the same db engine as the engine embedded in
	 * this object
	 * @return not null query builder
	 */
	public SQLiteQueryBuilderHolder getSQLiteQueryBuilder();

}
