/*
 * Looks up one entity's bookmark off the main thread, writes the bookmark's oid or JSON null into
 * the tapped row's JSON under favoriteOid, then redraws the list. The item must be a JSONObject.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refreshes the bookmark state of the list row last tapped (after its detail page may have changed it).
 */
class MultilevelListFragmentClosure2 extends AsyncTask<String, Void, Bookmark> {
    private final MultilevelListFragment fragment;
    private final Object item;

    MultilevelListFragmentClosure2(MultilevelListFragment fragment, Object item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    protected Bookmark doInBackground(String... oids) {
        // A null table name is passed on when the fragment has no adapterFetcher. execute must be
        // given the entity oid as its first argument.
        String tableName = fragment.adapterFetcher != null ? fragment.adapterFetcher.getTableName() : null;
        return Bookmark.findBookmarkWithTableNameAndEntityOid(tableName, oids[0]);
    }

    @Override
    protected void onPostExecute(Bookmark bookmark) {
        JSONObject json = (JSONObject) item;
        // Only rows that carry favoriteOid are changed, and nothing happens once the fragment's
        // view is gone.
        if (!json.has("favoriteOid") || fragment.getView() == null) {
            return;
        }
        try {
            // JSONObject.NULL keeps the key in place. Putting a plain null would remove the key,
            // and later refreshes would then stop at the has check.
            json.put("favoriteOid", bookmark != null ? bookmark.getOid() : JSONObject.NULL);
        } catch (JSONException e) {
            CCLogger.warn(MultilevelListFragment.TAG, "updateBookmark", e.getMessage());
        }
        ListAdapter adapter = fragment.getListAdapter();
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }
}
