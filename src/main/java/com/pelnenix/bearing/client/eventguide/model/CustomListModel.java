package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.JSONHelper;

import org.json.JSONArray;

/**
 * Loads every item of one named custom list from the local database in one query, with no paging.
 */
public class CustomListModel extends CursorModel<JSONArray> implements Cloneable
{
	private static final String TAG = CustomListModel.class.getSimpleName();

	private Cursor cursor;
	protected String listName;

	public CustomListModel( Bundle args )
	{
		initialize(args);
	}

	public void setListName( String name )
	{
		listName = name;
	}

	/**
	 * There is more to load only while the list still needs a reload or is loading;
	 * once loaded, all items are present.
	 */
	@Override
	public boolean hasMore()
	{
		return getState() == Model.ModelState.needsReload || getState() == Model.ModelState.loading;
	}

	/**
	 * Determine if two custom list models are to be considered equivalent
	 * <p/>
	 * Required to ensure in-memory caching doesn't return inappropriate
	 * data (ex: cursors of group 'today' when the client needs cursors
	 * of group 'WhosGoing'.)
	 *
	 * @param o the object to do the query on
	 */
	@Override
	public boolean equals( Object o )
	{
		if (o instanceof CustomListModel) {
			CustomListModel other = (CustomListModel) o;
			// Equality depends only on the list name. A model with a null name equals nothing, not
			// even itself.
			return listName != null && listName.equals(other.getListName());
		}

		return false;
	}

	@Override
	public int getCount()
	{
		// The count is zero before the first load and after the cursor is closed.
		if (cursor == null || isClosed()) {
			return 0;
		}

		return cursor.getCount();
	}

	@Override
	public Object getItem( int position )
	{
		if (isClosed()) {
			// A missing or closed cursor is queried again on demand, so reading an item after
			// closeCursor reloads the data.
			buildData();
		}

		// Null is returned for out-of-range positions, because moveToPosition then fails.
		if (hasCursor() && cursor.moveToPosition(position)) {
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, values);
			return JSONHelper.contentValueToJSONObject(values);
		}
		//default
		else {
			return null;
		}
	}

	/**
	 * We ignore this param, and always load by default. Because custom lists current
	 * implementation allows for fetching all data in one go.
	 */
	@Override
	public void loadWithMore( boolean initialLoad )
	{
		buildData();

		setState(Model.ModelState.loaded);
	}

	@Override
	public boolean isEmpty()
	{
		return getCount() == 0;
	}


	protected void initialize( Bundle args )
	{
		if (args == null) {
			return;
		}

		setListName(args.getString("listName"));
	}

	@SuppressWarnings("Range")
	private void buildData()
	{
		DatabaseQueryHelper dbHelper = StorageManager.getInstance().getDatabaseQueryHelper();
		// A null or empty name leaves the cursor as it was, which is null on the first load.
		if (!TextUtils.isEmpty(listName)) {

			// pk is exposed as _id. Rows come back in sort_index order.
			String query = "SELECT pk AS _id, * FROM custom_list_items WHERE list_name = ? ORDER BY sort_index";
			String[] args = new String[]{listName};

			cursor = dbHelper.cursorForRawQuery(query, args);

		}
	}

	@Override
	public boolean hasCursor()
	{
		return cursor != null;
	}

	@Override
	public void closeCursor()
	{
		if (hasCursor()) {
			cursor.close();
			cursor = null;
		}
		// Marks the model as needing a reload, so hasMore reports true again.
		setState(Model.ModelState.needsReload);
	}

	@Override
	public boolean isClosed()
	{
		return cursor == null || cursor.isClosed();
	}

	@Override
	public Cursor getMergeCursor()
	{
		return cursor;
	}

	@SuppressWarnings("deprecation")
	@Override
	public Uri getContentUri()
	{
		return EventContentProvider.buildListUri(
			Event.getSelectedEvent(),
			"custom-lists"
		).build();
	}

	public String getListName()
	{
		return listName;
	}

	/**
	 * retains list name, but not cursor.
	 */
	@Override
	public Object cleanDuplicate() throws CloneNotSupportedException
	{
		CustomListModel model = (CustomListModel) super.clone();
		// The copy shares listName but not the cursor, so closing one model never closes the
		// other's cursor.
		model.cursor = null;
		model.setState(Model.ModelState.needsReload);
		return model;
	}
}
