/*
 * Runs one SQL query against the app database, or against the event database while the switch is
 * on, and prints the result. Run sends the text to the storage manager's query helper, then shows
 * a row count followed by one line per returned row, or the exception's message if the query
 * throws.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.content.ContentValues;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.List;

/**
 * Queries of the app's or the selected event's database (nx://debugDatabase); the rows found are shown.
 */
public class DebugDatabaseFragment extends DebugFragment {

    @Override
    protected void build() {
        final EditText query = add(new EditText(getContext()));
        query.setHint("SELECT name FROM sqlite_master WHERE type = 'table'");
        final Switch eventDatabase = toggle("Event database", false, checked -> { });
        final TextView results = new TextView(getContext());
        button("Run", v -> {
            // An empty field runs the hint instead, so pressing Run straight away lists the
            // database's tables.
            String sql = query.getText().length() > 0 ? query.getText().toString() : query.getHint().toString();
            try {
                List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(sql,
                        eventDatabase.isChecked() ? DBContext.DBContextType.EVENT : DBContext.DBContextType.APP);
                StringBuilder text = new StringBuilder(rows.size() + " rows\n");
                for (ContentValues row : rows) {
                    text.append(row).append('\n');
                }
                results.setText(text);
            } catch (RuntimeException e) {
                // String.valueOf shows a null exception message as the text "null".
                results.setText(String.valueOf(e.getMessage()));
            }
        });
        // The result view is created before the button so the click handler can reach it, but it
        // is added afterwards so it appears below the button.
        add(results);
    }
}
