/*
 * Fills an edit-notes fragment with a note inside a coroutine, taking the passed item or else
 * looking one up by table name and entity oid.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment

import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class EditNotesFragmentOnViewCreatedClosure(
    private val fragment: EditNotesFragment,
    private val compassItem: CompassItem?,
    private val tableName: String,
    private val entityOid: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Falls back to loading the note on the IO dispatcher when no item was handed in
        val note: CompassItem = compassItem
            ?: withContext(Dispatchers.IO) {
                CompassItem.NoteFactory.getNoteWithTableNameAndEntityOid(tableName, entityOid)
            }
        // This runs after withContext returns, so it is back on the caller's dispatcher whichever
        // branch supplied the note.
        fragment.setNoteText(note)
    }
}
