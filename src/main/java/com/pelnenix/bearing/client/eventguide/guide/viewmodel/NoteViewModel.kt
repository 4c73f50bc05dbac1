package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote

/** One of the user's notes: what it is about and its text; opens the item the note is about. */
class NoteViewModel(note: MyNote) : ScheduleBaseViewModel() {
    override val title: String = note.name ?: ""
    override val subtitle = ""
    override val description: String = note.compassItem.message ?: ""
    override val makeBold = false
    override val detailTableName: String? = note.compassItem.entityTableName
    override val detailOid: String? = note.compassItem.entityRecordOid
}
