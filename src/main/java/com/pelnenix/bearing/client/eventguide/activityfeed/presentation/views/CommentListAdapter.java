/*
 * Backs a list of ShareComment rows, which can be headed by a synthetic "view previous" row. Each
 * item's type string decides its row: "view_previous" gets its own layout, while "share_comments"
 * and any other type are shown as a comment through a ShareCommentViewHolder stored as the view's
 * tag. prependComments puts comments ahead of the current ones and addComments appends them, while
 * showViewPrevious places the shared marker item at the top.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.socialsharing.views.ShareCommentViewHolder;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for displaying comments on individual event feed posts
 */
public class CommentListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<ShareComment> comments;

    /**
     * Held weakly; once the activity is collected, activity.get() returns null and that null is
     * passed to new view holders.
     */
    private WeakReference<FragmentActivity> activity;

    /**
     * One marker instance shared by every adapter, built lazily from a fixed JSON object that has
     * only a type field.
     */
    private static ShareComment viewPreviousItem;

    public static enum ItemType
    {
        COMMENT, VIEW_PREVIOUS, UNKNOWN
    }

    public CommentListAdapter(FragmentActivity activity) {
        this.comments = new ArrayList<ShareComment>();
        this.inflater = LayoutInflater.from(activity);
        this.activity = new WeakReference<FragmentActivity>(activity);
    }

    public static ShareComment getViewPreviousItem() {
        if (viewPreviousItem == null) {
            try {
                // On a JSONException the field stays null, and the next call tries again.
                JSONObject viewPreviousJson = JSONObjectInstrumentation.init("{\"type\":\"view_previous\"}");
                viewPreviousItem = new ShareComment(viewPreviousJson);
            } catch (JSONException e) {
                //ignore
            }
        }
        return viewPreviousItem;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;
        ItemType type = getItemType(position);
        switch (type) {
            case VIEW_PREVIOUS:
                // Marker rows are inflated fresh every time and get no tag.
                view = inflater.inflate(R.layout.social_post_view_previous, parent, false);
                break;
            case COMMENT:
            // UNKNOWN types fall through and are shown as comments.
            default:
                ShareCommentViewHolder viewHolder;
                if (convertView == null) {
                    view = inflater.inflate(R.layout.list_comment_item, parent, false);
                    viewHolder = new ShareCommentViewHolder(activity.get(), view, (ShareComment)getItem(position));
                } else {
                    view = convertView;
                    viewHolder = (ShareCommentViewHolder)view.getTag();
                    // Recycled "view previous" rows carry no holder
                    if (viewHolder == null) {
                        view = inflater.inflate(R.layout.list_comment_item, parent, false);
                        viewHolder = new ShareCommentViewHolder(activity.get(), view, (ShareComment)getItem(position));
                    }
                    // Rebinds the reused holder to this position's comment before bindWidgets
                    // runs.
                    viewHolder.setShareComment((ShareComment)getItem(position));
                }
                view.setTag(viewHolder);
                viewHolder.bindWidgets();
                break;
        }

        return view;
    }

    public long getItemId(int position) {
        // Ids come from the item's hashCode, so they follow the object rather than the position.
        return getItem(position).hashCode();
    }

    public Object getItem(int index) {
        return comments.get(index);
    }

    public int getCount() {
        return comments.size();
    }

    public void showViewPrevious() {
        // Clearing first removes any existing marker; the shared marker is then inserted at index
        // 0.
        clearViewPrevious();
        ShareComment viewPrevious = CommentListAdapter.getViewPreviousItem();
        comments.add(0, viewPrevious);
        notifyDataSetChanged();
    }

    public synchronized void clearViewPrevious() {
        // Remove any "view previous" elements
        for(int i=0; i< comments.size();i++){
            // Matches by type string, so any item whose type is view_previous is removed, not only
            // the shared instance.
            if("view_previous".equals( comments.get(i).getType() ) ){
                comments.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    public ItemType getItemType(int position) {
        ShareComment item = (ShareComment) getItem(position);
        // Example: type "share_comments" gives COMMENT, "view_previous" gives VIEW_PREVIOUS, and
        // null or anything else gives UNKNOWN.
        if("share_comments".equals(item.getType())) {
            return ItemType.COMMENT;
        } else if("view_previous".equals(item.getType())) {
            return ItemType.VIEW_PREVIOUS;
        } else {
            return ItemType.UNKNOWN;
        }
    }

    /**
     * The argument list itself is extended and becomes the backing list, so the caller's list is
     * changed and then shared with the adapter. Example: current [c3, c4] with argument [c1, c2]
     * gives [c1, c2, c3, c4]; a marker that was at the top now comes after c2.
     */
    public synchronized void prependComments(ArrayList<ShareComment> comments) {
        // Prepend the new comments to the actual list
        comments.addAll(this.comments);
        this.comments = comments;
        notifyDataSetChanged();
    }

    /**
     * Appends after the marker and the existing comments; the elements are copied into the backing
     * list.
     */
    public synchronized void addComments(List<ShareComment> comments) {
        // Add comments to end of list
        this.comments.addAll(comments);
        notifyDataSetChanged();
    }
}
