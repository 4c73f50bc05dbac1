package com.pelnenix.bearing.client.global.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.analytics.TrackedParameterMap;

/**
 * Base of the list screens built on a ListView. The subclass sets up its adapter in
 * {@link #setupDataSource(Bundle)} from the screen's parameters (its arguments, and what it saved before
 * being recreated). As the delegate of its adapter it learns when the list's model has loaded, and shows
 * the no-data message when the list stays empty. The list comes back scrolled where the user left it.
 */
public abstract class ABaseListViewFragment extends ListFragment implements IModelDelegate {

    /** Where the list was scrolled when the user left the screen. */
    protected ListPosition listPosition;
    private boolean positionSaved;
    private Bundle savedState;
    private TrackedParameterMap metricsStringValues;

    /**
     * Sets up the list adapter.
     *
     * @param parameters the screen's parameters (see {@link #getParameters()})
     */
    protected abstract void setupDataSource(Bundle parameters);

    /**
     * @return the layout of the screen (with the list as android:id/list), -1 for the standard list
     */
    protected int specifyContentViewId() {
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        listPosition = savedInstanceState != null ? (ListPosition) savedInstanceState.getParcelable("listPosition") : null;
        positionSaved = listPosition != null;
        if (listPosition == null) {
            listPosition = new ListPosition();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int contentViewId = specifyContentViewId();
        if (contentViewId != -1) {
            return inflater.inflate(contentViewId, container, false);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupFastScroll();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (positionSaved) {
            restoreListPosition();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        positionSaved |= listPosition.saveListPosition(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listPosition.saveListPosition(this);
        outState.putParcelable("listPosition", listPosition);
    }

    /**
     * Scrolls the list back to where the user left it.
     */
    protected void restoreListPosition() {
        listPosition.restoreListPosition(this);
    }

    /**
     * Opens the screen of an nx:// url.
     */
    protected void navigateToUrl(String url, Activity currentActivity) {
        if (TextUtils.isEmpty(url) || currentActivity == null) {
            return;
        }
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(currentActivity, url);
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Sets the list up for fast scrolling; the subclasses whose lists are short turn it off.
     */
    public void setupFastScroll() {
        getListView().setFastScrollEnabled(true);
    }

    /**
     * @return the arguments of the screen, with the state it saved before being recreated (if it was)
     */
    protected Bundle getParameters() {
        Bundle parameters = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        if (savedState != null) {
            parameters.putAll(savedState);
        }
        return parameters;
    }

    public void setupDataSourceWithParameters() {
        setupDataSource(getParameters());
    }

    protected void setTitle(String title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * @return the values logged with the screen's page view
     */
    protected TrackedParameterMap getMetricsStringValues() {
        if (metricsStringValues == null) {
            metricsStringValues = new TrackedParameterMap();
        }
        return metricsStringValues;
    }

    /**
     * Shows the message in the text view with the id (hides it for a null message).
     */
    protected void setNoDataMessage(int viewId, String message) {
        View view = getView() != null ? getView().findViewById(viewId) : null;
        if (view instanceof TextView) {
            ((TextView) view).setText(message);
            view.setVisibility(message == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Called when the list's model has loaded no data; subclasses show their message for it.
     */
    public void setNoDataResourceForModel() {
    }

    @Override
    public void modelDidStartLoad(IModel model) {
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        if (model != null && model.isEmpty() && isAdded()) {
            setNoDataResourceForModel();
        }
    }

    @Override
    public void modelDidCancelLoad(IModel model) {
    }
}
