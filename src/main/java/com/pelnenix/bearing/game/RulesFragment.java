/*
 * Shows the game rules page, whose learn-more button opens the rules detail page through
 * EventDetailFragment. The detail page opens after a no-op background task posts back to the main
 * thread, and only if the activity is still alive.
 */
package com.pelnenix.bearing.game;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.detail.EventDetailFragment;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public class RulesFragment extends BaseGameFragment {
    /**
     * Read once at class load from application resources.
     */
    public static final String TITLE = ApplicationDelegate.getContext().getResources().getString(R.string.game_rules_title);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_page_layout, container, false);
        initLearnMoreButton(view);
        return view;
    }

    @Override
    String getTitle() {
        return TITLE;
    }

    private void initLearnMoreButton(View view) {
        Button learnMore = (Button) view.findViewById(R.id.learn_more_button);
        learnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() may be null once the fragment is detached; loadRulesPageDetail
                // checks for that.
                loadRulesPageDetail(getActivity());
            }
        });
    }

    /**
     * Static and given an activity, so it can be called without a fragment instance. The
     * background step does nothing; the page opens in onPostExecute on the main thread, and is
     * skipped for a null or finishing activity.
     */
    public static void loadRulesPageDetail(final Activity activity) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (activity != null && !activity.isFinishing()) {
                    EventDetailFragment.loadEventPage(activity, GamePageFragment.GAME_RULES, GamePageFragment.class);
                }
            }
        };
        AsyncTaskInstrumentation.executeOnExecutor(task, AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
