/*
 * Shows the game rules as one block of text. onStart sets the title and starts a background task
 * that builds the text with loadRules from the game content provider. When the task finishes, the
 * text goes into the rules view if that view still exists. loadRules writes an end-of-game line
 * from GameInfo, then each category followed by a bullet line for each of its achievements with
 * their points.
 */
package com.pelnenix.bearing.game;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Category;
import com.pelnenix.bearing.game.model.GameInfo;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.text.NumberFormat;
import java.util.List;

/**
 * A page of the game: {@link #GAME_RULES}, the full rules (when the game ends, and the achievements of each
 * category with their points), from the event's game settings.
 */
public class GamePageFragment extends Fragment {
    public static final String GAME_RULES = "game_rules";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.game_rules_page, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.game_rules_title);
        Event event = ActiveEventHelper.getActiveEvent(this);
        // With no active event the queries run with an empty event oid.
        final String eventOid = event != null ? event.getOid() : "";
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Runs on a pool thread, which keeps the content provider queries off the main
                // thread.
                return loadRules(ApplicationDelegate.getContext().getContentResolver(), eventOid);
            }

            @Override
            protected void onPostExecute(String rules) {
                View view = getView();
                // The view is null if the fragment's view was destroyed while the task ran; the
                // result is then dropped.
                if (view != null) {
                    ((TextView) view.findViewById(R.id.game_rules_text)).setText(rules);
                }
            }
        };
        // The wrapper executes the task on the shared thread pool, so it may run in parallel with
        // other tasks instead of waiting on the serial executor.
        AsyncTaskInstrumentation.executeOnExecutor(task, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static String loadRules(ContentResolver resolver, String eventOid) {
        Context context = ApplicationDelegate.getContext();
        StringBuilder rules = new StringBuilder();
        // Missing game info only leaves out the end line; the categories are still listed.
        GameInfo gameInfo = GameInfo.load(resolver, eventOid);
        if (gameInfo != null) {
            rules.append(gameInfo.hasEnded() ? context.getString(R.string.game_rules_ended)
                    : context.getString(R.string.game_rules_ends, gameInfo.getFormattedEndDate())).append('\n');
        }

        String[] eventOidArgs = new String[] { eventOid };
        // Both queries select by event oid, and achievements come back in position order, so each
        // category's bullets follow that order.
        Cursor categories = resolver.query(GameContentProvider.getUri("categories"),
                new String[] { "uid", "name", "position" }, "event_oid = ?", eventOidArgs, "position");
        Cursor achievements = resolver.query(GameContentProvider.getUri("achievements"),
                new String[] { "name", "points", "category_uid" }, "event_oid = ?", eventOidArgs, "position");
        try {
            // If either query returns null, only the end line (or an empty string) is returned;
            // the finally block still closes whichever cursor was opened.
            if (categories == null || achievements == null) {
                return rules.toString();
            }
            List<Category> categoryList = Category.loadForAchievementsList(categories);
            for (Category category : categoryList) {
                rules.append('\n').append(category.getName()).append('\n');
                // Rewinding to -1 lets moveToNext start at the first row, so every category scans
                // all achievements again: 3 categories and 20 achievements mean 60 row checks.
                for (achievements.moveToPosition(-1); achievements.moveToNext(); ) {
                    // Column indexes follow the projection: 0 name, 1 points, 2 category_uid.
                    if (category.getUid().equals(achievements.getString(2))) {
                        // Points are formatted for the default locale, e.g. 1500 becomes 1,500 in
                        // an English locale.
                        rules.append("\u2022 ").append(context.getString(R.string.game_rules_achievement,
                                achievements.getString(0), NumberFormat.getInstance().format(achievements.getInt(1)))).append('\n');
                    }
                }
            }
        } finally {
            if (categories != null) {
                categories.close();
            }
            if (achievements != null) {
                achievements.close();
            }
        }
        return rules.toString();
    }
}
