/*
 * Shows a location's details as one vertical list: a main section, social links if any URL is set,
 * a titled description and titled contact info rows. buildOtherObjects turns the loaded data model
 * into row binders on a new adapter, reusing section models restored from the saved Bundle in
 * onCreate. onFinishFetchingAllRelatedObjects then attaches that adapter, restores the scroll
 * position and hides the progress bar, so it depends on the adapter having been built first.
 * onPause captures the scroll state and onSaveInstanceState writes it with the cached models.
 * Bookmark taps, or a declined optional login, flip the cached main-section flag, save it
 * asynchronously and refresh row 0.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.BasicDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactInfoRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DetailOptionallyLoginCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.LocationDetailMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SocialNetworkDataBinder;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.ContactInfoRow;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.LocationDetailMainSection;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.util.LocalizationResIdHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a fragment for displaying details of a particular location.
 */
public class LocationDetailFragment extends ShareableDetailFragment<Location> implements BasicDetailMainCallback, DetailOptionallyLoginCallback {
    /**
     * Bundle keys for the saved instance state.
     */
    private static final String BUNDLE_KEY_RECYCLERVIEW_STATE = "recycler_layout_position";
    private static final String BUNDLE_KEY_MAIN_DATA = "location_main_data";
    private static final String BUNDLE_KEY_DESC_DATA = "description_data";
    private static final String BUNDLE_KEY_CONTACT_INFO = "contact_info";

    /**
     * Bookmark helper
     */
    private BookmarkHelper bookmarkHelper;

    /**
     * RecyclerView Adapter
     */
    private RecyclerViewListBindAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Layout manager scroll state, taken in onPause, written to and read from the Bundle, and
     * applied once the list is set up.
     */
    private Parcelable listState;

    /**
     * Caching custom model objects
     */
    private List<ContactInfoRow> contactInfo;
    private ExpandableText descriptionData;

    /**
     * Cache location main section data
     */
    private LocationDetailMainSection relatedMainData;

    /**
     * Saved Instance state is available when this Fragment has been destroyed but then recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable(BUNDLE_KEY_RECYCLERVIEW_STATE);
            relatedMainData = savedInstanceState.getParcelable(BUNDLE_KEY_MAIN_DATA);
            descriptionData = savedInstanceState.getParcelable(BUNDLE_KEY_DESC_DATA);

            // Contact rows are saved as a Parcelable array, so they are turned back into a typed
            // list here; a missing array leaves contactInfo null so buildOtherObjects rebuilds it
            // from the model.
            Parcelable[] infoParcel = savedInstanceState.getParcelableArray(BUNDLE_KEY_CONTACT_INFO);
            if (infoParcel != null) {
                contactInfo = SyncObject.restoreObjectFromParcelableArray(infoParcel, ContactInfoRow.class);
            }
        }
        bookmarkHelper = new BookmarkHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    protected void buildOtherObjects(Bundle savedInstance) {
        super.buildOtherObjects(savedInstance);
        // With no data model, no binders are built and the adapter field stays null, so the list
        // is later given a null adapter.
        if (getDataModel() != null) {
            final List<RecyclerViewDataBinder> dataList = new ArrayList<>();

            // Binders are created against this local adapter, which is stored in the field only
            // after every binder has been added.
            RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();

            LocalizationResIdHelper localizationHelper
                    = new LocalizationResIdHelper(Location.class.getSimpleName().toLowerCase());

            // A main section restored from the Bundle is reused, keeping its bookmark flag rather
            // than querying it again.
            if (relatedMainData == null) {
                //building location main data
                relatedMainData = buildMainSection();
            }

            // Check if it has note saved
            boolean hasNote = CompassItem.NoteFactory
                    .findWithEntityTableNameAndEntityOid(getTableName(), getOid()) != null;
            // The note flag is looked up again on every build instead of trusting the cached or
            // restored value, overwriting the false set by buildMainSection.
            relatedMainData.setHasNote(hasNote);
            // The callback is set on each build, restored objects included, so it always points at
            // this fragment instance.
            relatedMainData.setDetailMainCallback(this);
            // The main section is always the first binder, which is why toggleBookmark refreshes
            // item 0.
            dataList.add(new LocationDetailMainSectionDataBinder(adapter, relatedMainData));

            //building social network data list
            if (!TextUtils.isEmpty(getDataModel().getLinkedinUrl())
                    || !TextUtils.isEmpty(getDataModel().getFacebookUrl())
                    || !TextUtils.isEmpty(getDataModel().getTwitterUrl())) {
                // The social row is added when at least one of the three URLs is non-empty, e.g.
                // only a Twitter URL is enough.
                dataList.add(new SocialNetworkDataBinder(adapter, getDataModel()));
            }

            //building location description data
            if (descriptionData == null) {
                descriptionData = new ExpandableText(getDataModel().getLocationDescription());
            }

            // Header and text are added as a pair, so an empty description drops the whole
            // section, title included.
            if (!TextUtils.isEmpty(descriptionData.getText())) {
                //add header row data
                dataList.add(new SectionHeaderDataBinder(adapter,
                        getString(R.string.location_detail_description_title)));
                dataList.add(new DescriptiveTextDataBinder(adapter, descriptionData));
            }

            if (contactInfo == null) {
                //building contact info data list
                contactInfo = ContactInfoRow.buildContactInfoData(getDataModel(),
                        localizationHelper);
            }
            // An empty contact list adds neither the header nor the rows; it is still cached, so
            // it is not rebuilt on the next pass.
            if (!contactInfo.isEmpty()) {
                //add header row data
                dataList.add(new SectionHeaderDataBinder(adapter,
                        getString(R.string.location_detail_contact_info_title)));
                dataList.add(new ContactInfoRowDataBinder(adapter, contactInfo));
            }

            adapter.addAllBinder(dataList);
            this.adapter = adapter;
        }
    }

    /* Builds location main section. Related record must has loaded */
    private LocationDetailMainSection buildMainSection() {
        // Requires getDataModel() to be non-null. The map URL is built from the oid alone with a
        // null table name, and hasNote starts false until buildOtherObjects sets the real value.
        return new LocationDetailMainSection.Builder()
                .name(getDataModel().name())
                .url(NavigatorUrl
                        .detailMapUrlWithTableNameAndOid(null, getDataModel().getOid()))
                .latitude(getDataModel().getLatitude())
                .longitude(getDataModel().getLongitude())
                .isBookmarked(Bookmark.isBookmark(getTableName(), getOid()))
                .hasNote(false).build();
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        super.onFinishFetchingAllRelatedObjects();

        View rootView = getView();

        // The view can be gone by the time fetching finishes; without this check findViewById
        // below would throw.
        if (rootView == null) {
            return;
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.view_detail_main_recyclerview);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Turning off change animations makes notifyItemChanged(0) rebind the row in place,
        // without a cross-fade, when the bookmark flag flips.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);

        // Scroll state is applied only after the layout manager and adapter are set, so the
        // restored position refers to the real rows.
        if (listState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }

        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.view_detail_main_progressbar);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (recyclerView != null) {
            // The state is captured here while the view still exists; onSaveInstanceState writes
            // this captured value rather than reading the list.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save list state and data in onSaveInstanceState
        super.onSaveInstanceState(outState);
        outState.putParcelable(BUNDLE_KEY_RECYCLERVIEW_STATE, listState);
        outState.putParcelable(BUNDLE_KEY_MAIN_DATA, relatedMainData);
        outState.putParcelable(BUNDLE_KEY_DESC_DATA, descriptionData);
        // The list is converted to an array to fit the Bundle; a null list is stored as null,
        // which onCreate skips when restoring.
        outState.putParcelableArray(BUNDLE_KEY_CONTACT_INFO,
                contactInfo != null ? contactInfo.toArray(new ContactInfoRow[contactInfo.size()]) : null);
    }

    @Override
    Class<Location> getDataModelClass() {
        return Location.class;
    }

    @Override
    protected String setupTitleBarText() {
        if (getActivity() != null) {
            // Falls back to an empty title while no data model is loaded.
            String title = getDataModel() != null ? getDataModel().getName() : "";
            getActivity().setTitle(title);
            return title;
        }
        // Without an activity no title is set and null is returned.
        return null;
    }

    @Override
    public void onOptionalLoginIgnored(AlertDialogFragment dialogName) {
        // Return if the dialog has no arguments
        Bundle arguments = dialogName.getArguments();
        if (arguments == null) {
            return;
        }

        // Toggle bookmark if the dialog type is the add-bookmark type (0)
        if (arguments.getInt("optionalLoginDialogType") == 0) {
            toggleBookmark();
        }
    }

    @Override
    protected String getDetailContentTitle() {
        return getDataModel() != null ? getDataModel().getName() : null;
    }

    @Override
    public void bottomButtonClicked(int tag) {
        // Tag 0 is the note button and tag 1 the bookmark button; any other tag does nothing.
        switch (tag) {
            // note button
            case 0:
                // The notes editor opens only when actionRedirected does not take the note action
                // first.
                if (!actionRedirected(SyncableAction.NOTE)) {
                    showDetailEditNotesFragment();
                }
                break;
            // bookmark button
            case 1:
                // The login prompt appears only when the user is signed out and the
                // "loginToSyncBookmarks" setting is off; if either holds, the bookmark toggles
                // directly.
                if (!AuthenticationHelper.isAuthenticated()
                        && !AppSetting.settingEnabledForKey("loginToSyncBookmarks")) {
                    showLoginOptionDialog("loginToSyncBookmarks", 0);
                } else {
                    toggleBookmark();
                }
                break;
        }
    }

    private void toggleBookmark() {
        // Guards against a tap before the main section exists, for example when no data model was
        // loaded.
        if (relatedMainData == null) {
            return;
        }
        // The flag is updated locally right after the async request starts, without waiting for
        // it; e.g. bookmarked true sends false and shows false at once.
        boolean isBookmark = !relatedMainData.isBookmarked();
        bookmarkHelper.toggleBookmarkSingleAsync(getTableName(), getOid(), isBookmark);
        relatedMainData.setIsBookmarked(isBookmark);
        // Assumes adapter is non-null; it exists whenever relatedMainData was built in
        // buildOtherObjects.
        adapter.notifyItemChanged(0);
    }

    @Override
    protected String getTableName() {
        // This table name is combined with getOid() to look up notes and bookmarks and to toggle
        // bookmarks.
        return "locations";
    }
}
