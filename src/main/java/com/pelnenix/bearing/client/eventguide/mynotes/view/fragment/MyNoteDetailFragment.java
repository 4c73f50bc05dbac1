/*
 * Shows one note on each resume. A pool thread looks up the entity's shared-item name and the
 * note's message from the "tableName" and "oid" arguments, then sets both on the two text views.
 * The subject tap and the Edit action build nx urls from those same arguments and start the
 * activity IntentBuilder makes for them. Because the loading runs in onResume, the text is read
 * again whenever the user comes back from the edit screen.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;

/**
 * The user's note about an entity (nx://notesDetail?tableName=&oid=): what it is about (a tap opens it) and the
 * note's text; "Edit" opens it for writing (nx://notesEdit).
 */
public class MyNoteDetailFragment extends Fragment {

    private TextView subject;
    private TextView message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu, so the Edit action
        // would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_note_detail_layout, container, false);
        subject = (TextView) view.findViewById(R.id.my_note_subject);
        message = (TextView) view.findViewById(R.id.my_note_message);
        subject.setOnClickListener(v -> open(NavigatorUrl.detailUrlWithTableNameAndOid(getTableName(), getOid())));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.my_note_title);
        // THREAD_POOL_EXECUTOR lets this lookup run alongside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected String[] doInBackground(Void... params) {
                CompassItem note = CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(getTableName(), getOid());
                // Index 0 holds the subject and index 1 the message. The message is null when the
                // entity has no note, and setText(null) then shows an empty view.
                return new String[]{SocialSharingHandler.getSharedItemName(getTableName(), getOid()),
                        note != null ? note.getMessage() : null};
            }

            @Override
            protected void onPostExecute(String[] subjectAndMessage) {
                // The task can finish after the fragment is detached; this check keeps it from
                // filling views that are no longer on screen.
                if (isAdded()) {
                    subject.setText(subjectAndMessage[0]);
                    message.setText(subjectAndMessage[1]);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_note_detail_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than Edit goes to the superclass, so the host can still handle it.
        if (item.getItemId() != R.id.action_edit) {
            return super.onOptionsItemSelected(item);
        }
        open("nx://" + getString(R.string.cc_data_host_notes_edit) + "?tableName=" + getTableName() + "&oid=" + getOid());
        return true;
    }

    private void open(String nxUrl) {
        startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), nxUrl));
    }

    /**
     * Without an arguments bundle, both accessors return null and every lookup and url is built
     * with null.
     */
    private String getTableName() {
        return getArguments() != null ? getArguments().getString("tableName") : null;
    }

    private String getOid() {
        return getArguments() != null ? getArguments().getString("oid") : null;
    }
}
