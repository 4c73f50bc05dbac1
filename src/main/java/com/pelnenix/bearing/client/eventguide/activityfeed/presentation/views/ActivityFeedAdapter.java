/*
 * Feeds the rows of an ActivityFeedModel into a RecyclerView, inflating one post layout per row
 * and binding each FeedItem through a CommentValuesModel. When a model is set, the adapter
 * registers itself as the model's delegate and asks it to load at once; it redraws every row when
 * a load finishes or is cancelled. updateItem lets other code push in a changed FeedItem, which is
 * matched by object oid and then either patched in place or removed. The Context is held through a
 * weak reference and is cast to AppCompatActivity for every view holder.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.ActivityFeedModel;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.model.FeedItem;

import java.lang.ref.WeakReference;

/**
 * Adapter for displaying event feed posts
 */
public class ActivityFeedAdapter extends RecyclerView.Adapter<ActivityFeedViewHolder> implements IModelDelegate {

    private static final String TAG = "ActivityFeedAdapter";

    private WeakReference<Context> contextRef;

    private ActivityFeedModel model;

    public ActivityFeedAdapter(ActivityFeedModel listData, Context context) {
        setModel(listData);
        setContext(context);
    }

    /**
     * Sets model for current instance.
     */
    public void setModel(ActivityFeedModel listData) {
        // Detach from the previous model first so it stops calling back into this adapter.
        if (model != null)  {
            model.removeDelegate(this);
        }

        model = listData;

        if (model != null)  {
            model.addDelegate(this);

            // Starts loading as soon as the model is attached; the results arrive through
            // modelDidFinishLoad.
            model.loadWithMore(false);
        }

        notifyDataSetChanged();
    }

    public void setContext(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public Context getContext() {
        return this.contextRef != null ? this.contextRef.get() : null;
    }

    @Override
    public ActivityFeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.social_post_list_item, parent, false);
        // The stored context must be an AppCompatActivity; if the weak reference has been cleared,
        // null is passed.
        return new ActivityFeedViewHolder((AppCompatActivity) getContext(), view);
    }

    @Override
    public void onBindViewHolder(ActivityFeedViewHolder holder, int position) {
        FeedItem feedItem = (FeedItem) model.getItem(position);

        // Items flagged as removed are returned without binding.
        if (feedItem.getRemoved()) {
            return;
        }

        holder.itemView.setTag(position);
        holder.setValuesModel(new CommentValuesModel(feedItem));
        holder.bindWidgets();
        holder.setCommentsNavigatable(feedItem);
    }

    @Override
    public int getItemCount() {
        // Requires a non-null model.
        return model.getCount();
    }

    /**
     * Checks if current feed item exists in the adapter's list.  If it does, then its data is updated.
     */
    public synchronized void updateItem(FeedItem newFeedItem) {
        // Scans every row and compares object oids; a match copies the comment, like and flag data
        // onto the stored item. Example: rows [A, B, C], where B's oid equals the new item's oid
        // and the new item is removed, so B is removed at index 1, notifyItemRemoved(1) is sent,
        // and the scan stops. When the item is not removed the scan goes on, so every row that
        // shares the oid is updated.
        for (int i=0; i < model.getCount(); i++) {
            FeedItem feedItem = (FeedItem) model.getItem(i);

            FeedItem.FeedItemObject oldFeedItemObject = feedItem.getObject();

            if (feedItem.getObject() != null) {
                FeedItem.FeedItemObject newFeedItemObject = newFeedItem.getObject();

                if (newFeedItemObject != null && oldFeedItemObject != null &&
                        newFeedItemObject.getOid().equals(oldFeedItemObject.getOid())) {

                    feedItem.setCommentsCount(newFeedItemObject.getCommentsTotalCount());
                    feedItem.setLikes(newFeedItemObject.getLikesJson());
                    feedItem.setLikesCount(newFeedItemObject.getLikesTotalCount());
                    feedItem.setLikesIncludesYou(newFeedItemObject.getLikesIncludesYou());
                    // Keep the flag property in sync with the response object
                    feedItem.setFlag(newFeedItemObject.getFlagJson());
                    feedItem.setFlagIncludesYou(newFeedItemObject.getFlagIncludesYou());

                    if (newFeedItem.getRemoved()) {
                        model.removeItem(i);
                        notifyItemRemoved(i);
                        return;
                    } else {
                        notifyItemChanged(i);
                    }
                }
            }
        }
    }

    @Override
    public void modelDidStartLoad(IModel model) {

    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        // Full refresh, because a finished or cancelled load may have changed both the number and
        // the order of rows.
        notifyDataSetChanged();
    }

    @Override
    public void modelDidCancelLoad(IModel model) {
        notifyDataSetChanged();
    }
}
