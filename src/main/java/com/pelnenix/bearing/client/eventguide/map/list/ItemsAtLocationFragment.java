/*
 * Shows everything at one or more locations of a map and opens the item the user taps. onCreate
 * reads the map oid and the location oid or oids from the arguments, and setupDataSource installs
 * the adapter. onViewCreated starts a loader whose model is built from those fields, so they must
 * be read before the loader is created. Loaded models go to the adapter. A tapped row is turned
 * into an nx URL, and IntentBuilder turns that URL into an activity intent.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.ModelLoader;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public class ItemsAtLocationFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<CursorModel<?>> {
    private ItemsAtLocationAdapter adapter;
    private String locationOid;
    private String[] locationOids;
    private String mapOid;

    public ItemsAtLocationFragment() {
        super();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.getActivity().setTitle(R.string.items_at_location);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupParameters();
    }
    
    // This will pull out values from arguments.
    private void setupParameters() {
        Bundle arguments = getArguments();
        // Without arguments every oid field stays null, and the model then queries with an empty
        // oid list.
        if (arguments == null) {
            return;
        }
        
        // Things may come in as Strings or String[].  We could convert these to String[] but we use this oid for other things.
        // So keep a reference to them as either a String or String[].
        locationOid = getArguments().getString("location_oid");
        if (getArguments().containsKey("location_oids")) {
            locationOids = getArguments().getStringArray("location_oids");
            // getStringArray yields null when the key holds a plain String, so the value is split
            // on commas instead. For example, "a,b" becomes {"a","b"}.
            if (locationOids == null) { // If it is NULL then it probably is a comma separated string.
                locationOids = getArguments().getString("location_oids").split(",");
            }
        }

        mapOid = getArguments().getString("map_oid");
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A loader left from an earlier view is restarted so it is rebuilt from the current
        // fields; otherwise a new one is created. No loader args are passed because generateModel
        // reads the fields directly.
        if (getLoaderManager().getLoader(R.id.cc_items_at_location_loader) != null) {
            getLoaderManager().restartLoader(R.id.cc_items_at_location_loader, null, this);
        } else {
            getLoaderManager().initLoader(R.id.cc_items_at_location_loader, null, this);
        }

    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // A Cursor item is read at its current row to build the target URL. Items of any other
        // type are ignored.
        Object item = adapter.getItem(position);
        if (item instanceof Cursor) {
            String url = urlForCursorPosition((Cursor) item);
            Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), url);
            this.startActivity(intent);
        }
    }
    
    @Override
    public void setupFastScroll() {
        // Fast scroll is intentionally disabled for this list.
    }
    
    @Override
    protected void setupDataSource(Bundle savedInstanceState) {
        adapter = new ItemsAtLocationAdapter();
        setListAdapter(adapter);
    }
    
    @Override
    public void onLoadFinished(Loader<CursorModel<?>> loader, CursorModel<?> model) {
        adapter.setModel(model);
        
    }

    @Override
    public void onLoaderReset(Loader<CursorModel<?>> loader) {
        // Clearing the model stops the adapter from reading a cursor that the loader is releasing.
        adapter.setModel(null);
    }

    @Override
    public Loader<CursorModel<?>> onCreateLoader(int id, Bundle args) {
        return new ModelLoader(getActivity(), generateModel());
    }
    
    public ItemsAtLocationModel generateModel() {
        // The single location_oid wins when it is present, and the varargs constructor wraps it
        // into a one-element array. Otherwise the array is passed on, possibly null.
        return (locationOid != null) ? new ItemsAtLocationModel(mapOid, locationOid)
                : new ItemsAtLocationModel(mapOid, locationOids);
    }
    
    private String urlForCursorPosition(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
        return ItemsAtLocationAdapter.generateUrl(contentValues);
    }

}
