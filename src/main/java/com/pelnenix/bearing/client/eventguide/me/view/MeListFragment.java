/*
 * Hosts the Me list: it creates the list adapter, builds a MeListViewModel for the selected event
 * on a background loader, and hands the result to the adapter. The loader is started in
 * onActivityCreated and restarted on every onResume, so each return to the screen builds a fresh
 * view model. The view model's broadcast receiver is registered when a load finishes and
 * unregistered in onPause. onStart logs a page view, and onResume updates the branding logo area.
 */
package com.pelnenix.bearing.client.eventguide.me.view;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

public class MeListFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<MeListViewModel> {

    public static final String ME_LIST_FRAGMENT_TAG = "MeListFragment";

    private MeListAdapter meListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The adapter is created along with the view, so it has no model and shows zero rows until
        // the first load finishes.
        meListAdapter = new MeListAdapter();
        getRecyclerView().setAdapter(meListAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(R.id.cc_me_list_loader, null, this);
    }

    @Override
    public void onPause() {
        // Both may be absent when the fragment pauses before any load has finished.
        if (meListAdapter != null && meListAdapter.getViewModel() != null) {
            meListAdapter.getViewModel().unregisterBroadcastReceiver();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackedParameterMap parameters = new TrackedParameterMap();
        parameters.put(TrackedParameterType.VIEW_TITLE, getString(R.string.bottom_nav_tab_title_me));
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), parameters);
    }

    @Override
    public void onResume() {
        super.onResume();
        initCCLogoArea();
        // Restarting discards the previous loader and calls onCreateLoader again, which shows the
        // loading state until onLoadFinished clears it.
        reloadList();
    }

    private void reloadList() {
        getLoaderManager().restartLoader(R.id.cc_me_list_loader, null, this);
    }


    @Override
    public Loader<MeListViewModel> onCreateLoader(int id, Bundle args) {
        setLoading(true);

        return new MyTask(getContext());
    }

    /**
     * Keeps the view model it built, so when this loader is started again it delivers that model
     * at once.
     */
    private static class MyTask extends AsyncTaskLoader<MeListViewModel> {

        MeListViewModel viewModel;

        public MyTask(Context context) {
            super(context);
        }

        @Override
        public MeListViewModel loadInBackground() {
            viewModel = new MeListViewModel(Event.getSelectedEvent());
            return viewModel;
        }

        @Override
        protected void onStartLoading() {
            if (viewModel != null) {
                deliverResult(viewModel);
            }

            // A new load runs when the content was flagged as changed or nothing is cached yet.
            // With a cached model and no change, the cached one is only delivered again.
            if (takeContentChanged() || viewModel == null) {
                forceLoad();
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<MeListViewModel> loader, MeListViewModel viewModel) {
        setLoading(false);
        // setViewModel also subscribes the adapter to the model's change notifications, before the
        // model's receiver is registered.
        meListAdapter.setViewModel(viewModel);
        if (meListAdapter.getViewModel() != null) {
            meListAdapter.getViewModel().registerBroadcastReceiver();
        }
    }

    @Override
    public void onLoaderReset(Loader<MeListViewModel> loader) {
    }

    private void initCCLogoArea() {
        View ccLogoArea = getView().findViewById(R.id.cc_logo_area);
        Event event = Event.getSelectedEvent();
        // Without a selected event the logo area keeps its current visibility. Otherwise it
        // follows the event's branding flag.
        if (event != null) {
            if (event.getCcBranding()) {
                ccLogoArea.setVisibility(View.VISIBLE);
            } else {
                ccLogoArea.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected int getContentId() {
        return R.layout.me_list_layout;
    }

    @Override
    protected Uri getListUri() {
        return null;
    }

}
