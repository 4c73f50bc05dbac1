package com.pelnenix.bearing.client.eventguide.list;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;

/*
 * A MergeCursor to which further cursors can be appended after creation.
 * A cursor is not appended if its first oid matches the first oid of the
 * existing data.
 */
public class MutableMergeCursor extends AbstractCursor {
    private static final String TAG = MutableMergeCursor.class.getSimpleName();
    private final ArrayList<Cursor> cursors = new ArrayList<Cursor>();
    private Cursor currentCursor;
    private boolean registered;

    public MutableMergeCursor(Cursor[] cursors) {
        if (cursors != null) {
            this.cursors.addAll(Arrays.asList(cursors));
            // this is mostly just to have a value in case a dataSetObserver
            // fires before
            // any data is loaded
            this.currentCursor = cursors[0];
        }
        for (Cursor curCursor : this.cursors) {
            if (curCursor != null) {
                DataSetObserver observer = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        // Invalidate our position in the MergedCursor.
                        // This will inform us that we need to move the Cursor
                        // back to the
                        // proper position when we return to it.
                        mPos = -1;
                    }

                    @Override
                    public void onInvalidated() {
                        // Invalidate our position in the MergedCursor.
                        // This will inform us that we need to move the Cursor
                        // back to the
                        // proper position when we return to it.
                        mPos = -1;
                    }
                };
                curCursor.registerDataSetObserver(observer);
            }
        }
    }

    protected Cursor getCurrentCursor() {
        if (currentCursor == null && !cursors.isEmpty()) {
            currentCursor = cursors.get(0);
        }
        return currentCursor;
    }

    /**
     * Add a new Cursor to the MergeCursor.
     *
     * @param e The Cursor to add.
     */
    public boolean add(Cursor e) {
        // don't add it if its first oid matches the existing data.
        if (!isFirstOidSame(e)) {
            cursors.add(e);
            return true;
        } else
            return false;
    }

    /*
     * checks to see if the first oid in the supplied cursor is equal to the
     * first oid in the first cursor of the current data
     */
    private boolean isFirstOidSame(Cursor e) {
        if (!cursors.isEmpty() && e != null) {
            Cursor currCursor = cursors.get(0);

            if (!(currCursor.moveToFirst() && e.moveToFirst())) return false;

            String firstCurrOid = currCursor.getString(currCursor.getColumnIndex("oid"));
            String firstNewOid = e.getString(e.getColumnIndex("oid"));

            // reset the current position back to its previous spot.
            e.moveToPrevious();
            currCursor.moveToPrevious();

            return !TextUtils.isEmpty(firstCurrOid) && !TextUtils.isEmpty(firstNewOid) && firstCurrOid.equals(firstNewOid);
        } else
            return false;
    }

    /**
     * @see android.database.Cursor#getCount()
     */
    @Override
    public int getCount() {
        int count = 0;
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                count += cursor.getCount();
            }
        }
        return count;
    }

    /**
     * @see android.database.AbstractCursor#onMove(int, int)
     */
    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // Find the right cursor
        currentCursor = null;
        int cursorStartPos = 0;
        int size = cursors.size();
        for (int i = 0; i < size; i++) {
            Cursor cursor = cursors.get(i);
            if (cursor != null) {
                if (newPosition < (cursorStartPos + cursor.getCount())) {
                    currentCursor = cursor;
                    break;
                }
                cursorStartPos += cursor.getCount();
            }
        }

        if (currentCursor != null && currentCursor.moveToPosition(newPosition - cursorStartPos)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @see android.database.Cursor#getString(int)
     */
    @Override
    public String getString(int column) {
        if (getCurrentCursor() != null) {
            return getCurrentCursor().getString(column);
        }
        throw new InvalidParameterException("Cursor must exist");
    }

    /**
     * @see android.database.Cursor#getShort(int)
     */
    @Override
    public short getShort(int column) {
        if (getCurrentCursor() != null) {
            return getCurrentCursor().getShort(column);
        }
        throw new InvalidParameterException("Cursor must exist");
    }

    /**
     * @see android.database.Cursor#getInt(int)
     */
    @Override
    public int getInt(int column) {
        if (getCurrentCursor() != null) {
            return getCurrentCursor().getInt(column);
        }
        throw new InvalidParameterException("Cursor must exist");
    }

    /**
     * @see android.database.Cursor#getLong(int)
     */
    @Override
    public long getLong(int column) {
        if (getCurrentCursor() != null) {
            return getCurrentCursor().getLong(column);
        }
        throw new InvalidParameterException("Cursor must exist");
    }

    /**
     * @see android.database.Cursor#getFloat(int)
     */
    @Override
    public float getFloat(int column) {
        if (getCurrentCursor() != null) {
            return getCurrentCursor().getFloat(column);
        }
        throw new InvalidParameterException("Cursor must exist");
    }

    /**
     * @see android.database.Cursor#getDouble(int)
     */
    @Override
    public double getDouble(int column) {
        if (getCurrentCursor() != null) {
            return getCurrentCursor().getDouble(column);
        }
        throw new InvalidParameterException("Cursor must exist");
    }

    /**
     * @see android.database.Cursor#isNull(int)
     */
    @Override
    public boolean isNull(int column) {
        if (getCurrentCursor() != null) {
            return getCurrentCursor().isNull(column);
        }
        throw new InvalidParameterException("Cursor must exist");
    }

    /**
     * @see android.database.Cursor#getBlob(int)
     */
    @Override
    public byte[] getBlob(int column) {
        if (getCurrentCursor() != null) {
            return getCurrentCursor().getBlob(column);
        }
        return null;
    }

    /**
     * @see android.database.Cursor#getColumnNames()
     */
    @Override
    public String[] getColumnNames() {
        if (getCurrentCursor() != null) {
            return getCurrentCursor().getColumnNames();
        }
        return new String[0];
    }

    /**
     * @see android.database.Cursor#deactivate()
     */
    @Override
    public void deactivate() {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.deactivate();
            }
        }
    }

    /**
     * @see android.database.Cursor#close()
     */
    @Override
    public void close() {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.close();
            }
        }
        this.cursors.clear();
        currentCursor = null;
    }

    /**
     * @see android.database.Cursor#requery()
     */
    @Override
    public boolean requery() {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                if (!cursor.requery()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        if (!registered) {
            registered = true;
            super.registerContentObserver(observer);
        }
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        if (registered) {
            super.unregisterContentObserver(observer);
            registered = false;
        }
    }
}
