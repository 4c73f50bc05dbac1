/*
 * Connects a multilevel list screen to its data by owning the list adapter and the active loader
 * handler, and routing loader results into whichever adapter is current. Normally it uses an
 * MLLLoaderHandler built from the list template named in the intent extras; startSearch swaps in a
 * full text search handler filtered to the list's base table, and clearSearch swaps back. Loader
 * results arrive through onLoaderResult and are matched to the adapter by type, so after switching
 * handlers generateAdapter must be called again for results to reach a matching adapter. Template,
 * handler, table name and extras are parcelled so onRestore can reconnect to the loader.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.ListAdapter;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseModelLoader;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.search.FullTextSearchLoaderHandler;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.QueryJSONArray;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

/**
 * MLLAdapterFetcher builds the list adapter for a multilevel list and drives its loader,
 * switching to a full text search loader while searching.
 */
public class MLLAdapterFetcher implements Parcelable, FTSCallback {

    private static final String TAG = "MLLAdapterFetcher";

    /**
     * Rebuilds the fetcher through the Parcel constructor, which reads fields in the same order
     * that writeToParcel writes them.
     */
    public static final Parcelable.Creator<MLLAdapterFetcher> CREATOR
            = new Parcelable.Creator<MLLAdapterFetcher>() {
        public MLLAdapterFetcher createFromParcel(Parcel in) {
            return new MLLAdapterFetcher(in);
        }

        public MLLAdapterFetcher[] newArray(int size) {
            return new MLLAdapterFetcher[size];
        }
    };

    // must have an extras reminder
    private final Bundle intentExtras;
    // our callback loader handler
    private BaseLoaderHandler callback;
    private final ListTemplate template;
    // we also have an adapter that we need to expose
    private ListAdapter adapter;

    /**
     * Taken from the first handler's model at construction and kept across search toggles, so
     * search filtering and the search hint still work while the search handler is active.
     */
    private final String tableName;

    /**
     * Wall-clock start of the current search in milliseconds; zero means no search timing is
     * pending.
     */
    private long ftsStartTime;

    /**
     * Requires a non-null context, since the table name is read from the handler that initCallback
     * creates and the cast assumes that handler. A missing template is only logged, which leaves
     * the handler without a model and the table name null.
     */
    public MLLAdapterFetcher(Bundle intentExtras, Context context) {
        String name = intentExtras.getString("listName");
        String listLevel = intentExtras.getString("listLevel");
        this.template = ListTemplate.findByListName(name, listLevel);
        this.intentExtras = intentExtras;

        if(this.template == null) {
            CCLogger.warn(TAG, "setupDataSource: no list template found for name=" + name);
        }

        this.initCallback(context, false);
        this.tableName = ((MLLLoaderHandler)this.callback).getTableName();
    }

    /**
     * Replaces the handler with a new MLLLoaderHandler and passes forceModelRefresh on to it. A
     * null context leaves the current handler untouched.
     */
    public void initCallback(Context context, boolean forceModelRefresh) {
        if(context != null) {
            this.callback = new MLLLoaderHandler(context, this, this.intentExtras,
                    this.template, forceModelRefresh);
        }
    }

    /**
     * Reads in the same order that writeToParcel writes: template, handler, table name, extras.
     */
    public MLLAdapterFetcher(Parcel in) {
        this.template = in.readParcelable(MLLAdapterFetcher.class.getClassLoader());
        this.callback = in.readParcelable(MLLAdapterFetcher.class.getClassLoader());
        this.tableName = in.readString();
        this.intentExtras = in.readBundle();

        // The listener is not parcelled, so the restored handler is pointed back at this fetcher.
        if(this.callback != null) {
            this.callback.setCallback(this);
        }
    }

    public String getTitle() {
        // Returns null while searching, because the search handler has no list title.
        if(this.callback != null && this.callback instanceof MLLLoaderHandler) {
            return ((MLLLoaderHandler)this.callback).getListTitle();
        }
        return null;
    }

    public ListTemplate getListTemplate() {
        return template;
    }

    public String getTableName() {
        return this.tableName;
    }

    /**
     * Search mode depends only on the type of the current handler, so toggleCallback is what
     * switches it.
     */
    public boolean isSearching() {
        return this.callback instanceof FullTextSearchLoaderHandler;
    }

    @Override
    public void onLoaderResult(Object result) {
        // A cursor only goes to the search adapter built in generateAdapter; the elapsed time is
        // logged once and the start time reset to zero, so later cursors for the same search are
        // not timed again. Results that match no adapter type are dropped.
        if(this.adapter instanceof SimpleCursorAdapter && result instanceof Cursor) {
            ((SimpleCursorAdapter)this.adapter).swapCursor((Cursor) result);
            if (ftsStartTime != 0) {
                long elapsed = System.currentTimeMillis() - ftsStartTime;
                CCLogger.verbose(TAG, "onLoaderResult", "full text search duration = " + elapsed);
                ftsStartTime = 0;
            }
        }else if(this.adapter instanceof ADataSourceAdapter && result instanceof CursorModel) {
            ((ADataSourceAdapter)this.adapter).setModel((CursorModel) result);
        }else if(this.adapter instanceof SectionedListDataSourceAdapter && result instanceof ISectionedModel) {
            ((SectionedListDataSourceAdapter)this.adapter).setSectionedModel((ISectionedModel) result);
        }
    }

    @Override
    public void onLoaderReset() {
        // Clears the model so the adapter stops showing rows from the reset loader; a search
        // SimpleCursorAdapter keeps its cursor.
        if(this.adapter instanceof ADataSourceAdapter) {
            ((ADataSourceAdapter)this.adapter).setModel(null);
        }else if(this.adapter instanceof SectionedListDataSourceAdapter) {
            ((SectionedListDataSourceAdapter)this.adapter).setSectionedModel(null);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.template, flags);
        dest.writeParcelable(this.callback, flags);
        dest.writeString(this.tableName);
        dest.writeBundle(this.intentExtras);
    }

    /**
     * Only a search handler takes the query and starts the timer; outside search mode this just
     * restarts the current list loader.
     */
    public void onSearch(String query, FragmentActivity a) {
        if(this.isSearching()) {
            ftsStartTime = System.currentTimeMillis();
            ((FullTextSearchLoaderHandler)this.callback).setQuery(query);
        }
        this.restartLoader(a);
    }

    /**
     * Check if this entity has any entries in the full_text_search table
     *
     * @return true if there are fts results, false otherwise
     */
    public boolean searchEnabled() {
        // Without a table name there is nothing to match against the full_text_search entries.
        if (tableName == null) {
            return false;
        }

        // The search table is compared against the base table name, not the list's own table name.
        String baseTableName = EntityMetadata.baseTableNameFor(tableName);
        QueryJSONArray fullTextResults = StorageManager.getInstance().getDatabaseQueryHelper().jsonResultsForQuery(
                "SELECT distinct(entity_table_name) as table_name FROM full_text_search");
        try {
            for(int i = 0; i < fullTextResults.length(); i++) {
                JSONObject obj = fullTextResults.optJSONObject(i);
                if (obj != null && obj.optString("table_name").equals(baseTableName)) {
                    return true;
                }
            }

            return false;
        } finally {
            // The query result is closed on every path, including the early true return.
            fullTextResults.close();
        }
    }

    /**
     * Flips between the two handler kinds without restarting the loader. Going back builds a new
     * MLLLoaderHandler, which builds its own model and has no cached adapter.
     */
    protected void toggleCallback(FragmentActivity a) {
        if(this.isSearching()) {
            // we were searching, let's move back to the original
            this.callback = new MLLLoaderHandler(a, this, this.intentExtras, this.template);
        }else {
            // now we are searching, let's swap out the callback
            FullTextSearchLoaderHandler searchCallback = new FullTextSearchLoaderHandler(a, this);
            // Limits search results to rows of this list's base table.
            searchCallback.setFilter(EntityMetadata.baseTableNameFor(this.tableName));
            this.callback = searchCallback;
        }
    }

    /**
     * Does nothing when not searching; otherwise swaps back to the list handler and starts its
     * loader.
     */
    public void clearSearch(FragmentActivity a) {
        if(this.isSearching()) {
            this.toggleCallback(a);
            this.restartLoader(a);
        }
    }

    public String getSearchHint() {
        // The plural display name of the list's table fills the placeholder in the hint string.
        String model = EntityMetadata.pluralDisplayNameForTableName(this.tableName);
        return ApplicationDelegate.getContext().getString(R.string.universal_search_by_model_place_holder_text, model);
    }

    /**
     * Only switches handlers; no query runs until onSearch restarts the loader.
     */
    public void startSearch(FragmentActivity a) {
        if(!this.isSearching()) {
            this.toggleCallback(a);
        }
    }

    /**
     * Reuses a loader that survived the restore when the handler accepts it, since initLoader with
     * an existing ID keeps that loader and its data. Otherwise the loader is restarted and reloads
     * from scratch.
     */
    public void onRestore(FragmentActivity a, Bundle instanceState) {
        // The handler comes back from the parcel without a context, so it must get the new
        // activity before any loader work.
        this.callback.setContext(a);
        LoaderManager manager = a.getSupportLoaderManager();
        Loader loader = manager.getLoader(this.callback.getLoaderID());

        boolean restored = false;
        if(loader instanceof BaseModelLoader) {
            restored = this.callback.restoreLoader((BaseModelLoader)loader);
        }

        if(restored) {
            manager.initLoader(this.callback.getLoaderID(), null, this.callback);
        }else {
            this.restartLoader(a);
        }
    }

    public ListAdapter generateAdapter(FragmentActivity a) {
        return generateAdapter(a, false);
    }

    /**
     * In search mode the adapter starts with no cursor and maps only the title column; rows appear
     * once onLoaderResult swaps a cursor in. Otherwise the handler supplies its cached adapter,
     * which is rebuilt when forceRebuild is true.
     */
    public ListAdapter generateAdapter(FragmentActivity a, boolean forceRebuild) {
        if(this.isSearching()) {
            this.adapter = new SimpleCursorAdapter(a, R.layout.list_item_simple, null,
                    new String[] { "title" }, new int[] { R.id.list_item_title }, 0);
        }else {
            this.adapter = ((MLLLoaderHandler)this.callback).getAdapter(a, forceRebuild);
        }

        return this.adapter;
    }

    public void restartLoader(FragmentActivity a) {
        // Discards any loader under the handler's ID and creates a new one through the handler's
        // onCreateLoader.
        a.getSupportLoaderManager().restartLoader(this.callback.getLoaderID(), null, this.callback);
    }

}
