/*
 * Edits the user's note on one entity, named by the tableName and oid arguments. Creating the view
 * shows the entity's name and starts a job on the main dispatcher, given the fragment, any note
 * passed as compassItem and the entity's keys. The job is cancelled when the view is destroyed.
 * The note field stays null until setNoteText is called. Save trims the text and branches on
 * whether the note already has an oid, then always closes the screen.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.CompassItemKt;
import com.pelnenix.bearing.client.socialsharing.handlers.NotesSharingHubHandler;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.coroutines.ConvenienceKt;
import com.pelnenix.util.coroutines.Dispatchers;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Writes the user's note about an entity (nx://notesEdit?tableName=&oid=): the note's text, saved with "Save".
 * A new note is kept and sent to the server; a changed one is updated there. Emptied, an existing note is deleted
 * (here and on the server) and an empty new note is not kept.
 */
public class EditNotesFragment extends Fragment {

    private EditText noteText;
    private CompassItem note;
    private Job loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_notes_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noteText = (EditText) view.findViewById(R.id.edit_note_text);
        // Missing arguments are treated as an empty bundle, so tableName, oid and compassItem come
        // back null instead of throwing.
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        String tableName = arguments.getString("tableName");
        String oid = arguments.getString("oid");
        getActivity().setTitle(R.string.edit_note_title);
        ((TextView) view.findViewById(R.id.edit_note_subject)).setText(SocialSharingHandler.getSharedItemName(tableName, oid));
        CompassItem given = arguments.getParcelable("compassItem");
        // Kept so onDestroyView can cancel it. The new Job passed here has no parent, so the work
        // is tied to no other job.
        loading = ConvenienceKt.work("EditNotesFragment", Dispatchers.Main, JobKt.Job(null),
                new EditNotesFragmentOnViewCreatedClosure(this, given, tableName, oid));
    }

    @Override
    public void onDestroyView() {
        // Ends the work started in onViewCreated together with the view it served; a recreated
        // view starts its own.
        if (loading != null) {
            loading.cancel(null);
        }
        super.onDestroyView();
    }

    /** Shows the note (a new, empty one if the user has none about the entity). */
    public void setNoteText(CompassItem note) {
        this.note = note;
        // Text already in the field, whether typed by the user or restored after recreation, is
        // not overwritten. Only an empty field takes the note's message.
        if (noteText != null && noteText.getText().length() == 0) {
            noteText.setText(note.getMessage());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_notes_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_save) {
            return super.onOptionsItemSelected(item);
        }
        // Saving runs before closing, and the screen closes even when nothing was saved.
        saveNote();
        close();
        return true;
    }

    private void saveNote() {
        // note is null until setNoteText has run, so a Save before then saves nothing.
        if (note == null) {
            return;
        }
        String text = noteText.getText().toString().trim();
        // A note without an oid has not been stored yet. This flag decides between add and update,
        // and whether an emptied note has anything to delete.
        boolean isNew = TextUtils.isEmpty(note.getOid());
        if (text.isEmpty()) {
            if (!isNew) {
                CompassItemKt.deleteWork(note);
            }
        } else if (isNew) {
            note.setMessage(text);
            note.save();
            NotesSharingHubHandler.add(note);
            if (getActivity() instanceof GuideActivity) {
                ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.TAKE_NOTE);
            }
        } else if (!text.equals(note.getMessage())) {
            note.setMessage(text);
            note.save();
            NotesSharingHubHandler.update(note);
        }
    }

    private void close() {
        // Pops the fragment when the activity holds back-stack entries, otherwise finishes the
        // activity. The getActivity check skips finishing when the fragment is detached.
        if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
