package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public class LiveQADataBinder extends RecyclerViewDataBinder<LiveQADataBinder.ViewHolder> {

    private String sessionOid;
    private SessionLiveQAState liveQaState;
    private View.OnClickListener clickListener;

    /**
     * Cached by updateItemCount and read by both getItemCount and the divider check in
     * bindViewHolder.
     */
    private int itemCount;


    public LiveQADataBinder(RecyclerViewDataBindAdapter adapter, String sessionOid, SessionLiveQAState liveQAState) {
        super(adapter);
        this.sessionOid = sessionOid;
        this.liveQaState = liveQAState;

        // Called in the constructor so the count is correct before the adapter first asks for it.
        updateItemCount();
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_liveqa, parent, false));
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        if(liveQaState == null){
            return;
        }

        // The position is stored as the tag because the one shared listener switches on it to
        // decide which screen to open.
        holder.itemView.setTag(position);
        // Re-enabled on each bind because a recycled view may still be disabled from an earlier
        // locked state.
        holder.itemView.setEnabled(true);
        final Context context =  holder.itemView.getContext();

        switch (position){
            case 0:
                if(liveQaState.isActive()) {
                    holder.text.setText(context.getString(R.string.session_detail_live_q_a_submit_question));
                    holder.lockIcon.setVisibility(View.GONE);
                }
                else{
                    holder.text.setText(context.getString(R.string.session_detail_live_q_a_submission_guideline));
                    holder.lockIcon.setVisibility(View.VISIBLE);
                    // While Q&A is not active, the submit row shows the guideline text with a lock
                    // and is disabled.
                    holder.itemView.setEnabled(false);
                }
                break;
            case 1:
                holder.text.setText(context.getString(R.string.session_detail_live_q_a_moderator_access));
                holder.lockIcon.setVisibility(View.GONE);
                break;
        }

        // The last row hides its divider. A moderator gets 2 rows, so only position 1 hides it,
        // while a non-moderator's single row at position 0 hides it.
        holder.divider.setVisibility(itemCount - 1 == position ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(getOnClickListener());
    }

    private View.OnClickListener getOnClickListener(){
        if(clickListener == null){
            clickListener = view -> {
                // The listener assumes it is attached inside an Activity, and the submit branch
                // further assumes that Activity is a DetailActivity.
                final Activity context = (Activity)view.getContext();
                final CompassUriBuilder builder = new CompassUriBuilder();
                final IntentBuilder intentBuilder = new IntentBuilder();

                switch ((int)view.getTag()) {
                    case 0:
                        // The question screen is started from the detail fragment, not the
                        // activity, so its result comes back to that fragment's onActivityResult
                        // with request code 555. If no fragment has the tag detail_fragment_tag,
                        // the tap does nothing.
                        final Fragment fragment = ((DetailActivity) context).getSupportFragmentManager().findFragmentByTag("detail_fragment_tag");
                        if (fragment != null) {
                            builder.encodedPath("nx://questionSubmission");
                            builder.appendQueryParameter("session_oid", sessionOid)
                                    .appendQueryParameter("isModerator", Boolean.toString(liveQaState.isModerator()))
                                    .appendQueryParameter("post_question_url", liveQaState.getPostQuestionUrl());

                            fragment.startActivityForResult(intentBuilder.buildBaseActivityIntentFromNxUrl(context, builder.toString()), 555);
                        }
                        break;
                    case 1:
                        builder.encodedPath("nx://questionsModeration");
                        builder.appendQueryParameter("session_oid", sessionOid);

                        // Moderation is started from the activity with no result expected.
                        context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, builder.toString()));
                        break;
                }
            };
        }


        return clickListener;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Replacing the state changes the row count, so the count is recomputed before the adapter is
     * notified.
     */
    public void updateLiveQaState(SessionLiveQAState liveQaState){
        this.liveQaState = liveQaState;

        updateItemCount();
        notifyBinderDataSetChanged();
    }

    private void updateItemCount(){
        // Disabled or missing state gives 0 rows. When Q&A is enabled, a moderator gets 2 rows and
        // anyone else gets 1.
        if(liveQaState != null && liveQaState.isEnabled()) {
            itemCount = liveQaState.isModerator() ? 2 : 1;
        }
        else{
            itemCount = 0;
        }
    }

    /**
     * Holds the row text, the lock icon and the divider, looked up once when the row view is
     * inflated.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView lockIcon;
        View divider;

        public ViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.view_session_detail_liveqa_row_text);
            lockIcon = (ImageView)itemView.findViewById(R.id.liveqa_lock_icon);
            divider = itemView.findViewById(R.id.view_session_detail_liveqa_divider);
        }
    }
}
