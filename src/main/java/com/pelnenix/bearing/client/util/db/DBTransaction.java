/*
 * Runs a subclass's database work inside one transaction and reports whether it was committed. run
 * begins the transaction, calls runWithDb and marks the transaction successful only when runWithDb
 * returns true; SQLite and illegal-state errors are logged and yield false.
 */
package com.pelnenix.bearing.client.util.db;

import android.database.sqlite.SQLiteException;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

public abstract class DBTransaction
{
    private static final String TAG = DBTransaction.class.getSimpleName();

    /**
     * Return true to commit the work; returning false or throwing leaves the transaction unmarked,
     * so ending it rolls the work back under Android's transaction rules.
     */
    public abstract boolean runWithDb( final SQLiteDatabaseHolder db );

    public boolean run( final SQLiteDatabaseHolder db ) {
        boolean transactionSuccessful = false;
        // A null database runs nothing and returns false.
        if( db != null ) {
            db.beginTransaction();
            try {
                if( runWithDb( db ) ) {
                    db.setTransactionSuccessful();
                    transactionSuccessful = true;
                }
            }
            catch( SQLiteException sqle ) {
                // Fail
                CCLogger.error( TAG, "run: ", "failed to execute transaction" );
            }
            catch( IllegalStateException ise ) {
                // Fail
                CCLogger.warn( TAG, "run: ", ise.getMessage() );
            }
            finally {
                // Checked first because ending a transaction on a closed database throws; if the
                // database is closed in the meantime, the failure is only logged.
                if( db.isOpen() && db.inTransaction() ) {
                    try {
                        db.endTransaction();
                    }
                    catch (IllegalStateException exception)
                    {
                        CCLogger.warn(TAG, "run", "DB Transaction could not be completed - database was closed prematurely.");
                    }
                }
            }
        }
        return transactionSuccessful;
    }
}
