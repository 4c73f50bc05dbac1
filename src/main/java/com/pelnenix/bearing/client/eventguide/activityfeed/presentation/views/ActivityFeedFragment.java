/*
 * Shows the event feed in a recycler list backed by an ActivityFeedModel, which this fragment
 * creates in onCreateView and follows as its delegate. Pull-to-refresh and a shared-post broadcast
 * reload the first page, and scrolling to the end asks for the next one. When a load ends, the
 * refresh spinner stops and the scroll listener resets. While started, the fragment also opens the
 * options dialog for posts and refreshes a single post whose state changed.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionRequest;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionsRequestHandler;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.interfaces.ActivityFeedPostHandler;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.ActivityFeedModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.global.controller.list.EndlessOnScrollListener;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostActivity;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.EmptyListViewHolder;

/**
 * The event feed (first tab of the activity feed): its posts, pulled to refresh, paged as the list scrolls. Its
 * button posts (the post screen; the login first); a shared post, a report or a comment refreshes it.
 */
public class ActivityFeedFragment extends RecyclerFragment implements ActivityFeedPostHandler, IModelDelegate {

    private ActivityFeedModel model;
    private ActivityFeedAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EndlessOnScrollListener loadMoreListener;

    /**
     * Handles the three actions of the filter set up in onStart. The last branch is the options
     * action, and the dialog shows only while the fragment is attached to an activity.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.pelnenix.socialPostShared".equals(intent.getAction())) {
                // A newly shared post makes the model load the first page again from the server.
                model.loadWithMore(true);
            } else if ("com.pelnenix.activityfeed.feedItemFlagChanged".equals(intent.getAction())) {
                // Only the changed post's row is refreshed, using the item carried in
                // "changedFeedItemFlag".
                adapter.updateItem((FeedItem) intent.getParcelableExtra("changedFeedItemFlag"));
            } else if (getActivity() != null) {
                ActivityFeedPostOptionsRequestHandler.showOptions(getActivity(),
                        (ActivityFeedPostOptionRequest) intent.getParcelableExtra("request"));
            }
        }
    };

    @Override
    protected int getContentId() {
        return R.layout.activity_feed_layout;
    }

    @Override
    protected Uri getListUri() {
        // Content uri of the selected event's feed_items, where the model stores the posts.
        return EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "feed_items").build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The model and adapter are created here, before onViewCreated, so the listeners set up
        // there find a model.
        model = new ActivityFeedModel();
        model.addDelegate(this);
        adapter = new ActivityFeedAdapter(model, getActivity());
        getRecyclerView().setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EmptyListViewHolder emptyView = new EmptyListViewHolder(view);
        emptyView.setTitleText(getString(R.string.activity_feed_empty_set_title));
        emptyView.setDescriptionText(getString(R.string.activity_feed_empty_set_body));

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.list_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(() -> model.loadWithMore(true));
        // Asks for the next page only when the last reply gave a next url; the model also ignores
        // calls while a load runs.
        loadMoreListener = new EndlessOnScrollListener((LinearLayoutManager) getRecyclerView().getLayoutManager()) {
            @Override
            public void onLoadMore() {
                if (model.hasMore()) {
                    model.loadWithMore(false);
                }
            }
        };
        getRecyclerView().addOnScrollListener(loadMoreListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.pelnenix.socialPostShared");
        filter.addAction("com.pelnenix.activityfeed.feedItemFlagChanged");
        filter.addAction(ActivityFeedPostOptionsRequestHandler.ACTION_SHOW_OPTIONS);
        // The receiver is registered only between onStart and onStop, so broadcasts sent while the
        // fragment is stopped are not handled.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void post() {
        // Posting needs a signed-in user; otherwise the login page opens instead of the post
        // screen.
        if (AuthenticationHelper.isAuthenticated()) {
            startActivity(new Intent(getActivity(), SocialPostActivity.class));
        } else {
            AuthenticationHelper.redirectActivityToLoginPage(getActivity(), false, false);
        }
    }

    @Override
    public void modelDidStartLoad(IModel model) {
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        // These views are set in onViewCreated; the null checks cover a callback that arrives
        // before then.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (loadMoreListener != null) {
            // Runs after every finished or cancelled load, so the scroll listener's end state is
            // reset along with the spinner.
            loadMoreListener.resetAtEnd();
        }
    }

    @Override
    public void modelDidCancelLoad(IModel model) {
        // A cancelled load is handled like a finished one, so the spinner does not stay on.
        modelDidFinishLoad(model);
    }
}
