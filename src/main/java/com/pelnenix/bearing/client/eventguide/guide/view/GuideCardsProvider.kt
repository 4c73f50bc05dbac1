/*
 * Builds the content of each guide card on demand. get maps a card id to a header, an optional
 * footer with its action, and a stack of content blocks, and fills them from the query helpers
 * below. Those helpers read the selected event, the logged-in user and local content-provider or
 * model queries, and turn each row into a view model that the card content wraps. Time-based
 * queries format the current instant in the selected event's time zone so it can be compared with
 * stored datetime text. Every call recomputes everything, and the object keeps no state between
 * calls.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.text.TextUtils
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.guide.util.ItemsRandomizer
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ContactViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.MapActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.NoteViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.PollActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SimpleTextButtonViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SpeakerViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SponsorViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SurveyActionViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ViewAllContactsViewModel
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper
import com.pelnenix.bearing.client.eventguide.sponsors.content.SponsorsContentProvider
import com.pelnenix.bearing.client.model.CompassItem
import com.pelnenix.bearing.client.model.Contact
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.GroupRestriction
import com.pelnenix.bearing.client.model.LaunchItem
import com.pelnenix.bearing.client.model.Person
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.SettingsHelper
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.bearing.client.model.Tag
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.NavigatorUrl
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler
import com.pelnenix.bearing.client.util.db.EventContentProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 *  Provides the cards to be displayed in the guide
 */
object GuideCardsProvider {

    /**
     * Gets a GuideCard of the specific type
     */
    fun get(cardId: Int): GuideCard {
        // Starts as an empty card. Any branch whose data is missing leaves it untouched, so
        // callers get this default for an unmatched id or a card with nothing to show, e.g.
        // happening now with zero matching schedules.
        var card = GuideCard()

        when (cardId) {
            // One in-progress schedule gets a full schedule view plus its poll actions. Two or
            // more overlapping schedules collapse into a single text prompt whose action is built
            // from the my-schedule link.
            R.id.happening_now_card -> {
                val scheduleViewModels = getHappeningNowSchedules()

                if (scheduleViewModels.size == 1) {
                    card = GuideCard(cardId, getString(R.string.card_happening_now_header))

                    // The schedule base view comes first and the poll action list follows.
                    // getSurveyActions returns an empty list when polls are disabled or none
                    // match, so this list content can have no rows.
                    card.addContent(BaseContent(R.layout.guide_card_schedule_base,
                            52, scheduleViewModels[0]))

                    // Add possible poll actions
                    card.addContent(VerticalListContent(R.layout.guide_card_schedule_action,
                            52,
                            getSurveyActions(scheduleViewModels[0], Survey.SurveyType.POLLING), false))

                } else if (scheduleViewModels.size > 1) {
                    // The my-schedule link passes through the schedule interceptor with the
                    // selected event before it is wrapped. One action instance is then shared by
                    // the footer and the text body.
                    val uri = NavigatorUrl.interceptScheduleRelatedUrl("nx://mySchedule", Event.getSelectedEvent())
                    val action = GuideCardsProviderGetActionClosure(uri)
                    card = GuideCard(cardId, getString(R.string.card_happening_now_header),
                            getString(R.string.card_happening_now_footer), action)

                    card.addContent(BaseContent(R.layout.guide_card_simple_text_action_content,
                            52,
                            SimpleTextActionViewModel(getString(R.string.card_happening_now_concurrent_text), action)))
                }
            }

            R.id.up_next_card -> {
                val scheduleViewModels = getUpNextSchedules()
                // Up-next rows arrive in the helper's sort order. If the first two share a start
                // time, they are treated as concurrent and shown as a prompt instead of picking
                // one. E.g. two sessions both starting at 14:00 give the prompt, while 14:00 and
                // 14:30 show only the first row.
                if (scheduleViewModels.size > 1 && scheduleViewModels[0].startTime == scheduleViewModels[1].startTime) {
                    val uri = NavigatorUrl.interceptScheduleRelatedUrl("nx://mySchedule", Event.getSelectedEvent())
                    val action = GuideCardsProviderGetActionClosure2(uri)
                    card = GuideCard(cardId, getString(R.string.card_up_next_header),
                            getString(R.string.card_up_next_footer), action)

                    card.addContent(BaseContent(R.layout.guide_card_simple_text_action_content,
                            52,
                            SimpleTextActionViewModel(getString(R.string.card_up_next_concurrent_text), action)))

                } else if (scheduleViewModels.size > 0) {
                    card = GuideCard(cardId, getString(R.string.card_up_next_header))
                    val schedule = scheduleViewModels[0]
                    card.addContent(BaseContent(R.layout.guide_card_schedule_base,
                            52, schedule))

                    // Add map button if there is a session attached to the schedule
                    val schedSelectedSession = schedule.session
                    // A map action needs a session with a non-empty location id. A schedule
                    // without a session or location shows only the base view.
                    if (schedSelectedSession != null && !TextUtils.isEmpty(schedSelectedSession.locationOid)) {
                        card.addContent(BaseContent(R.layout.guide_card_schedule_action,
                                52, MapActionViewModel(schedSelectedSession)))
                    }
                }
            }

            R.id.recent_session_card -> {
                val scheduleViewModels = getRecentSessionSchedules()

                // Same concurrency test as up next, but on end times. The recent list holds at
                // most two entries ordered by end time descending, so this compares the two
                // latest-ending sessions that have survey actions.
                if (scheduleViewModels.size > 1 && scheduleViewModels[0].endTime == scheduleViewModels[1].endTime) {
                    val uri = NavigatorUrl.interceptScheduleRelatedUrl("nx://mySchedule", Event.getSelectedEvent())
                    val action = GuideCardsProviderGetActionClosure3(uri)
                    card = GuideCard(cardId, getString(R.string.card_recent_session_header),
                            getString(R.string.card_recent_session_footer), action)
                    card.addContent(BaseContent(R.layout.guide_card_simple_text_action_content,
                            52,
                            SimpleTextActionViewModel(getString(R.string.card_recent_session_concurrent_text), action)))
                } else if (scheduleViewModels.size > 0) {
                    card = GuideCard(cardId, getString(R.string.card_recent_session_header))
                    // The single recent session is paired with its standard survey actions. That
                    // list is non-empty here because getRecentSessionSchedules keeps only
                    // schedules with at least one such action.
                    card.addContent(BaseContent(R.layout.guide_card_schedule_base,
                            52, scheduleViewModels[0]))

                    // Add possible survey actions
                    card.addContent(VerticalListContent(R.layout.guide_card_schedule_action,
                            52,
                            getSurveyActions(scheduleViewModels[0], Survey.SurveyType.STANDARD), false))
                }
            }

            R.id.contacts_card -> {
                // Typed as List<Any> so a trimmed copy can also hold the view-all entry, which is
                // not a contact model.
                val contacts: List<Any> = getContacts()

                if (!contacts.isEmpty()) {
                    val action = GuideCardsProviderGetActionClosure6
                    card = GuideCard(cardId, getString(R.string.card_contacts_header),
                            getString(R.string.card_contacts_footer), action)

                    // More than 15 contacts shows the first 15 plus a view-all item, e.g. 20
                    // contacts give 16 entries. Exactly 15 contacts are shown as they are, with no
                    // view-all item.
                    if (contacts.size > 15) {
                        val trimmedContacts = contacts.take(15).toMutableList()
                        trimmedContacts.add(ViewAllContactsViewModel())

                        card.addContent(HorizontalListContent(R.layout.guide_card_contact_vertical,
                                52, trimmedContacts))
                    } else {
                        card.addContent(HorizontalListContent(R.layout.guide_card_contact_vertical,
                                52, contacts))
                    }

                    // The export button is added under the list whatever the number of contacts
                    // shown.
                    val model = SimpleTextButtonViewModel(actionText = getString(R.string.card_contacts_export_button),
                            action = GuideCardsProviderGetViewModelClosure7x1)
                    card.addContent(BaseContent(
                            R.layout.guide_card_simple_text_button_content,
                            52,
                            model))
                }
            }

            R.id.notes_card -> {
                val notes = getNotes()

                if (!notes.isEmpty()) {
                    val action = GuideCardsProviderGetActionClosure7
                    card = GuideCard(cardId, getString(R.string.card_notes_header),
                            getString(R.string.card_notes_footer), action)

                    // Because getNotes orders by updated_at descending, take(3) shows the three
                    // most recently updated notes.
                    card.addContent(VerticalListContent(
                            R.layout.guide_card_schedule_base,
                            52,
                            notes.take(3)))

                    // The export button's action is built from the full notes list, not only the
                    // three displayed.
                    val model = SimpleTextButtonViewModel(actionText = getString(R.string.card_notes_export_button),
                            action = GuideCardsProviderGetInlinedApplyLambda1(notes))
                    card.addContent(BaseContent(
                            R.layout.guide_card_simple_text_button_content,
                            52,
                            model))
                }
            }

            R.id.build_schedule_card -> {
                // Shown only while the user has no non-declined item on my schedule. Once one
                // exists, this branch adds nothing and the card stays empty.
                if (!hasItemOnMySchedule()) {
                    val action = GuideCardsProviderGetActionClosure5
                    val model = SimpleTextButtonViewModel(action = action)

                    // The model is built with only the action. Body and button text are filled in
                    // afterwards, depending on whether the user is signed in.
                    if (AuthenticationHelper.isAuthenticated()) {
                        model.text = getString(R.string.card_build_schedule_logged_in_body)
                        model.actionText = getString(R.string.card_build_schedule_logged_in_button)
                    } else {
                        model.text = getString(R.string.card_build_schedule_not_logged_in_body)
                        model.actionText = getString(R.string.card_build_schedule_not_logged_in_button)
                    }

                    card = GuideCard(cardId, getString(R.string.card_build_schedule_header))
                    card.addContent(BaseContent(R.layout.guide_card_simple_text_button_content,
                            52, model))
                }
            }

            R.id.featured_speakers_card -> {
                val speakers = getFeaturedSpeakers()
                if (speakers.isNotEmpty()) {
                    card = GuideCard(cardId, getString(R.string.card_featured_speakers_header))

                    // The footer text and its action are attached only when
                    // isFeaturedSpeakersFooterVisible finds a matching launch item the user may
                    // view. Otherwise the card has a header and list only.
                    if (isFeaturedSpeakersFooterVisible()) {
                        card.footer = getString(R.string.card_featured_speakers_footer)
                        card.footerAction = GuideCardsProviderGetClosure5
                    }

                    // The featured speakers pass through ItemsRandomizer with a limit of 3 before
                    // being listed.
                    card.addContent(VerticalListContent(R.layout.guide_card_person_base, 52,
                            ItemsRandomizer.randomize(speakers, 3, false)))
                }
            }

            R.id.featured_sessions_card -> {
                // The query excludes sessions that have already ended, so the card disappears once
                // every featured session is over.
                val sessions = getFeaturedSessions()
                if (sessions.isNotEmpty()) {
                    card = GuideCard(cardId, getString(R.string.card_featured_sessions_header),
                            getString(R.string.card_featured_sessions_footer),
                            GuideCardsProviderGetClosure4)

                    card.addContent(VerticalListContent(R.layout.guide_card_schedule_base,
                            52, ItemsRandomizer.randomize(sessions, 3)))
                }
            }

            R.id.featured_sponsors_card -> {
                val sponsors = getFeaturedSponsors()
                if (sponsors.isNotEmpty()) {
                    card = GuideCard(cardId, getString(R.string.card_featured_sponsors_header),
                            getString(R.string.card_featured_sponsors_footer),
                            GuideCardsProviderGetClosure6)

                    // With two columns, an odd count leaves the last sponsor alone in its row, so
                    // it is stretched across both. E.g. 5 sponsors lay out as 2, 2 and one
                    // full-width item. This mutates the view model held in the list.
                    if (sponsors.size % 2 == 1) sponsors.last().gridColumnSpan = 2

                    card.addContent(GridContent(R.layout.guide_card_featured_sponsors_item,
                            52,
                            sponsors,
                            columnCount = 2))
                }
            }

            R.id.event_survey_card -> {
                // A null or empty survey hub setting produces no card. Past the check url is
                // non-null, and it is captured by the button's action.
                val url = SettingsHelper.settingValueForName("surveyHubUrl")
                if (!url.isNullOrEmpty()) {
                    card = GuideCard(cardId, getString(R.string.card_survey_hub_header))
                    val action = GuideCardsProviderGetActionClosure4(url)
                    card.addContent(BaseContent(R.layout.guide_card_simple_text_button_content,
                            52,
                            SimpleTextButtonViewModel(getString(R.string.card_survey_hub_text),
                                    getString(R.string.card_survey_hub_button), action)))
                }
            }
        }

        return card
    }

    /**
     * Resolves text through the application context, so this object can build cards without a view
     * or activity.
     */
    fun getString(resId: Int): String {
        return ApplicationDelegate.getContext().getString(resId)
    }

    /**
     * @return A List of view models for featured sessions.
     */
    fun getFeaturedSessions(): MutableList<ScheduleViewModel> {
        // The query keeps featured rows whose end_datetime text is later than now formatted in the
        // event zone. The fixed-width, zero-padded pattern makes text order match time order. Rows
        // are sorted by start time, then name ignoring case.
        val uri = EventContentProvider.buildListUri(Event.getSelectedEvent(), "activity-tracks").build()
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        simpleDateFormat.timeZone = Event.getSelectedEventTimeZone()

        val cursor = ApplicationDelegate.getContext().contentResolver.query(uri,
                null,
                "featured = ? and end_datetime > ?",
                arrayOf("1", simpleDateFormat.format(Date())),
                "start_datetime, name COLLATE NOCASE ASC")

        val scheduleList = ArrayList<ScheduleViewModel>()

        // The query may return null, which yields an empty list. use closes the cursor once all
        // rows are read.
        cursor?.use {
            while (it.moveToNext()) {
                scheduleList.add(ScheduleViewModel(it))
            }
        }

        return scheduleList
    }

    /**
     * @return List of the user's schedules that are happening now.
     */
    fun getHappeningNowSchedules(): List<ScheduleViewModel> {
        val timeZone = Event.getSelectedEventTimeZone()
        //get now time
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        simpleDateFormat.timeZone = timeZone

        //get all happening now
        val scheduleHelper = ScheduleCriteriaHelper.Builder().listName("my-schedule")
                .startTimeBefore(simpleDateFormat.format(Date()))
                .endTimeAfter(simpleDateFormat.format(Date()))
                .ignoreState(ScheduleItemInvitee.State.DECLINED)
                .onlyLoggedInUser(User.getInstance().ident)
                .build()

        val cursor = ApplicationDelegate.getContext().contentResolver.query(
                scheduleHelper.listUri,
                null,
                scheduleHelper.selection,
                scheduleHelper.selectionArgs,
                null)

        val scheduleList = ArrayList<ScheduleViewModel>()
        cursor?.use {
            while (it.moveToNext()) {
                scheduleList.add(ScheduleViewModel(it, makeBold = false,
                        displayMode = ScheduleViewModel.LocationDisplayMode.NONE))
            }
        }

        return scheduleList
    }

    /**
     * Returns an empty list when the schedule has no session, when no event is selected, or when
     * the feature matching the type is off: POLL for polling, SURVEY for standard. Any other
     * survey type also returns empty.
     */
    fun getSurveyActions(schedule: ScheduleViewModel,
                         surveyType: Survey.SurveyType): List<ScheduleActionViewModel> {

        val schedSelectedSession = schedule.session
        val surveyActionViewModels = ArrayList<ScheduleActionViewModel>()
        if (schedSelectedSession != null) {
            // Check if the user has access to the features
            if (!(surveyType == Survey.SurveyType.POLLING && Event.getSelectedEvent()?.featureEnabled(Event.Feature.POLL) == true ||
                    surveyType == Survey.SurveyType.STANDARD && Event.getSelectedEvent()?.featureEnabled(Event.Feature.SURVEY) == true)) {

                return surveyActionViewModels
            }

            // Load the session tags
            val tags = Tag.getRelatedTagsForEntity("activities", schedSelectedSession.oid,
                    "name COLLATE NOCASE ASC")

            // Tags are reduced to a set of names, so duplicate names count once. Surveys are then
            // matched by the session and those names.
            val tagNames = tags.map { it.name }.toSet()

            // Load only surveys and polls related to the session tags
            val surveys = Survey.getRelatedSurveys(schedSelectedSession, tagNames, surveyType)

            // For polls, every survey maps to a poll action. For standard surveys with more than
            // one match, the first gets the form with both flags true and the rest get the form
            // with false. A single survey uses the two-argument form. E.g. three surveys give one
            // (true, true) action followed by two (false) actions.
            for (survey in surveys) {
                // Set values for polls
                if (surveyType == Survey.SurveyType.POLLING) {
                    surveyActionViewModels.add(PollActionViewModel(survey, schedSelectedSession))
                    // Set values for surveys
                } else if (surveyType == Survey.SurveyType.STANDARD) {
                    if (surveys.size > 1 && surveyActionViewModels.size == 0) {
                        surveyActionViewModels.add(SurveyActionViewModel(survey, schedSelectedSession,
                                true, true))
                    } else if (surveys.size > 1 && surveyActionViewModels.size > 0) {
                        surveyActionViewModels.add(SurveyActionViewModel(survey, schedSelectedSession, false))
                    } else {
                        surveyActionViewModels.add(SurveyActionViewModel(survey, schedSelectedSession))
                    }
                }
            }
        }
        return surveyActionViewModels
    }

    /**
     * The timeZone that we use is the eventTimeZone.
     *
     * @return List with upNext schedules. Size will vary depending
     * on whether there are concurrent sessions or not.
     */
    fun getUpNextSchedules(): List<ScheduleViewModel> {
        //get now time
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        // Keeps rows starting after now, in the helper's own sort order. get compares the first
        // two start times, so it depends on this order.
        simpleDateFormat.timeZone = Event.getSelectedEventTimeZone()

        //get schedule items starting after now
        val scheduleHelper = ScheduleCriteriaHelper.Builder().listName("my-schedule")
                .startTimeAfter(simpleDateFormat.format(Date()))
                .ignoreState(ScheduleItemInvitee.State.DECLINED)
                .onlyLoggedInUser(User.getInstance().ident)
                .build()

        val cursor = ApplicationDelegate.getContext().contentResolver.query(
                scheduleHelper.listUri,
                null,
                scheduleHelper.selection,
                scheduleHelper.selectionArgs,
                scheduleHelper.sortOrder)

        val scheduleList = ArrayList<ScheduleViewModel>()
        cursor?.use {
            while (it.moveToNext()) {
                scheduleList.add(ScheduleViewModel(it, displayMode =
                ScheduleViewModel.LocationDisplayMode.SHOW_IF_NO_MAP))
            }
        }
        return scheduleList
    }

    /**
     * Get up to 2 schedules that ended in the last 12 hours.
     */
    fun getRecentSessionSchedules(): List<ScheduleViewModel> {
        val scheduleViewModels = ArrayList<ScheduleViewModel>()
        val selectedEvent = Event.getSelectedEvent()

        // Without a selected event, or with the survey feature off, the list stays empty, so no
        // recent session card is built.
        if (selectedEvent != null && selectedEvent.featureEnabled(Event.Feature.SURVEY)) {
            //get now time
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            simpleDateFormat.timeZone = Event.getSelectedEventTimeZone()

            // The window runs from 12 hours before now up to now, both rendered in the event zone.
            // E.g. at 15:00 event time, end times between 03:00 and 15:00 qualify.
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.HOUR_OF_DAY, -12)

            //get schedule items that ended in the last 12 hours
            val scheduleHelper = ScheduleCriteriaHelper.Builder().listName("my-schedule")
                    .endTimeAfter(simpleDateFormat.format(calendar.time))
                    .endTimeBefore(simpleDateFormat.format(Date()))
                    .ignoreState(ScheduleItemInvitee.State.DECLINED)
                    .onlyLoggedInUser(User.getInstance().ident)
                    .build()

            val cursor = ApplicationDelegate.getContext().contentResolver.query(
                    scheduleHelper.listUri,
                    null,
                    scheduleHelper.selection,
                    scheduleHelper.selectionArgs,
                    "end_datetime DESC")

            cursor?.use {
                // Rows are read newest end time first, and only schedules with at least one
                // standard survey action are kept. Reading stops once two are collected. Each row
                // read costs a getSurveyActions lookup with its tag and survey queries.
                while (it.moveToNext() && scheduleViewModels.size < 2) {
                    val svm = ScheduleViewModel(it,
                            displayMode = ScheduleViewModel.LocationDisplayMode.NONE)
                    if (getSurveyActions(svm, Survey.SurveyType.STANDARD).size > 0) {
                        scheduleViewModels.add(svm)
                    }
                }
            }
        }

        return scheduleViewModels
    }

    /**
     * @return List of view models for the featured speakers the user is allowed to view.
     */
    fun getFeaturedSpeakers(): MutableList<SpeakerViewModel> {
        val speakers = ArrayList<SpeakerViewModel>()

        //get the featured people
        val people =
                Person.findByCriteria(Person::class.java, "featured=?", *arrayOf("1")).filter {
                    // Each featured person is checked against group restrictions, so people hidden
                    // from the user never become speaker models.
                    GroupRestriction.isUserAllowedToViewEntity(
                            "people",
                            it.oid)
                }

        for (person in people) {
            speakers.add(SpeakerViewModel(person))
        }

        return speakers
    }

    fun isFeaturedSpeakersFooterVisible(): Boolean {
        // Matches launch items whose url contains all three fragments in any order, since each
        // LIKE has wildcards on both sides. Returns true as soon as one match is viewable by the
        // user.
        return LaunchItem.findByCriteria(LaunchItem::class.java, "url LIKE ? AND url LIKE ? AND url LIKE ?",
                "%nx://customList%", "%listName=Speakers%",
                "%title=Speakers%")
                .any { GroupRestriction.isUserAllowedToViewEntity("launch_items", it.oid) }
    }

    /**
     * Sorting by organization name ignoring case fixes the grid order. It also decides which
     * sponsor ends up last and may be stretched across both columns.
     */
    fun getFeaturedSponsors(): List<SponsorViewModel> {
        // filter to only get the featured sponsors with an asset (IFNULL(asset_url, '') is a hack to filter by null or empty string)
        val cursor = ApplicationDelegate.getContext().contentResolver.query(SponsorsContentProvider.getUri(), null,
                "featured = ? AND IFNULL(asset_url, '') != ''", arrayOf("1"),
                "organization_name COLLATE NOCASE ASC")

        val sponsors = ArrayList<SponsorViewModel>()
        cursor?.use {
            while (it.moveToNext()) {
                sponsors.add(SponsorViewModel(it))
            }
        }
        return sponsors
    }

    //Check if there are items on the user itinerary
    fun hasItemOnMySchedule(): Boolean {
        val scheduleItemHelper = ScheduleCriteriaHelper.Builder().listName("my-schedule")
                .ignoreState(ScheduleItemInvitee.State.DECLINED)
                .onlyLoggedInUser(User.getInstance().ident)
                .build()

        val cursor = ApplicationDelegate.getContext().contentResolver
                .query(scheduleItemHelper.listUri, null,
                        scheduleItemHelper.selection, scheduleItemHelper.selectionArgs, null)

        // A null cursor counts as no items. Otherwise any non-declined row means the user has
        // something scheduled.
        return cursor?.use { it.count > 0 } ?: false
    }

    fun getContacts(): List<PersonViewModel> {
        //fetch contacts models for the adapter
        val contacts = ArrayList<PersonViewModel>()

        // The status is inlined as a quoted literal rather than a bound argument. Results come
        // back with the most recently updated first.
        val predicate = String.format("%s == '%s'", "status", Contact.Status.accepted)
        val orderBy = String.format("%s DESC", "updated_at")
        // Each accepted contact becomes a ContactViewModel, which the return type requires to be a
        // PersonViewModel.
        for (contact in Contact.findByCriteria(Contact::class.java, predicate, orderBy)) {
            contacts.add(ContactViewModel(contact))
        }
        return contacts
    }

    fun getNotes(): List<NoteViewModel> {
        //fetch notes models for the adapter
        val notes = ArrayList<NoteViewModel>()

        // The IS NULL branch is needed because in SQL a NULL status makes status != ? unknown.
        // Without it, notes with no status would be dropped.
        val predicate = "share_type = ?  AND ( status != ? OR status IS NULL )"

        val orderBy = String.format("%s DESC", "updated_at")
        // The bound arguments are the enum names of the NOTE share type and the deleted status.
        for (compassItem in CompassItem.findByCriteria(
                CompassItem::class.java,
                predicate,
                arrayOf(CompassItem.ShareType.NOTE.name, CompassItem.Status.deleted.name),
                orderBy)) {
            //get the name from the cache
            val compassItemName = SocialSharingHandler.getSharedItemName(
                    compassItem.entityTableName,
                    compassItem.entityRecordOid)

            // The compass item and its resolved name are wrapped as a MyNote, and each note model
            // keeps the updated_at descending order.
            notes.add(NoteViewModel(MyNote(compassItem, compassItemName)))
        }
        return notes
    }
}
