/*
 * Runs a list template query in pages and presents the results as a sectioned list of headers and
 * JSON rows. loadWithMore queries the next page with the paging definition, appends that cursor to
 * a merge cursor and extends a position tracker that interleaves section headers with data rows.
 * getItem maps a list position through the tracker, converting data rows to JSON and caching the
 * last 20 of them. Paging starts from broadcastPageLoad, which sends a page broadcast carrying the
 * detail list URI; getNextPage then yields a clone with the offset moved on by 25. cleanDuplicate
 * gives a copy with empty cursor, tracker, headers and cache, ready to reload.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.list.MutableMergeCursor;
import com.pelnenix.bearing.client.eventguide.list.PositionTracker;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Defines an adapter used to grab a set of data using a list template and a set of bind variables.
 */
public class JavaScriptListQueryCursorModel extends CursorModel<JSONArray> implements PagedListLoader.PagedModel, ISectionedModel, Cloneable {
	/**
	 * Accumulates each page's cursor; hasCursor is true only once it holds at least one row.
	 */
	private MutableMergeCursor mergeCursor = new MutableMergeCursor(null);
	
	/**
	 * Title of this list, used, for example, to get text for the empty list message.
	 */
	private String listTitle;
	
	private ListTemplate listTemplate;
	private Map<String, Object> bindVariables;
	private JavaScriptListQueryCursor jsQueryCursor;
	private static final String TAG = JavaScriptListQueryCursorModel.class.getSimpleName();
	/**
	 * Holds the offset and total record count passed to queryResults; a negative total means it
	 * has not been fetched yet.
	 */
	private MLLDefinition definition = new MLLDefinition();
	/**
	 * Cache of converted JSON rows for the 20 most recently added positions.
	 */
	private IndexedQueue activeCache = new IndexedQueue(20);

	public JavaScriptListQueryCursorModel(final ListTemplate listTemplate, final Map<String, Object> bindVariables) {
		this.listTemplate = listTemplate;
		this.bindVariables = bindVariables;
		
		final JavaScriptListQueryCursor jsQueryCursor = JavaScriptListQueryCursor.createUsingListTemplateAndBindVariables(listTemplate, bindVariables);
		if (jsQueryCursor != null) {
			// The title comes from the "title" list parameter; equals treats a null title as never
			// matching.
			listTitle = jsQueryCursor.getListParams() != null ? (String) jsQueryCursor.getListParams().get("title") : null;
		}
		setJsQueryCursor(jsQueryCursor);
	}
	
	/**
	 * Created on demand so bindVariablesMatch always compares two maps.
	 */
	private Map<String, Object> getBindVariables() {
		if (bindVariables == null) {
			bindVariables = new HashMap<String, Object>();
		}
		return bindVariables;
	}

	public JavaScriptListQueryCursor getJavaScriptQueryCursor() {
		return jsQueryCursor;
	}

	public void setJsQueryCursor(JavaScriptListQueryCursor jsQueryCursor) {
		this.jsQueryCursor = jsQueryCursor;
	}

	/**
	 * @return public title of this list - used to display in, for example, the empty list view
	 */
	public String getListTitle() {
		return listTitle;
	}

	/**
	 * returns the name of the table being queried
	 * @return the table name, or null when there is no query cursor
	 */
	public String getTableName() {
		if (getJavaScriptQueryCursor()== null) {
			return null;
		}
		return getJavaScriptQueryCursor().getTableName();
	}

	public ListTemplate getListTemplate() {
		return listTemplate;
	}

	@Override
	public void broadcastPageLoad() {
		// The state is set to loading before the broadcast is sent, so a repeated call while
		// loading sends nothing.
		if (getState().equals(Model.ModelState.loading)) {
			return;
		}
		
		setState(Model.ModelState.loading);
		
		Intent intent = new Intent("com.pelnenix.listPageFired");
		intent.setData(getDetailListUri());
		LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
	}

	@Override
	public Uri getDetailListUri() {
		Uri.Builder builder = EventContentProvider.buildListUri(Event.getSelectedEvent(), "multi-level-lists");
		
		Uri retVal;
		// When the base list URI is empty it is built as is, without appending the template oid.
		if (TextUtils.isEmpty(builder.toString())) {
			retVal = builder.build();
		} else {
			builder.appendPath(listTemplate.getOid());
			retVal = builder.build();
		}
		return retVal;
	}

	@Override
	public PagedListLoader.PagedModel getNextPage() {
		if (!hasMore()) {
			return null;
		}
		
		try {
			// The next page is this model cloned with its offset advanced; no page is returned
			// once hasMore is false.
			return (PagedListLoader.PagedModel) clone();
		} catch (CloneNotSupportedException e) {
			CCLogger.error(TAG,"getNextPage: ", "this should never be reached for this class", e);
			return null;
		}
	}

	@Override
	public Uri getContentUri() {
		return EventContentProvider.buildListUri(Event.getSelectedEvent(), "multi-level-lists").build();
	}

	@Override
	public boolean hasCursor() {
		return mergeCursor.getCount() > 0;
	}

	@Override
	public Cursor getMergeCursor() {
		return mergeCursor;
	}

	@Override
	public void closeCursor() {	
		// Besides closing the cursor, this clears headers and tracker and marks needsReload, so
		// hasMore reports true and the list can be loaded again.
		mergeCursor.close();
		getSectionHeaders().clear();
		if (tracker != null) {
			tracker.clear();
		}
		setState(Model.ModelState.needsReload);
	}

	@Override
	public boolean isClosed() {
		return mergeCursor != null && mergeCursor.isClosed();
	}

	@Override
	public boolean equals(Object o) {
		// Models are equal when template, title and bind variables all match; a null template or
		// title on this side makes the result false.
		if (!(o instanceof JavaScriptListQueryCursorModel)) {
			return false;
		}
		JavaScriptListQueryCursorModel model = (JavaScriptListQueryCursorModel) o;
		if ( (listTemplate == null) || !listTemplate.equals(model.getListTemplate()) ) {
			return false;
		} else if ( (listTitle == null) || !listTitle.equals(model.getListTitle())) {
			return false;
		} else if (!bindVariablesMatch(model)) {
			return false;
		}
		return true;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		final JavaScriptListQueryCursorModel cloned = (JavaScriptListQueryCursorModel) super.clone();
		// The clone's offset is set to this model's offset plus one page of 25, for example 0
		// becomes 25 and 25 becomes 50.
		cloned.definition.setOffset(definition.getOffset() + 25);		
		return cloned;
	}

	private boolean bindVariablesMatch(JavaScriptListQueryCursorModel model) {
		return model.getBindVariables().equals(getBindVariables());
	}

	
	@Override
	public int getCount() {
		if (tracker == null) {
			return 0;
		}
		
		return tracker.size();
	}

	@Override
	public Object getItem(int position) {
		if ( tracker == null || tracker.size() <= position) {
			return null;
		}
		
		// The accessor is a row index in the merge cursor for data positions, or an index into the
		// section headers for header positions.
		int accessor = tracker.get(position);
		if (tracker.isData(position) && (!getMergeCursor().isClosed())) {
			// A row is converted to JSON only on a cache miss, and nothing is returned for either
			// kind once the merge cursor is closed.
			JSONObject obj = activeCache.get(position);
			if (obj == null) {
				obj = jsQueryCursor.listItemResult(getMergeCursor(), accessor);
				activeCache.add(position, obj);
			}
			return obj;
		} else if ((tracker.isHeader(position)) && (!getMergeCursor().isClosed())) {
			if (getSectionHeaderCount() <= accessor) {
				return null;
			}
			return getSectionHeaders().get(accessor);
		}
		return null;
	}

	@Override
	public void loadWithMore(boolean isPaged) {
		if (jsQueryCursor == null) {
			return;
		}
		
		// The total result count, along with the asset check, is fetched only on the first load,
		// while the total is still negative.
		if (definition.getTotalRecordsCount() < 0) {
			jsQueryCursor.generateHasAssets();
			definition.setTotalRecordCount(jsQueryCursor.totalResultsCount());
		}
		        
        final Cursor cursor = loadResults();
        // Tracker entries are appended only when the merge cursor accepts the new page, so
        // positions stay in step with its rows.
        if (mergeCursor.add(cursor)) {
      	  initPositionTracker(cursor);
        }       
        setState(Model.ModelState.loaded);
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public boolean hasMore() {
		boolean retVal = false;
		// Error reports false; loading and needsReload fall through into default and report true
		// whatever the counts; any other state compares rows loaded with the total, for example 25
		// of 60 gives true and 60 of 60 gives false.
		switch (getState()) {
			case error:
				break;
			case loading:
			case needsReload:
				retVal = true;
			default: {
				if (getRecordCount() < definition.totalRecordsCount) {
					retVal = true;
				}
				break;
			}
		}
		return retVal;
	}

	@Override
	public String getHeaderStringForPosition(int position) {
		Object obj = getItem(position);
		// Only header positions yield a String, so data positions and positions out of range give
		// null.
		return ((obj == null) || !(obj instanceof String)) ? null : (String) obj;
	}

	@Override
	protected String stateToString() {
		String listLevel = listTemplate != null ? listTemplate.getListLevel() : "null";
		return super.stateToString() + String.format(", ListLevel=%s", listLevel);
	}
	
	@Override
	public Object cleanDuplicate() throws CloneNotSupportedException {
		JavaScriptListQueryCursorModel cloned = (JavaScriptListQueryCursorModel) super.clone();
        // The cursor, paging definition, tracker, headers and cache are replaced with empty ones
        // so the copy starts over from the first page.
        cloned.mergeCursor = new MutableMergeCursor(null);
        cloned.setState(Model.ModelState.needsReload);
		cloned.definition = new MLLDefinition();
		cloned.tracker = null;
		cloned.sectionHeaders = new ArrayList<String>();
		cloned.activeCache = new IndexedQueue(20);
		return cloned;
	}
	
	/**
	 * loads the results from the database
	 * @return the results cursor, or null when the query failed
	 */
    private Cursor loadResults() {
		final JavaScriptListQueryCursor cursor = getJavaScriptQueryCursor();
		
		Cursor queryResults = null;
		// Query failures are logged with the template and bind variables, and null is returned so
		// loadWithMore adds no tracker entries.
		try {
            if(cursor != null) {
            	queryResults = cursor.queryResults(definition);
            }
        } catch (DatabaseException de) {
        	String errorMessage = String.format("Encountered exception while querying list template = %s, bind variables = %s. Error message = %s", listTemplate, bindVariables, de.getLocalizedMessage());
        	CCLogger.error(TAG, "loadResults", errorMessage, de);
        } catch (Exception e) {
        	String errorMessage = String.format("Encountered exception while querying list template = %s, bind variables = %s. Error message = %s", listTemplate, bindVariables, e.getLocalizedMessage());
            CCLogger.error(TAG, "loadResults", errorMessage, e);
        }
		return queryResults;
	}
    
	@Override
	protected void readFromParcel(Parcel in) {
		listTitle = in.readString();
		listTemplate = in.readParcelable(ListTemplate.class.getClassLoader());
		Bundle bundle = in.readBundle();
		
		// Parcelled bind variables are read back as strings, and the query cursor is rebuilt from
		// them.
		bindVariables = new HashMap<String, Object>();
		if (bundle == null) {
			return;
		}
		
		for (String key : bundle.keySet()) {
			bindVariables.put(key, bundle.getString(key));
		}
		jsQueryCursor = JavaScriptListQueryCursor.createUsingListTemplateAndBindVariables(listTemplate, bindVariables);
	}
	
   private String sanitizeHeader(String text) {
     // Single-character headers are upper-cased, so "a" and "A" give the same section; longer
     // titles are kept as they are.
     return (text.length() == 1) ? text.toUpperCase(Locale.getDefault()) : text;
   }

    protected void initPositionTracker(Cursor cursor) {
      if(cursor == null) {
        return;
      }    
      if(tracker == null) {
        tracker = new PositionTracker();
      }
     
     List<String> sectionHeaders = getSectionHeaders();
     
     int cursorCount = cursor.getCount();
     // Data accessors continue across pages: a first page of 25 rows uses 0 to 24, and the next
     // page starts at 25.
     int offset = tracker.getDataCount();
    
      for(int i = 0 ; i < cursorCount ; i++) {
       JSONObject json = jsQueryCursor.listItemResult(cursor, i);
       String header = getSectionHeader(json);
       
        // A header is added only when the title differs, ignoring case, from the last header,
        // including one from an earlier page; titles "a", "A", "B" give header, data 0, data 1,
        // header, data 2.
        if(
           sectionHeaders.isEmpty() || 
           !sectionHeaders.get(sectionHeaders.size() - 1).equalsIgnoreCase(header)
          ) {
         tracker.addHeader(sectionHeaders.size());
         sectionHeaders.add(header);
         }
         tracker.addData(offset + i);
      }
   }
   
   private String getSectionHeader(final JSONObject json) {
     // A null row or a missing sectionTitle gives an empty header title.
     return sanitizeHeader((json != null) ? json.optString("sectionTitle", "") : "");
   }

	public boolean hasAssets() {
		JavaScriptListQueryCursor cursor = getJavaScriptQueryCursor();
		return (cursor != null) && cursor.hasAssets();
	}
}
