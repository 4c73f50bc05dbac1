/*
 * Serves the attachments table per event through content URIs of the form
 * authority/<event>/attachments for the whole set and authority/<event>/attachments/<oid> for one
 * row. The static defaultQuery helpers build the collection URI and add an optional kind filter
 * and a newest-first sort. whereClauseForUri narrows item URIs to their oid before the caller's
 * selection is applied.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public class AttachmentsContentProvider extends EventBasedContentProvider {

    public static final String CONTENT_AUTHORITY = "com.pelnenix.appM69VrDfMOK.attachments.provider";

    private static final int ATTACHMENTS = 1;
    private static final int ATTACHMENTS_ITEM = 2;
    
    /**
     * The leading wildcard matches any single path segment, so one pair of patterns covers every
     * event.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(CONTENT_AUTHORITY, "*/attachments", ATTACHMENTS);
        uriMatcher.addURI(CONTENT_AUTHORITY, "*/attachments/*", ATTACHMENTS_ITEM);
    }
    
    public AttachmentsContentProvider() {
        super();
    }

    public static Uri.Builder getUri(String eventOid) {
        return getUri(CONTENT_AUTHORITY, eventOid, "attachments");
    }

    /**
     * A null projection asks the resolver for all columns.
     */
    public static Cursor defaultQuery(ContentResolver resolver, String eventOid, String kind, boolean sortByDate) {
        return defaultQuery(resolver, eventOid, kind, null, sortByDate);
    }

    public static Cursor defaultQuery(ContentResolver resolver, String eventOid, String kind, String[] projection, boolean sortByDate) {
        Uri uri = getUri(eventOid).build();
        String selection = null;
        String[] selectionArgs = null;
        // A null or empty kind leaves both selection and its args null, so every attachment of the
        // event is returned.
        if (!TextUtils.isEmpty(kind)) {
            selection = "kind=? ";
            selectionArgs = new String[]{kind};
        }
        // When sortByDate is false, a null sort order leaves row order to the provider.
        return resolver.query(uri, projection,
                selection,
                selectionArgs,
                sortByDate ? "updated_at DESC" : null);
    }

    @Override
    protected String whereClauseForUri(Uri uri, String selection) throws IllegalArgumentException {

        switch (uriMatcher.match(uri)) {
            case ATTACHMENTS:
                break;
            case ATTACHMENTS_ITEM:
                // The last path segment is quoted by sqlEscapeString before it goes into the SQL.
                // For example, .../ev1/attachments/a42 with selection "kind=?" yields "oid = 'a42'
                // AND (kind=?)". The parentheses keep an OR in the caller's clause from escaping
                // the oid filter.
                selection = String.format("oid = %s", DatabaseUtils.sqlEscapeString(uri.getLastPathSegment())) + 
                                (TextUtils.isEmpty(selection) ? "" :
                                  " AND (" + selection + ")");
                break;
            // Any URI that matches neither pattern, including one under another authority, is
            // rejected here.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        return selection;
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

    @Override
    public String getTableName() {
        return "attachments";
    }
}
