package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DetailOptionallyLoginCallback;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

/**
 * A detail page of an entity of the event (arguments "tableName" and "oid"): once its view is made, the entity and
 * what the page shows with it are read from the event database off the main thread ({@link #buildOtherObjects}),
 * then the page shows them ({@link #onFinishFetchingAllRelatedObjects}), sets its title and logs the page view.
 *
 * @param <T> the entity's model class
 */
public abstract class DetailFragment<T extends SyncObject> extends Fragment {

    private T dataModel;

    abstract Class<T> getDataModelClass();

    /**
     * @return the table of the page's entity
     */
    protected abstract String getTableName();

    /**
     * Sets the activity's title for the entity.
     *
     * @return the title set, null if there is no activity
     */
    protected abstract String setupTitleBarText();

    /**
     * @return the title of the page's content (e.g. for sharing)
     */
    protected abstract String getDetailContentTitle();

    public T getDataModel() {
        return dataModel;
    }

    protected String getOid() {
        return getArguments() != null ? getArguments().getString("oid") : null;
    }

    /**
     * Builds what the page shows with the entity; runs off the main thread once the entity is read.
     */
    protected void buildOtherObjects(Bundle savedInstanceState) {
    }

    /**
     * Shows what {@link #buildOtherObjects} built; runs on the main thread.
     */
    protected void onFinishFetchingAllRelatedObjects() {
    }

    protected void logPageViewedMetric() {
        TrackedParameterMap parameters = new TrackedParameterMap();
        String title = getDetailContentTitle();
        if (title != null) {
            parameters.put(TrackedParameterType.VIEW_TITLE, title);
        }
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_DETAIL,
                getTableName(), getArguments(), parameters);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                dataModel = SyncObject.findFirstByOid(getDataModelClass(), getOid());
                if (isAdded()) {
                    buildOtherObjects(savedInstanceState);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (!isAdded() || getView() == null) {
                    return;
                }
                onFinishFetchingAllRelatedObjects();
                setupTitleBarText();
                logPageViewedMetric();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An action that cannot be kept without an account asks a logged-out user to log in instead.
     *
     * @return true if the user was asked to log in (the action is not to be done now)
     */
    protected boolean actionRedirected(SyncableAction action) {
        if (AuthenticationHelper.isAuthenticated() || action.getSyncKey() != null || getActivity() == null) {
            return false;
        }
        AccessHandler.get(getActivity()).redirectToLoginPage(false, null, null, null);
        return true;
    }

    /**
     * Opens the note of the page's entity for editing.
     */
    protected void showDetailEditNotesFragment() {
        if (getActivity() == null) {
            return;
        }
        String url = "nx://" + getString(R.string.cc_data_host_notes_edit) + "?tableName=" + getTableName() + "&oid=" + getOid();
        startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), url));
    }

    /**
     * Offers to log in so that the action is kept on the user's account; going on without logging in remembers the
     * choice (app setting of the key) and tells the fragment ({@link DetailOptionallyLoginCallback}).
     *
     * @param settingKey app setting that records going on without logging in (e.g. loginToSyncBookmarks)
     * @param dialogType told back as the dialog's argument "optionalLoginDialogType" (0: bookmark)
     */
    protected void showLoginOptionDialog(final String settingKey, int dialogType) {
        if (getFragmentManager() == null) {
            return;
        }
        AlertDialogFragment dialog = AlertDialogFragment.buildDialog(R.string.optional_login_dialog_title,
                R.string.optional_login_dialog_body, R.string.universal_login_action, R.string.universal_continue,
                new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doPositiveClick(AlertDialogFragment dialog) {
                        AuthenticationHelper.redirectActivityToLoginPage(getActivity(), false, false);
                    }

                    @Override
                    public void doNegativeClick(AlertDialogFragment dialog) {
                        AppSetting.saveSettingValueForName(String.valueOf(true), settingKey);
                        if (DetailFragment.this instanceof DetailOptionallyLoginCallback) {
                            ((DetailOptionallyLoginCallback) DetailFragment.this).onOptionalLoginIgnored(dialog);
                        }
                    }
                });
        dialog.getArguments().putInt("optionalLoginDialogType", dialogType);
        dialog.show(getFragmentManager(), "optional_login_dialog");
    }
}
