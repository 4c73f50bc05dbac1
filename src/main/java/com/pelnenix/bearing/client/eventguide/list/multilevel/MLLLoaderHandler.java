/*
 * Owns the query model for one level of a multilevel list, builds the paged, sectioned adapter
 * that shows it, and serves as the loader callback that creates a PagedListLoader over that model.
 * The bind variables copied from the intent extras feed both the model's query parameters, through
 * bundleToMap, and the loader ID, through the listLevel key. The model is built once at
 * construction unless a refresh is forced, and the adapter is cached until a rebuild is requested.
 * restoreLoader can adopt the paging model of a surviving loader so that adapter and loader keep
 * sharing one model.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.widget.ListAdapter;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.list.PagedListAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseModelLoader;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.bearing.client.util.resource.provider.RemoteLoadableProvider;

import java.util.HashMap;

/**
 * Point of access for the Loader and the managed Adapter of a specific list configuration,
 * serving as the boundary between Loader, Adapter and Model.
 *
 * This acts as the Loader for all Multilevel List presentations.
 */
public class MLLLoaderHandler extends BaseLoaderHandler {

    private static final String TAG = MLLLoaderHandler.class.getSimpleName();

    public static final Parcelable.Creator<MLLLoaderHandler> CREATOR
            = new Parcelable.Creator<MLLLoaderHandler>() {
        public MLLLoaderHandler createFromParcel(Parcel in) {
            return new MLLLoaderHandler(in);
        }

        public MLLLoaderHandler[] newArray(int size) {
            return new MLLLoaderHandler[size];
        }
    };

    /**
     * Copy of the extras that created this handler; read for the loader ID and for the model's
     * query parameters.
     */
    private Bundle bindVariables;

    /**
     * Null until generateModel runs, which the constructors do only when a template is given;
     * restoreLoader may replace it with a surviving loader's paging model.
     */
    private JavaScriptListQueryCursorModel model;

    // our adapter is shared too
    private ListAdapter adapter;

    public MLLLoaderHandler(Context context, FTSCallback listener, Bundle bindVariables,
                            ListTemplate template) {
        this(context, listener, bindVariables, template, false);
    }

    public MLLLoaderHandler(Context context, FTSCallback listener, Bundle bindVariables,
                            ListTemplate template, boolean forceModelRefresh) {
        super(context, listener);

        // A copy keeps later changes to the caller's bundle out of this handler; a null bundle
        // becomes an empty one, so key lookups never run on null.
        this.bindVariables = bindVariables != null ? new Bundle(bindVariables) : new Bundle();

        if(template != null) {
            this.generateModel(template, forceModelRefresh);
        }
    }

    /**
     * Only the bind variables are read back and no model is restored, so getTableName,
     * getListTitle and getAdapter return null until a model is set.
     */
    public MLLLoaderHandler(Parcel in) {
        super(in);

        this.bindVariables = in.readBundle();
    }

    // convenience method so parents don't have to understand our model
    public String getTableName() {
        return this.getModel() != null ? this.getModel().getTableName() : null;
    }

    // convenience method so parents don't have to understand our model
    public String getListTitle() {
        return this.getModel() != null ? this.getModel().getListTitle() : null;
    }

    public JavaScriptListQueryCursorModel getModel() {
        return this.model;
    }

    /**
     * An existing model is kept unless a refresh is forced, so repeated calls do not reset the
     * query.
     */
    public void generateModel(ListTemplate template, boolean forceModelRefresh) {
        if(this.model == null || forceModelRefresh) {
            this.model = new JavaScriptListQueryCursorModel(template,
                    this.bundleToMap());
        }
    }

    /**
     * Returns the cached adapter unless refresh is set; without a model it returns whatever was
     * cached, possibly null. The activity must be an AViewController, because its shared bitmap
     * cache backs the local image provider.
     */
    public ListAdapter getAdapter(final FragmentActivity a, boolean refresh) {
        if(this.adapter == null || refresh) {
            if(this.getModel() != null) {
                RemoteImageBinder rib = new RemoteImageBinder(R.id.list_item_async_image, "assetPath", "assetUrl");
                JSONListAdapter listAdapter = new JSONListAdapter(a, null, R.layout.list_item_guide_left_image,
                        new String[]{"title",
                                "subtitle"},
                        new int[]{R.id.list_item_title,
                                R.id.list_item_subtitle},
                        rib);
                ListBitmapHandler bh = new ListBitmapHandler(new ResLoadable(R.drawable.ic_default));
                bh.addProvider(new LocalLoadableProvider(((AViewController)a), ((AViewController)a).getSharedBitmapsCache()));
                bh.addProvider(new RemoteLoadableProvider(a));
                listAdapter.setBitmapHandler(bh);

                // Add favoriting stars to the list adapter, if applicable
                boolean isMyStuffEnabled = new OpenedEvent().isMyStuffEnabled();
                // Stars are shown only when the feature is enabled and the list params set
                // cellFavoriting to the integer 1 or the string "1"; any other value, or a missing
                // query cursor, leaves the list without bookmark controls.
                if( isMyStuffEnabled &&
                        (this.getModel().getJavaScriptQueryCursor() != null) &&
                        ( this.getModel().getJavaScriptQueryCursor().getListParams().get("cellFavoriting") != null ) &&
                        ( (this.getModel().getJavaScriptQueryCursor().getListParams().get("cellFavoriting").equals(1)) ||
                          (this.getModel().getJavaScriptQueryCursor().getListParams().get("cellFavoriting").equals("1")) ) ) {
                    // This List is using favoriting controls. Indicate this to the listAdapter so it fetches and displays the stars as appropriate.
                    BookmarkHelper bookmarkHelper = new BookmarkHelper(a, getModel().getTableName(), R.id.cc_event_guide_list_bookmark);
                    listAdapter.setBookmarkHelper(bookmarkHelper);
                }

                // Wraps the row adapter with section headers; as a SectionedListDataSourceAdapter
                // it is the kind of adapter that receives sectioned models from MLLAdapterFetcher.
                SectionedListDataSourceAdapter mAdapter = new PagedListAdapter(a, listAdapter, null,
                        R.layout.list_event_guide_header, R.id.list_header_title);
                mAdapter.setNotifyDataSetChanged(true);

                this.adapter = mAdapter;
            }
        }

        return this.adapter;
    }

    @Override
    public boolean restoreLoader(BaseModelLoader loader) {
        if(loader == null) {
            return false;
        }

        if(loader.isUsingModel(this.model)) {
            if(loader instanceof PagedListLoader) {
                this.model = (JavaScriptListQueryCursorModel) ((PagedListLoader)loader).getPagingModel();
            }

            return true;
        }

        return false;
    }

    @Override
    public int getLoaderID() {
        // listLevel may arrive as an Integer or a String; any other type or a missing key counts
        // as level 0, and a non-numeric string throws NumberFormatException.
        Object lLevel = this.bindVariables.get("listLevel");
        int listLevel = 0;
        if(lLevel instanceof Integer) {
            listLevel = ((Integer) lLevel).intValue();
        }else if(lLevel instanceof String) {
            listLevel = Integer.valueOf(((String) lLevel)).intValue();
        }

        Event selectedEvent = Event.getSelectedEvent();
        // With no selected event this part is 0. For example, listLevel "2" and selected event id
        // 7 give 2 + 70, plus the fixed offset below.
        int id = selectedEvent != null ? (int)selectedEvent.getId() * 10 : 0;
        // The id changes with the list level and the selected event, so each level
        // the user navigates into gets its own loader.
        return listLevel + id + 2131361990;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new PagedListLoader(this.getContext(), this.model);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the bind variables; after restore the model comes from generateModel or from
        // restoreLoader.
        dest.writeBundle(this.bindVariables);
    }

    // convert our bind variables to an actual map for presenting
    protected HashMap<String, Object> bundleToMap() {
        // Keeps only String values and String arrays. Bundle.getString returns null for other
        // types, so for example an Integer listLevel is left out of the map while a String
        // listLevel is kept.
        HashMap<String, Object> results = new HashMap<String, Object>();
        for(String key : this.bindVariables.keySet()) {
            if(this.bindVariables.getString(key) == null) {
                String array[] = this.bindVariables.getStringArray(key);
                if(array != null) {
                    results.put(key, array);
                }
            }else {
                results.put(key, this.bindVariables.getString(key));
            }
        }

        return results;
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
