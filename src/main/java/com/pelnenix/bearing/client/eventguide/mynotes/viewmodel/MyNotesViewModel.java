/*
 * Sits between the notes screen and its adapter. It forwards loaded notes to the adapter and fills
 * the empty-list view. It builds the e-mail export from the notes the adapter currently holds and
 * logs analytics. The empty view reflects the login state at the moment updateEmptyView runs, so
 * it must run again after a login change. It does nothing until setEmptyListViewHolder has been
 * given a view.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.mynotes.IMyNotesAction;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.eventguide.mynotes.view.adapter.MyNotesRecyclerAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.List;

/**
 * The notes list's data and logic: the notes in the adapter, the empty state (log in, or no notes yet), sending
 * the notes by e-mail, and the metrics of the screen.
 */
public class MyNotesViewModel {

    private final MyNotesRecyclerAdapter adapter;
    private final IMyNotesAction actionListener;
    private EmptyListViewHolder emptyListViewHolder;

    public MyNotesViewModel(MyNotesRecyclerAdapter adapter, IMyNotesAction actionListener) {
        this.adapter = adapter;
        this.actionListener = actionListener;
    }

    public MyNotesRecyclerAdapter getAdapter() {
        return adapter;
    }

    public void swapData(List<MyNote> notes) {
        adapter.swapData(notes);
    }

    public void setEmptyListViewHolder(View view) {
        emptyListViewHolder = new EmptyListViewHolder(view);
    }

    public void updateEmptyView() {
        if (emptyListViewHolder == null) {
            return;
        }
        Context context = emptyListViewHolder.itemView.getContext();
        emptyListViewHolder.setIconDrawableRes(R.drawable.ic_my_notes);
        // Each branch sets only some parts of the empty view. Logged in, it shows the no-notes
        // title and text and hides the button. Logged out, it hides the title and wires the button
        // to IMyNotesAction.login.
        if (AuthenticationHelper.isAuthenticated()) {
            emptyListViewHolder.setTitleText(context.getString(R.string.my_notes_empty_set_title));
            emptyListViewHolder.setDescriptionText(context.getString(R.string.my_notes_empty_set_body));
            emptyListViewHolder.actionButton.setVisibility(View.GONE);
        } else {
            emptyListViewHolder.title.setVisibility(View.GONE);
            emptyListViewHolder.setDescriptionText(context.getString(R.string.my_notes_log_in_prompt));
            emptyListViewHolder.setActionButtonText(context.getString(R.string.universal_login_action));
            emptyListViewHolder.setActionButtonOnClickListener(v -> actionListener.login());
        }
    }

    /** Opens the e-mail apps with the notes (what each is about, in bold, and its text) as the mail's body. */
    public void shareNotesByEmail(Activity activity) {
        // Entries are joined by a blank line (two <br>), with none before the first. For example,
        // two notes give <b>A</b><br>text A<br><br><b>B</b><br>text B. The name and text are
        // HTML-escaped so characters such as < do not become markup, and a null becomes empty.
        StringBuilder body = new StringBuilder();
        for (MyNote note : adapter.getNotes()) {
            if (body.length() > 0) {
                body.append("<br><br>");
            }
            body.append("<b>").append(Html.escapeHtml(note.getName() != null ? note.getName() : "")).append("</b><br>")
                    .append(Html.escapeHtml(note.getCompassItem().getMessage() != null ? note.getCompassItem().getMessage() : ""));
        }
        Event event = Event.getSelectedEvent();
        // With no selected event, the event name in the subject is empty.
        String subject = activity.getString(R.string.card_notes_export_subject, event != null ? event.getName() : "");
        activity.startActivity(new IntentBuilder().getEmailShareIntent(
                activity.getString(R.string.card_notes_export_button), subject, body.toString()));
    }

    /**
     * title is sent as the view title, and arguments are passed to the page-view event unchanged
     * as a list-type view.
     */
    public void logMyNotesMetrics(String title, Bundle arguments) {
        TrackedParameterMap parameters = new TrackedParameterMap();
        parameters.put(TrackedParameterType.VIEW_TITLE, title);
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, arguments, parameters);
    }

    public void logNotesExportMetrics() {
        TrackedParameterMap parameters = new TrackedParameterMap();
        parameters.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE);
        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, parameters);
    }
}
