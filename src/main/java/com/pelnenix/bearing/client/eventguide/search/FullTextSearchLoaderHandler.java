/*
 * Supplies the loader for full-text search results. onCreateLoader builds SQL that joins the
 * search table with group restrictions and gives it to a LocalCursorLoader along with positional
 * arguments. The query and an optional table-name filter must be set before the loader is created.
 * getWhereClause and getWhereArgs decide on the same test whether ?2 exists, so the placeholders
 * and the arguments stay in step. writeToParcel writes only the query string, so filter is not
 * part of the parcelled state.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseModelLoader;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.list.loader.LocalCursorLoader;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;

public class FullTextSearchLoaderHandler extends BaseLoaderHandler {

    /**
     * Raw user text. When it is empty, getWhereClause adds "AND 0=1" and the loader returns no
     * rows.
     */
    private String query;
    /**
     * Bound to ?2 in a LIKE against entity_table_name, so SQL wildcards in it take effect.
     */
    private String filter;

    public FullTextSearchLoaderHandler(Context context, FTSCallback ftsCallback) {
        super(context, ftsCallback);
    }

    public FullTextSearchLoaderHandler(FTSCallback ftsCallback){
        super(ftsCallback);
    }

    /**
     * After the base class reads its part, only the query is restored, and filter stays null.
     */
    public FullTextSearchLoaderHandler(Parcel in) {
        super(in);

        query = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public boolean restoreLoader(BaseModelLoader loader) {
        // Returns false whatever loader is passed in.
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(query);
    }

    public static final Parcelable.Creator<FullTextSearchLoaderHandler> CREATOR = new Parcelable.Creator<FullTextSearchLoaderHandler>() {
        @Override
        public FullTextSearchLoaderHandler createFromParcel(Parcel in) {
            return new FullTextSearchLoaderHandler(in);
        }

        @Override
        public FullTextSearchLoaderHandler[] newArray(int size) {
            return new FullTextSearchLoaderHandler[size];
        }
    };

    @Override
    public int getLoaderID() {
        return R.id.cc_full_text_search_loader;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The subquery marks an entity accessible when at least one of its group restrictions
        // matches a row in user_groups. The outer WHERE keeps rows with no restriction (accessible
        // NULL) or with a match. The where clause is spliced in just before ORDER BY, and each of
        // its parts ends in a space so the SQL stays well formed. Rows sort by table name
        // descending, then by FTS rank.
        String sql = "SELECT fts.rowid AS _id, fts.entity_table_name, fts.entity_record_oid, fts.title, fts.content FROM full_text_search AS fts LEFT OUTER JOIN ( SELECT entity_record_oid, entity_table_name, COUNT(g.oid) > 0 AS accessible FROM group_restrictions AS gr LEFT JOIN user_groups g ON (gr.group_oid = g.oid) GROUP BY gr.entity_record_oid ) AS grs ON (fts.entity_record_oid = grs.entity_record_oid and fts.entity_table_name = grs.entity_table_name) WHERE (grs.accessible IS NULL OR grs.accessible = 1) AND full_text_search MATCH ?1 "+getWhereClause()+"ORDER BY fts.entity_table_name DESC, fts.rank";
        return new LocalCursorLoader(getContext(), sql, getWhereArgs());
    }

    private String[] getWhereArgs() {
        // An empty query binds null to ?1, and the "AND 0=1" clause then keeps every row out.
        String search = TextUtils.isEmpty(query) ? null : matchExpression(query);
        // The array length must match the placeholders: ?2 is only in the SQL when filter is
        // non-empty, which is the same test getWhereClause uses.
        if(TextUtils.isEmpty(filter)){
            return new String[] {search};
        } else {
            return new String[] {search, filter};
        }
    }

    /**
     * Each typed word as a quoted prefix term ("offline*" "apps*"), so no typed text breaks the MATCH syntax;
     * unqualified terms match the indexed columns, title and content.
     */
    private static String matchExpression(String query) {
        StringBuilder match = new StringBuilder();
        // Quotes and asterisks become spaces before the split on whitespace. For example, `
        // offline "apps* ` gives the words offline and apps, which become "offline*" "apps*". Text
        // made only of such characters splits to one empty word and yields "*".
        for (String word : query.replace('"', ' ').replace('*', ' ').trim().split("\\s+")) {
            match.append(match.length() > 0 ? " \"" : "\"").append(word).append("*\"");
        }
        return match.toString();
    }

    private String getWhereClause() {
        StringBuilder whereClause = new StringBuilder();
        if(!TextUtils.isEmpty(filter)) {
            // Only this clause introduces ?2, and its argument is added by getWhereArgs.
            whereClause.append("AND ").append("fts.entity_table_name").append(" like ?2 ");
        }
        if(TextUtils.isEmpty(query)) {
            whereClause.append("AND 0=1 ");
        }
        return whereClause.toString();
    }

    /**
     * Get a NavigatorUrl for an FTS cursor
     *
     * @param fts the fts cursor
     * @return a navigator uri for the detail listed by the FTS cursor
     */
    public static String navigationUrlForCursor(Cursor fts) {
        // The cursor must be on a row and must include these two columns, as the projection in
        // onCreateLoader does.
        String tableName = fts.getString(fts.getColumnIndex("entity_table_name"));
        String recordOid = fts.getString(fts.getColumnIndex("entity_record_oid"));
        return NavigatorUrl.detailUrlWithTableNameAndOid(tableName, recordOid);
    }
}
