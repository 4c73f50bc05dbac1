/*
 * Maps each list position, once per cursor, to either a header text or the cursor position of a
 * data row. Count, item, id, view type, enabled state and view are all answered through that map,
 * so it must be rebuilt before a new cursor takes effect. Headers and data rows use separate view
 * types so recycled views of one kind are never handed to the other.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A cursor adapter that puts a section header (the header layout, showing {@link #formatGroup}) before each run of
 * rows with the same value in the group column. Headers are not clickable; a data row's item is the cursor, moved
 * to the row.
 */
public abstract class SectionCursorAdapter extends CursorAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    protected final LayoutInflater layoutInflater;
    private final int headerLayout;
    /**
     * Only adjacent equal values share a header, so a value that comes back after a different one
     * opens a second section.
     */
    private final int groupColumn;
    /** per list position: the header's text (String) or the cursor position (Integer) */
    private final List<Object> rows = new ArrayList<>();

    public SectionCursorAdapter(Context context, Cursor cursor, int headerLayout, int groupColumn) {
        super(context, cursor, 0);
        this.layoutInflater = LayoutInflater.from(context);
        this.headerLayout = headerLayout;
        this.groupColumn = groupColumn;
        buildSections(cursor);
    }

    /**
     * @return the header text of the group value
     */
    protected String formatGroup(String group) {
        return group;
    }

    private void buildSections(Cursor cursor) {
        rows.clear();
        // A null, closed or empty cursor leaves the map empty.
        if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
            return;
        }
        String group = null;
        do {
            String value = cursor.getString(groupColumn);
            // The first row always opens a section; after that, a header is added whenever the
            // value differs from the previous one, with null counting as its own value and shown
            // as an empty header. Example: values A, A, B give rows "A", 0, 1, "B", 2, a count of
            // 5.
            if (rows.isEmpty() || (value == null ? group != null : !value.equals(group))) {
                group = value;
                rows.add(formatGroup(value == null ? "" : value));
            }
            rows.add(cursor.getPosition());
        } while (cursor.moveToNext());
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // The map is rebuilt before the parent swaps, because the parent then notifies the list,
        // which must already find positions that match the new cursor.
        buildSections(newCursor);
        return super.swapCursor(newCursor);
    }

    @Override
    public int getCount() {
        return getCursor() == null ? 0 : rows.size();
    }

    private boolean isHeader(int position) {
        return rows.get(position) instanceof String;
    }

    @Override
    public Object getItem(int position) {
        if (isHeader(position)) {
            return rows.get(position);
        }
        return super.getItem((Integer) rows.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Headers report -1; data rows report the parent's id at their cursor position.
        return isHeader(position) ? -1 : super.getItemId((Integer) rows.get(position));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isHeader(position)) {
            View header = convertView != null ? convertView : layoutInflater.inflate(headerLayout, parent, false);
            // The header layout may be the TextView itself or contain one with the
            // list_header_title id.
            TextView title = header instanceof TextView ? (TextView) header : (TextView) header.findViewById(R.id.list_header_title);
            title.setText((String) rows.get(position));
            return header;
        }
        Cursor cursor = getCursor();
        // The shared cursor is moved to this row before newView and bindView read it.
        cursor.moveToPosition((Integer) rows.get(position));
        View view = convertView != null ? convertView : newView(mContext, cursor, parent);
        bindView(view, mContext, cursor);
        return view;
    }
}
