package com.pelnenix.bearing.client.eventguide.mynotes;

import com.pelnenix.bearing.client.model.CompassItem;

/**
 * What the notes list asks of its screen: to log the user in, and to confirm the deletion of a note.
 */
public interface IMyNotesAction {
    void login();

    void showDeleteConfirmationDialog(CompassItem compassItem, int position);
}
