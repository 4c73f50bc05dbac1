/*
 * Shows the opened event's social wall items in an auto-fitting grid, read through a CursorLoader
 * from the event content provider with the newest "published" items first.
 * FetchSocialWallDataIntentService does the fetching. On first creation the fragment asks it for a
 * refresh, and pull-to-refresh asks again. The load-more scroll listener asks it for further pages
 * while the adapter reports more. When the local broadcast "com.pelnenix.socialwall.refreshed"
 * arrives, doneRefreshing rebuilds the load-more listener and restarts the loader, and
 * onLoadFinished reads the next-page URL setting to decide whether more pages exist. Scroll
 * listeners live from onStart to onStop, and the receiver lives from onViewCreated to
 * onDestroyView.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.global.controller.list.EndlessOnScrollListener;
import com.pelnenix.bearing.client.global.layoutmanager.AutoFitGridLayoutManager;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.socialsharing.services.FetchSocialWallDataIntentService;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.EmptyListViewHolder;

public class SocialWallFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private SwipeRefreshLayout swipeRefreshLayout;
    private BroadcastReceiver receiver;
    private TextView backToTopButton;
    private RecyclerView.OnScrollListener scrollToTopListener;
    private RecyclerView.OnScrollListener loadMoreListener;
    /**
     * Created in onCreateView; the span size lookup and onLoadFinished check it for null because
     * they can run before it exists.
     */
    SocialWallAdapter adapter;

    @Override
    protected int getContentId() {
        return R.layout.socialwall_layout;
    }

    @Override
    protected Uri getListUri() {
        // Rows are scoped to the oid of a newly constructed OpenedEvent, under the
        // "socialwall_items" path.
        return EventContentProvider.buildEntityUri(new OpenedEvent().getOid(), "socialwall_items").build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Starts with no cursor and hasMore set to true, so load-more requests are allowed until
        // the first onLoadFinished reads the real next-page setting.
        adapter = new SocialWallAdapter(null);
        adapter.setHasMore(true);
        // Applies the same margin to all four sides of every tile, so neighbouring tiles end up
        // two margins apart.
        getRecyclerView().addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int margin = parent.getResources().getDimensionPixelSize(R.dimen.social_wall_tile_margin);
                outRect.set(margin, margin, margin, margin);
            }
        });
        getRecyclerView().setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EmptyListViewHolder emptyView = new EmptyListViewHolder(view);
        emptyView.setIconDrawableRes(R.drawable.sw_empty_state);
        emptyView.setTitleText(getResources().getString(R.string.activity_feed_social_wall_empty_set_title));
        emptyView.setDescriptionText(getResources().getString(R.string.activity_feed_social_wall_empty_set_body));


        initBackToTopButton(view);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.list_swipe_refresh);
        // The spinner is turned on here and stays on until onLoadFinished turns it off.
        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                refreshSocialWall();
            }
        };
        swipeRefreshLayout.setOnRefreshListener(refreshListener);

        // Don't refresh if we already have data
        if (savedInstanceState != null) {
            getLoaderManager().initLoader(R.id.cc_socialwall_gallery_loader, null, this);
        } else {
            // No loader is started on this path; rows first load when the service's broadcast
            // reaches doneRefreshing, which calls restartLoader.
            refreshSocialWall();
        }

        // Registered on every path, so both the restored and the fresh case get the completion
        // broadcast.
        registerBroadcastReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();

        // listen for scroll events for showing/hiding the 'scroll to top' button
        scrollToTopListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The button shows only once scrolling has stopped past the first item. For
                // example, idle with position 5 first visible shows it, and any dragging or
                // settling hides it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (linearLayoutManager.findFirstVisibleItemPosition() > 0) {
                        showBackToTopButton(true);
                    } else {
                        showBackToTopButton(false);
                    }
                } else {
                    showBackToTopButton(false);
                }
            }
        };
        getRecyclerView().addOnScrollListener(scrollToTopListener);

        // hook up the on scroll listener for the 'load more' feature
        loadMoreListener = getNewEndlessOnScrollListener();
        getRecyclerView().addOnScrollListener(loadMoreListener);
    }

    private RecyclerView.OnScrollListener getNewEndlessOnScrollListener() {
        // The cast relies on setupLayoutManager having returned a LinearLayoutManager subtype.
        return new EndlessOnScrollListener((LinearLayoutManager) getRecyclerView().getLayoutManager()) {
            @Override
            public void onLoadMore() {
                // hasMore mirrors the next-page setting seen at the last load. The activity check
                // skips the request while the fragment is detached.
                if (adapter.hasMore() && getActivity() != null) {
                    FetchSocialWallDataIntentService.loadMoreSocialWall(getActivity());
                }
            }
        };
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing both listeners here pairs with adding them in onStart, so repeated start/stop
        // cycles don't stack duplicate listeners.
        if (scrollToTopListener != null) {
            getRecyclerView().removeOnScrollListener(scrollToTopListener);
        }
        if (loadMoreListener != null) {
            getRecyclerView().removeOnScrollListener(loadMoreListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registration in onViewCreated, so each new view registers exactly one
        // receiver.
        unregisterBroadcastReceiver();
    }

    @Override
    protected RecyclerView.LayoutManager setupLayoutManager(Context context) {
        // The column count is fitted from the tile size dimension.
        final AutoFitGridLayoutManager layoutManager = new AutoFitGridLayoutManager(context,
                getResources().getDimensionPixelSize(R.dimen.social_wall_tile_size));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The load-more spinner row takes the whole row width while tiles take one span
                // each. With a span count of 3, the spinner gets 3 and each tile gets 1.
                if (adapter != null && adapter.getItemViewType(position) == R.layout.sw_load_more_spinner) {
                    return layoutManager.getSpanCount();
                }
                return 1;
            }
        });
        return layoutManager;
    }

    private void initBackToTopButton(View view) {
        backToTopButton = (TextView) view.findViewById(R.id.back_to_top_button);
        if (backToTopButton != null) {
            backToTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Jumps straight to the first item and hides the button at once, without
                    // waiting for the idle scroll state.
                    getRecyclerView().getLayoutManager().scrollToPosition(0);
                    showBackToTopButton(false);
                }
            });
        }
    }

    private void showBackToTopButton(boolean shouldShow) {
        int visibility = shouldShow ? View.VISIBLE : View.GONE;
        // Skips setVisibility when the button already has the wanted state, since this runs on
        // every scroll-state change.
        if (backToTopButton != null && backToTopButton.getVisibility() != visibility) {
            backToTopButton.setVisibility(visibility);
        }
    }

    private void refreshSocialWall() {
        FetchSocialWallDataIntentService.refreshSocialWall(getActivity());
    }

    private void doneRefreshing() {
        // remove and recreate 'load more' listener due to new data
        if (loadMoreListener != null) {
            getRecyclerView().removeOnScrollListener(loadMoreListener);
        }
        loadMoreListener = getNewEndlessOnScrollListener();
        getRecyclerView().addOnScrollListener(loadMoreListener);

        // getLoaderManager needs an attached fragment. restartLoader drops the old query so the
        // freshly stored rows are read.
        if (isAdded()) {
            getLoaderManager().restartLoader(R.id.cc_socialwall_gallery_loader, null, this);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Newest items come first.
        String sortOrder = String.format("%s DESC", "published");
        return new CursorLoader(getContext(), getListUri(), null, null, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // A null or empty next-page URL sets hasMore to false, which stops onLoadMore from
        // requesting further pages.
        String nextSocialWallItem = EventSetting.settingValueForName("socialWallItemsNextPageUrl");

        if (adapter != null) {
            adapter.setHasMore(!TextUtils.isEmpty(nextSocialWallItem));
            adapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // no op
    }

    public void registerBroadcastReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    doneRefreshing();
                }
            };
            // A local broadcast reaches only receivers inside this app process.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.pelnenix.socialwall.refreshed"));
        }
    }

    public void unregisterBroadcastReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            // Cleared so a later registerBroadcastReceiver builds and registers a fresh receiver.
            receiver = null;
        }
    }
}
