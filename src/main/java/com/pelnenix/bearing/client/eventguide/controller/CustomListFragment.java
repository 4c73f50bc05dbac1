/*
 * Shows a named custom list for the active event: a ModelLoader built around a CustomListModel
 * loads the rows, and the resulting CursorModel is fed into a JSON list adapter. onCreate installs
 * that adapter without a model. onViewCreated then either reattaches to an existing loader whose
 * ongoing model already points at this list's content URI, or restarts it, and the loader
 * callbacks swap the model into and out of the adapter. onStart sets the title and reports a page
 * view. A click first tries the row's app_url, then opens either the decorated dynamic_url or a
 * next URL built from the row.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.ModelLoader;
import com.pelnenix.bearing.client.eventguide.list.multilevel.ListUrlBuilder;
import com.pelnenix.bearing.client.eventguide.model.CustomListModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.JSONListWithPendingViewAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.navigation.DynamicLinkHelper;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

import org.json.JSONObject;

public class CustomListFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<CursorModel<?>> {

    @Override
    public void onCreate(final Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setupDataSource(getParameters());
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initLoader keeps an existing loader without calling onCreateLoader, so it is used only
        // when that loader already targets this list; otherwise restartLoader builds a fresh
        // CustomListModel from the current parameters.
        if (matches(getLoaderManager().<CursorModel<?>>getLoader(R.id.cc_custom_list_loader))) {
            getLoaderManager().initLoader(R.id.cc_custom_list_loader, null, this);
        } else {
            getLoaderManager().restartLoader(R.id.cc_custom_list_loader, null, this);
        }
    }

    /**
     * Rebuilds the expected URI (the active event's custom-lists path plus the listName argument)
     * and compares it with the URI of the loader's ongoing CustomListModel; a null loader, another
     * loader type or another model type gives false.
     */
    private boolean matches(final Loader<?> aLoader) {
        if (aLoader instanceof ModelLoader) {
            CursorModel ongoingModel = ((ModelLoader) aLoader).getOngoingModel();
            if (ongoingModel instanceof CustomListModel) {
                Uri contentUri = ((CustomListModel) ongoingModel).getContentUri();
                Uri.Builder builder = EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(this), "custom-lists");
                builder.appendPath(getArguments().getString("listName"));
                return builder.build().equals(contentUri);
            }
        }
        return false;
    }

    /**
     * The activity title is used, or the listName parameter when there is none, followed by the
     * list name in braces; e.g. title Sessions and listName talks give "Sessions { listName: talks
     * }".
     */
    private String getMetricsTitle() {
        StringBuilder sb = new StringBuilder();
        String title = null;
        if (getActivity() != null && getActivity().getTitle() != null) {
            title = getActivity().getTitle().toString();
        }
        sb.append(title == null ? getParameters().getString("listName") : title);
        sb.append(" { ");
        sb.append("listName: ").append(getParameters().getString("listName"));
        sb.append(" }");
        return sb.toString();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title argument may be stored as a single string or as a string array; an array such
        // as [A, B] is joined to "A,B". An empty or missing title falls back to listName, then to
        // an empty string.
        String title = getArguments().getString("title");
        if (title == null) {
            String[] titles = getArguments().getStringArray("title");
            if (titles != null) {
                title = TextUtils.join(",", titles);
            }
        }
        setTitle(TextUtils.isEmpty(title) ? getArguments().getString("listName", "") : title);

        TrackedParameterMap trackedStringValues = getMetricsStringValues();
        trackedStringValues.put(TrackedParameterType.VIEW_TITLE, getMetricsTitle());
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_CUSTOM_LIST, null, getArguments(), trackedStringValues);
    }

    @Override
    public void onLoadFinished(final Loader<CursorModel<?>> cursorModelLoader, final CursorModel<?> aCursorModel) {
        // The loaded model goes to the adapter only when it is an ADataSourceAdapter; any other
        // adapter is left untouched.
        final ListAdapter adapter = getListAdapter();
        if (adapter instanceof ADataSourceAdapter) {
            ((ADataSourceAdapter) adapter).setModel(aCursorModel);
        }
    }

    @Override
    public ModelLoader onCreateLoader(final int id, final Bundle args) {
        // Each new or restarted loader gets a CustomListModel built from the fragment's current
        // parameters.
        return new ModelLoader(getActivity(), new CustomListModel(getParameters()));
    }

    @Override
    public void onLoaderReset(final Loader<CursorModel<?>> cursorModelLoader) {
        // Detaches the model from the adapter once the loader is reset.
        final ListAdapter adapter = getListAdapter();
        if (adapter instanceof ADataSourceAdapter) {
            ((ADataSourceAdapter) adapter).setModel(null);
        }
    }

    /**
     * Sets up the data source for the view using the parameters defined in the arguments
     */
    @Override
    protected void setupDataSource(final Bundle aParameters) {
        // Without parameters no adapter is installed here.
        if (aParameters == null) {
            return;
        }


        final RemoteImageBinder imageBinder = new RemoteImageBinder(R.id.list_item_async_image, null, "imageSrc");
        // The item layout maps the list_item_name key to the title view, while the image binder
        // loads the imageSrc value into the async image view.
        final JSONListWithPendingViewAdapter listAdapter = new JSONListWithPendingViewAdapter(this.getActivity(), null,
                R.layout.list_item_guide_no_image, new String[]{"list_item_name"},
                new int[]{R.id.list_item_title}, imageBinder);

        setListAdapter(listAdapter);
    }

    @Override
    public void setupDataSourceWithParameters() {
    }

    @Override
    public void onListItemClick(final ListView aListView, final View aV, final int aPosition, final long aId) {
        if (aListView == null) {
            return;
        }

        // A null row ends the click without navigating.
        JSONObject jsonObject = (JSONObject) aListView.getItemAtPosition(aPosition);
        if (jsonObject == null)
            return;
        String appUrl = jsonObject.optString("app_url");
        String dynamicUrl = jsonObject.optString("dynamic_url");

        // The built next URL is the default target. A non-empty dynamic_url is logged before
        // decoration and then replaces it; if decoration yields an empty string, an error toast is
        // shown and nothing opens.
        String nxUrl = ListUrlBuilder.customListNextUrl(jsonObject);
        if (!TextUtils.isEmpty(dynamicUrl)) {
            AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_LIST, "", dynamicUrl);
            dynamicUrl = DynamicLinkHelper.decorateUrl(dynamicUrl);
            if (TextUtils.isEmpty(dynamicUrl)) {
                AccessHandler.showGenericErrorToast();
                return;
            }
            nxUrl = dynamicUrl;
        } else {
            AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_LIST, appUrl, nxUrl);
        }

        // app_url takes priority; when no intent can be built from it, the click falls through to
        // nxUrl.
        if (!TextUtils.isEmpty(appUrl)) {
            try {
                getActivity().startActivity(new IntentBuilder().buildIntentFromUrl(getActivity(), appUrl));
                return;
            } catch (NullIntentException e) {

            }
        }

        navigateToUrl(nxUrl, getActivity());
    }

    @Override
    protected void navigateToUrl(String url, Activity currentActivity) {
        IntentBuilder intentBuilder = new IntentBuilder();
        // http and https URLs go through the URL intent builder, and a failure to build an intent
        // leaves the screen as it is; any other string is treated as an nx URL and opened through
        // the base activity intent.
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            try {
                startActivity(intentBuilder.buildIntentFromUrl(currentActivity, url));
            } catch (NullIntentException e) {
            }
        } else {
            startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(currentActivity, url));
        }
    }

}
