/*
 * Shows the notes loaded by MyNotesAsyncTaskLoader in a RecyclerView backed by MyNotesViewModel's
 * adapter, with swipeable rows, an export menu item and deletion through a confirmation dialog.
 * The loader starts in onActivityCreated. It restarts on every onResume and on each user-sync or
 * user-update local broadcast received between onStart and onStop. onLoadFinished swaps the data,
 * updates the empty view and refreshes the menu. To delete, showDeleteConfirmationDialog records
 * the row position and shows the dialog, and onMyNoteDeleted removes that row on confirm. Both the
 * position and the dialog's listener are restored after recreation.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.mynotes.IMyNotesAction;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNotesAsyncTaskLoader;
import com.pelnenix.bearing.client.eventguide.mynotes.view.activity.MyNotesActivity;
import com.pelnenix.bearing.client.eventguide.mynotes.view.adapter.MyNotesRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.mynotes.viewmodel.MyNotesViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.ItemTouchCallback;
import com.loopeer.itemtouchhelperextension.ItemTouchHelperExtension;

import java.util.List;

public class MyNotesRecyclerFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<List<MyNote>>, MyNoteDeletionConfirmDialog.OnDeletedListener {

    private static final String TAG = "MyNotesRecyclerFragment";
    private static final String KEY_POSITION_DELETED = "key_position_deleted";

    private BroadcastReceiver broadcastReceiver;
    private ItemTouchHelperExtension helper;

    private MyNotesViewModel viewModel;

    private IMyNotesAction myNotesActionListener;
    private ItemTouchHelperExtension.Callback itemTouchHelperCallback;

    /**
     * Adapter position awaiting confirmed deletion, where -1 means none has been recorded. Written
     * by showDeleteConfirmationDialog, read by onMyNoteDeleted, and kept across recreation through
     * the saved instance state.
     */
    private int adapterPositionDeleted = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The adapter and the view model share one lazily created MyNotesActionListener, so row
        // actions from either reach the same handler.
        MyNotesRecyclerAdapter adapter = new MyNotesRecyclerAdapter(getMyNotesActionListener());
        viewModel = new MyNotesViewModel(adapter, getMyNotesActionListener());
        // Restoring the position lets a confirmation made in a recreated dialog remove the same
        // row that was swiped before the recreation.
        if (savedInstanceState != null) {
            adapterPositionDeleted = savedInstanceState.getInt(KEY_POSITION_DELETED, -1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getString(R.string.my_notes_title));
        viewModel.logMyNotesMetrics(getString(R.string.my_notes_title), getArguments());
        // Registered here and unregistered in onStop, so broadcast-driven reloads only happen
        // while the fragment is started.
        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume discards the previous result and queries the notes again, so changes made
        // elsewhere are shown on return.
        reloadList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // helper is null until onCreateView has run. Closing the swiped-open row keeps it from
        // staying revealed when the fragment comes back.
        if (helper != null) {
            helper.closeOpenedPreItem();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getRecyclerView().setAdapter(viewModel.getAdapter());

        // Build itemTouchHelper
        helper = new ItemTouchHelperExtension(getItemTouchHelperCallback());
        helper.attachToRecyclerView(getRecyclerView());
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        getRecyclerView().addItemDecoration(divider);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel.setEmptyListViewHolder(view);

        // After recreation the FragmentManager restores the dialog under its TAG but not its
        // listener field, so the listener is attached again here.
        MyNoteDeletionConfirmDialog fragment = (MyNoteDeletionConfirmDialog) getFragmentManager()
                .findFragmentByTag(MyNoteDeletionConfirmDialog.TAG);
        if (fragment != null) {
            fragment.setOnDeletedListener(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader id is shared with reloadList, which restarts this same loader.
        getLoaderManager().initLoader(R.id.cc_my_notes_loader, null, this);
    }

    @Override
    public Loader<List<MyNote>> onCreateLoader(int i, Bundle bundle) {
        // Runs on the first init and on every restartLoader, so the loading state is shown for
        // each reload and cleared in onLoadFinished.
        setLoading(true);
        return new MyNotesAsyncTaskLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<MyNote>> loader, List<MyNote> myNotes) {
        setLoading(false);
        viewModel.swapData(myNotes);
        viewModel.updateEmptyView();
        // Invalidating the menu re-runs onPrepareOptionsMenu, which recomputes whether export is
        // visible for the new data.
        updateExportIcon();
    }

    @Override
    public void onLoaderReset(Loader<List<MyNote>> loader) {
        // Clears the adapter so it holds no data from the reset loader.
        viewModel.swapData(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_notes_recycler_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_export);
        // Export is shown only when the adapter has notes. For example, after the last note is
        // deleted, onMyNoteDeleted invalidates the menu and this hides the item.
        item.setVisible(viewModel != null && !viewModel.getAdapter().isEmpty());
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_export) {
            return super.onOptionsItemSelected(item);
        }
        // The cast requires the host activity to be MyNotesActivity; any other host throws
        // ClassCastException here.
        viewModel.shareNotesByEmail((MyNotesActivity) getActivity());
        viewModel.logNotesExportMetrics();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(KEY_POSITION_DELETED, adapterPositionDeleted);
        super.onSaveInstanceState(savedInstanceState);
    }

    //region Broadcast
    private void registerBroadcastReceiver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast can arrive after the fragment is detached; the isAdded check
                    // ensures the loader is only restarted while the fragment is attached.
                    if (isAdded()) {
                        reloadList();
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pelnenix.userAggregateSynced");
            intentFilter.addAction("com.pelnenix.userUpdated");
            // The application context is used, so the registration does not depend on the
            // activity; unregisterBroadcastReceiver uses the same one.
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    private void unregisterBroadcastReceiver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .unregisterReceiver(broadcastReceiver);
            // Clearing the field lets the next onStart create and register a new receiver instead
            // of skipping registration.
            broadcastReceiver = null;
        }
    }
    //endregion

    private void reloadList() {
        // restartLoader drops the current loader's data and calls onCreateLoader again with the
        // same id.
        getLoaderManager().restartLoader(R.id.cc_my_notes_loader, null, this);
    }

    private IMyNotesAction getMyNotesActionListener() {
        if (myNotesActionListener == null) {
            myNotesActionListener = new MyNotesActionListener();
        }
        return myNotesActionListener;
    }

    private void updateExportIcon() {
        if (getActivity() != null) {
            ActivityCompat.invalidateOptionsMenu(getActivity());
        }
    }

    @Override
    public void onMyNoteDeleted() {
        // The row is removed from the adapter at once, without waiting for a reload. Only when
        // that empties the list is the menu refreshed, which hides export.
        if (adapterPositionDeleted >= 0) {
            viewModel.getAdapter().removeNote(adapterPositionDeleted);
            if (viewModel.getAdapter().isEmpty()) {
                updateExportIcon();
            }
        }
    }

    private ItemTouchHelperExtension.Callback getItemTouchHelperCallback() {
        if (itemTouchHelperCallback == null) {
            // The callback is created once and reused, so a recreated view attaches the same
            // callback to its new helper.
            itemTouchHelperCallback = new ItemTouchCallback(0, ItemTouchHelper.START);
        }
        return itemTouchHelperCallback;
    }

    @Override
    protected int getContentId() {
        return R.layout.my_notes_layout;
    }

    @Override
    protected Uri getListUri() {
        // No list URI is provided; the data comes from the loader instead.
        return null;
    }

    private class MyNotesActionListener implements IMyNotesAction {

        @Override
        public void login() {
            try {
                // Any exception from the redirect is logged and swallowed, so a failed login
                // attempt leaves the list screen running.
                AuthenticationHelper.redirectActivityToLoginPage(getActivity(), "nx://notes");
            } catch (Exception e) {
                CCLogger.error(TAG, "login", "Exception occurred while logging in", e);
            }
        }

        @Override
        public void showDeleteConfirmationDialog(CompassItem compassItem, int position) {
            // The position is recorded before the dialog is shown so onMyNoteDeleted knows which
            // row to remove. For example, swiping the third row passes 2, and confirming removes
            // adapter position 2.
            adapterPositionDeleted = position;
            MyNoteDeletionConfirmDialog deletionConfirmDialog = MyNoteDeletionConfirmDialog.newInstance(compassItem);
            deletionConfirmDialog.setOnDeletedListener(MyNotesRecyclerFragment.this);
            deletionConfirmDialog.show(getFragmentManager(), MyNoteDeletionConfirmDialog.TAG);
        }
    }
}
