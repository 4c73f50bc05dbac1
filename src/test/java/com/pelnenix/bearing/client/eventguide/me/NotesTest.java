package com.pelnenix.bearing.client.eventguide.me;

import static com.pelnenix.bearing.client.eventguide.me.MeApp.click;
import static com.pelnenix.bearing.client.eventguide.me.MeApp.follow;
import static com.pelnenix.bearing.StartApp.screen;
import static com.pelnenix.bearing.client.eventguide.me.MeApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * The user's notes at the Attendee Week: written from a session's note button, listed from the "Me" hub, opened,
 * edited, deleted with the row's swipe action, sent by e-mail; kept on the server for the logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class NotesTest {

    @Before
    public void startServer() throws Exception {
        MeApp.startServer();
    }

    @Test
    public void noteIsWrittenEditedAndDeletedBySwipe() throws Exception {
        Activity guide = MeApp.openEvent();
        // The login comes before the write, so the note belongs to a user whose notes the server
        // keeps, and serverNotes sends that user's access token.
        MeApp.logIn();
        write(guide, "EVTme33-ses1", "Ask about the signage");
        // The server's answer is polled, because the note can reach it after the edit screen has
        // finished.
        until(guide, () -> serverNotes().contains("Ask about the signage"));

        Activity me = MeApp.open(guide, "nx://me");
        until(me, () -> screen(me).contains("Notes"));
        click(me, "Notes");
        // click only records the intent for the notes list; follow builds that activity and
        // returns it.
        Activity notes = follow(me);
        until(notes, () -> screen(notes).contains("Ask about the signage"));
        assertTrue(screen(notes).contains("Finding your way"));                  // what the note is about

        click(notes, "Ask about the signage");                                  // the note, then "Edit"
        Activity detail = follow(notes);
        until(detail, () -> screen(detail).contains("Ask about the signage"));
        // clickMenuItem fires the detail's edit action directly, without opening the overflow
        // menu.
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        Activity edit = follow(detail);
        // The field's text is polled because the note loads after setup; text returns null while
        // the field is missing, and equals then stays false.
        until(edit, () -> "Ask about the signage".equals(text(edit)));
        ((EditText) edit.findViewById(R.id.edit_note_text)).setText("Ask about the signage at Hall A");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // The test waits for the server to list the new text, which shows that the edit was sent
        // and not only stored locally.
        until(guide, () -> serverNotes().contains("Ask about the signage at Hall A"));

        Activity list = MeApp.open(guide, "nx://notes");
        until(list, () -> screen(list).contains("Ask about the signage at Hall A"));
        // The delete action sits in the row's swipe layout, an ancestor of the text view, so the
        // loop walks up the parents to the first one that holds action_delete.
        View row = StartApp.find(list, "Ask about the signage at Hall A");
        while (row.findViewById(R.id.action_delete) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.action_delete).performClick();                   // the swipe uncovers it
        // Deleting first asks for confirmation in an alert dialog, and its positive button
        // confirms.
        MeApp.until(list, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(list, () -> !screen(list).contains("Ask about the signage at Hall A"));
        // The local store is checked by table and session oid once the row has left the list.
        assertNull(CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("activities", "EVTme33-ses1"));
        // The shorter text is a prefix of the edited one, so this wait covers both versions of the
        // note being gone from the server.
        until(guide, () -> !serverNotes().contains("Ask about the signage"));
    }

    @Test
    public void notesAreSentByEmail() throws Exception {
        Activity guide = MeApp.openEvent();
        // This test writes without logging in, and the export is checked only through the intents
        // it starts.
        write(guide, "EVTme33-ses2", "Bring a notebook");
        Activity notes = MeApp.open(guide, "nx://notes");
        until(notes, () -> screen(notes).contains("Bring a notebook"));

        shadowOf(notes).clickMenuItem(R.id.action_export);
        // Export starts a chooser, and the mail intent is wrapped in the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // SENDTO with a mailto: data URI limits the choice to e-mail apps.
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(MeApp.EVENT_NAME));
        String body = String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
        // The body is expected to name the session that the note belongs to, as well as the note
        // text itself.
        assertTrue(body, body.contains("Workshop: notes that last") && body.contains("Bring a notebook"));
    }

    // ---- rules

    @Test
    public void emptyNoteIsNotKeptAndEmptyingANoteDeletesIt() throws Exception {
        Activity guide = MeApp.openEvent();
        // A note made only of spaces saves nothing, so afterwards no record exists for the
        // session.
        write(guide, "EVTme33-ses3", "   ");
        assertNull(CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("activities", "EVTme33-ses3"));

        write(guide, "EVTme33-ses3", "Five minutes is short");
        assertEquals("Five minutes is short",
                CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("activities", "EVTme33-ses3").getMessage());
        // Opening notesEdit for a session that has a note loads that note into the field.
        Activity edit = MeApp.open(guide, "nx://notesEdit?tableName=activities&oid=EVTme33-ses3");
        until(edit, () -> "Five minutes is short".equals(text(edit)));
        ((EditText) edit.findViewById(R.id.edit_note_text)).setText("");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // Clearing the text and saving removes the stored note instead of keeping an empty one.
        assertNull(CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("activities", "EVTme33-ses3"));
        Activity notes = MeApp.open(guide, "nx://notes");
        // With no notes left, the list shows its log-in prompt, which is used here as the sign of
        // an empty list.
        until(notes, () -> screen(notes).contains(notes.getString(R.string.my_notes_log_in_prompt)));  // the empty list
    }

    // ---- the user's steps

    /** The session's note button (nx://notesEdit, as the detail opens it): the text typed, then "Save". */
    private static void write(Activity from, String sessionOid, String note) {
        // The edit title marks the screen as ready before the text is set. Saving must finish the
        // activity, even for blank text.
        Activity edit = MeApp.open(from, "nx://notesEdit?tableName=activities&oid=" + sessionOid);
        until(edit, () -> screen(edit).contains(edit.getString(R.string.edit_note_title)));
        ((EditText) edit.findViewById(R.id.edit_note_text)).setText(note);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertTrue(edit.isFinishing());
    }

    private static String text(Activity edit) {
        EditText text = edit.findViewById(R.id.edit_note_text);
        // It returns null while the view is absent, so callers that poll keep waiting instead of
        // failing on a null.
        return text == null ? null : text.getText().toString();
    }

    /** The user's notes as the server keeps them (its answer to GET .../notes). */
    private static String serverNotes() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTES_URL).toString()).openConnection();
            // The token header ties the request to the logged-in user, and the URL comes from the
            // app's own builder, so it reaches the same server.
            connection.setRequestProperty("Access-Token", User.getInstance().getAccessToken());
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter makes next() return the whole body at once; an empty body gives
                // an empty string.
                return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        } catch (Exception e) {
            // Returning the text instead of throwing lets this method run inside until lambdas,
            // since BooleanSupplier cannot throw checked exceptions.
            return e.toString();
        }
    }
}
