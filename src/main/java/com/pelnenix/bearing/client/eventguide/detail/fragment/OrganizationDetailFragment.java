/*
 * Shows one organization as a single scrolling list of sections, each drawn by its own data binder
 * on a shared adapter. buildOtherObjects builds the binders in a fixed order: main section, social
 * links, description, polls, surveys, contact info, photos, documents, then tags. It reuses any
 * section data that onCreate restored from the saved Bundle and computes only what is still null;
 * onSaveInstanceState writes the same keys back. onFinishFetchingAllRelatedObjects attaches the
 * stored adapter, restores the scroll position captured in onPause and hides the progress bar.
 * Note and bookmark buttons in the main section come back through bottomButtonClicked, and
 * bookmarking may first offer a login prompt.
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
import com.pelnenix.bearing.client.eventguide.detail.adapter.DocsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.OrganizationMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PhotoDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SocialNetworkDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SurveyPollDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.TagDataBinder;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.ContactInfoRow;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.OrganizationDetailMainSection;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.LocalizationResIdHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Acts as the main section's button callback and as the listener for the optional-login dialog, so
 * both paths end in the same bookmark toggle.
 */
public class OrganizationDetailFragment extends ShareableDetailFragment<Organization> implements BasicDetailMainCallback, DetailOptionallyLoginCallback {

    private RecyclerView recyclerView;
    private RecyclerViewListBindAdapter adapter;
    /**
     * Layout manager state, captured in onPause and reapplied once the list is shown again, so the
     * scroll position survives both view recreation and process recreation.
     */
    private Parcelable listState;
    private BookmarkHelper bookmarkHelper;

    /**
     * Section data is kept in fields so that a recreated fragment rebuilds its list from the saved
     * Bundle instead of querying again; a null field means "not built yet".
     */
    private OrganizationDetailMainSection relatedMainData;
    private ExpandableText descriptionData;
    private DetailPhotosModel relatedPhotos;
    private List<Tag> relatedTags;
    private List<Survey> relatedPolls;
    private List<Survey> relatedSurveys;
    private List<ContactInfoRow> contactInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bookmarkHelper = new BookmarkHelper();

        // Each array is read only when present; a missing key leaves its field null, and
        // buildOtherObjects then builds that section from the model.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("recycler_layout_position");

            relatedMainData = savedInstanceState.getParcelable("organization_main_data");
            descriptionData = savedInstanceState.getParcelable("description_data");
            relatedPhotos = savedInstanceState.getParcelable("allRelatedPhotos");

            Parcelable[] tags = savedInstanceState.getParcelableArray("organization_tags");
            if (tags != null) {
                relatedTags = SyncObject.restoreObjectFromParcelableArray(tags, Tag.class);
            }

            Parcelable[] polls = savedInstanceState.getParcelableArray("polls");
            if (polls != null) {
                relatedPolls = SyncObject.restoreObjectFromParcelableArray(polls, Survey.class);
            }

            Parcelable[] surveys = savedInstanceState.getParcelableArray("surveys");
            if (surveys != null) {
                relatedSurveys = SyncObject.restoreObjectFromParcelableArray(surveys, Survey.class);
            }

            Parcelable[] contactInfoParcel = savedInstanceState.getParcelableArray("contact_info");
            if (contactInfoParcel != null) {
                contactInfo = SyncObject.restoreObjectFromParcelableArray(contactInfoParcel, ContactInfoRow.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the RecyclerView and ProgressBar ids that
        // onFinishFetchingAllRelatedObjects looks up.
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    protected void buildOtherObjects(Bundle args) {
        super.buildOtherObjects(args);

        // Without a loaded model no binders are made and the adapter field keeps its previous
        // value.
        if (getDataModel() == null) {
            return;
        }

        List<RecyclerViewDataBinder> dataBinders = new ArrayList<>();
        // This local adapter is handed to every binder and is published to the field only after
        // all binders are added.
        RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();

        // Lower-casing with Locale.US gives a fixed key under any device locale, here
        // "Organization" becomes "organization".
        LocalizationResIdHelper resHelper = new LocalizationResIdHelper(Organization.class.getSimpleName().toLowerCase(Locale.US));
        // The active event decides whether the poll and survey sections are queried at all.
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);

        if (relatedMainData == null) {
            relatedMainData = buildMainSection();
        }

        // These flags and the callback are set on every build, including when the section was
        // restored, so they come from the current note and bookmark records rather than from saved
        // values.
        relatedMainData.setHasNote(CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(getTableName(), getOid()) != null);
        relatedMainData.setDetailMainCallback(this);
        relatedMainData.setIsBookmarked(Bookmark.isBookmark(getTableName(), getOid()));
        // Added first so it sits at adapter position 0, which is the item toggleBookmark
        // refreshes.
        dataBinders.add(new OrganizationMainSectionDataBinder(adapter, relatedMainData));

        // One non-empty link is enough to show the section; for example, only a Twitter URL still
        // adds it.
        if (!TextUtils.isEmpty(getDataModel().getLinkedinUrl()) ||
            !TextUtils.isEmpty(getDataModel().getFacebookUrl()) ||
            !TextUtils.isEmpty(getDataModel().getTwitterUrl())) {
            dataBinders.add(new SocialNetworkDataBinder(adapter, getDataModel()));
        }

        if (descriptionData == null) {
            descriptionData = new ExpandableText(getDataModel().getOrgDescription());
        }
        // The header and the text are added as a pair so a title never appears without content.
        if (!TextUtils.isEmpty(descriptionData.getText())) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.organization_detail_description_title)));
            dataBinders.add(new DescriptiveTextDataBinder(adapter, descriptionData));
        }

        if (relatedTags == null) {
            relatedTags = buildTags();
        }

        // Tag names are reduced to a set used to match polls and surveys; duplicate names collapse
        // into one entry.
        Set<String> tagSet = new HashSet<>(relatedTags.size());
        for (Tag tag : relatedTags) {
            tagSet.add(tag.getName());
        }

        if (relatedPolls == null) {
            // Yields an empty list when polling is turned off for the event, which hides the
            // section below.
            relatedPolls = buildPolls(tagSet, activeEvent);
        }

        if (!relatedPolls.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.organization_detail_live_polls_title)));
            dataBinders.add(new SurveyPollDataBinder(adapter, relatedPolls, getDataModel()));
        }

        if (relatedSurveys == null) {
            relatedSurveys = buildSurveys(tagSet, activeEvent);
        }

        if (!relatedSurveys.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.organization_detail_surveys_title)));
            dataBinders.add(new SurveyPollDataBinder(adapter, relatedSurveys, getDataModel()));
        }

        if (contactInfo == null) {
            // Built only when nothing was restored; an empty result skips the section.
            contactInfo = ContactInfoRow.buildContactInfoData(getDataModel(), resHelper);
        }

        if (!contactInfo.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.organization_detail_contact_info_title)));
            dataBinders.add(new ContactInfoRowDataBinder(adapter, contactInfo));
        }

        if (relatedPhotos == null) {
            relatedPhotos = new DetailPhotosModel();
            // Only planner-created detail images are loaded here, and plannerPhotosCount decides
            // whether the section appears.
            relatedPhotos.setPlannerCreatedPhotos(buildPlannerCreatedPhotos());
        }

        if (relatedPhotos.plannerPhotosCount() > 0) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.organization_detail_photos_title)));
            dataBinders.add(new PhotoDataBinder(adapter, relatedPhotos, "organizations", getOid(), getActivity()));
        }

        // Documents are not kept in a field or saved, so they are filtered from the model on every
        // build.
        List<Asset> documents = buildDocuments();
        if(!documents.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.organization_detail_documents_title)));
            dataBinders.add(new DocsDataBinder(adapter, documents));
        }

        // Tags go last and have no section header; the binder receives a base URL with a slot for
        // each tag's oid.
        if (relatedTags != null && !relatedTags.isEmpty()) {
            dataBinders.add(new TagDataBinder(adapter, relatedTags, getOrganizationTagBaseUrl(), getTableName(), resHelper));
        }

        adapter.addAllBinder(dataBinders);
        this.adapter = adapter;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (recyclerView != null) {
            // Reads the scroll state while the view still exists so it can be reapplied when the
            // list is reattached.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read in onCreate; null arrays are stored for sections never
        // built, and onCreate then skips them.
        outState.putParcelable("recycler_layout_position", listState);
        outState.putParcelable("organization_main_data", relatedMainData);
        outState.putParcelable("description_data", descriptionData);
        outState.putParcelable("allRelatedPhotos", relatedPhotos);

        Parcelable[] parcelableContactInfoData = null;
        if (contactInfo != null) {
            parcelableContactInfoData = contactInfo.toArray(new ContactInfoRow[contactInfo.size()]);
        }
        outState.putParcelableArray("contact_info", parcelableContactInfoData);

        Parcelable[] parcelableTagData = null;
        if (relatedTags != null) {
            parcelableTagData = relatedTags.toArray(new Tag[relatedTags.size()]);
        }
        outState.putParcelableArray("organization_tags", parcelableTagData);

        Parcelable[] parcelableRelatedPolls = null;
        if (relatedPolls != null) {
            parcelableRelatedPolls = relatedPolls.toArray(new Survey[relatedPolls.size()]);
        }
        outState.putParcelableArray("polls", parcelableRelatedPolls);

        Parcelable[] parcelableRelatedSurveys = null;
        if (relatedSurveys != null) {
            parcelableRelatedSurveys = relatedSurveys.toArray(new Survey[relatedSurveys.size()]);
        }
        outState.putParcelableArray("surveys", parcelableRelatedSurveys);
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        super.onFinishFetchingAllRelatedObjects();

        // Registered each time fetching finishes, before the view check, so it does not depend on
        // the view being alive.
        saveAchievement();

        View view = getView();
        // The view may already be gone when fetching finishes, for example after the user leaves
        // the screen; the list setup is then skipped.
        if (view == null) return;

        recyclerView = (RecyclerView) view.findViewById(R.id.view_detail_main_recyclerview);

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Turning off change animations makes notifyItemChanged redraw the main section in place,
        // without a cross-fade, when the bookmark state flips.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);

        // Restoring after the adapter is set lets the layout manager reapply the saved position to
        // the items it now holds.
        if (listState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }

        ((ProgressBar) view.findViewById(R.id.view_detail_main_progressbar)).setVisibility(View.GONE);
    }

    @Override
    Class<Organization> getDataModelClass() {
        return Organization.class;
    }

    @Override
    protected String getTableName() {
        return "organizations";
    }

    @Override
    protected String setupTitleBarText() {
        // Returns null while detached; with an activity but no model, the title is set to an empty
        // string.
        if (getActivity() != null) {
            String title = "";
            if (getDataModel() != null) {
                title = getDataModel().getOrganizationName();
            }
            getActivity().setTitle(title);

            return title;
        }

        return null;
    }

    @Override
    protected String getDetailContentTitle() {
        return getDataModel() != null ? getDataModel().getOrganizationName() : null;
    }

    /**
     * Expects a loaded model; it is only reached after the null check in buildOtherObjects.
     */
    private OrganizationDetailMainSection buildMainSection() {
        Asset imageMainAsset = getDataModel().imageMainAsset();

        return new OrganizationDetailMainSection.Builder()
                .name(getDataModel().getOrganizationName())
                .imageUrl(imageMainAsset != null ? imageMainAsset.getAssetUrl() : null)
                .locationName(getDataModel().getLocationName())
                .locationOid(getDataModel().getLocationOid())
                .isBookmarked(false) // default should be false
                .build();
    }

    @Override
    public void bottomButtonClicked(int buttonClicked) {
        // 0: note button, 1: bookmark button
        switch (buttonClicked) {
            case 0:
                // The notes editor opens only when actionRedirected reports that the action was
                // not redirected.
                if(!actionRedirected(SyncableAction.NOTE)) {
                    showDetailEditNotesFragment();
                }
                break;
            case 1:
                // The login prompt appears only for a signed-out user while the
                // loginToSyncBookmarks setting is off; otherwise the bookmark flips at once.
                // Dialog type 0 is what onOptionalLoginIgnored checks.
                if (!AuthenticationHelper.isAuthenticated() && !AppSetting.settingEnabledForKey("loginToSyncBookmarks")) {
                    showLoginOptionDialog("loginToSyncBookmarks", 0);
                } else {
                    handleToggleBookmark();
                }
        }
    }

    @Override
    public void onOptionalLoginIgnored(AlertDialogFragment dialog) {
        Bundle bundle = dialog.getArguments();
        if(bundle==null) return;
        // dialog type 0 is the bookmark login prompt
        if (bundle.getInt("optionalLoginDialogType") == 0) {
            // Declining to log in still toggles the bookmark, so the prompt is advisory only.
            handleToggleBookmark();
        }
    }

    /**
     * Keeps only assets whose type is exactly "DOCUMENT"; for example, three assets with one
     * DOCUMENT give a one-item list.
     */
    private List<Asset> buildDocuments() {
        final List<Asset> docAssets = new ArrayList<>();
        List<Asset> assets = getDataModel().documentAssets();
        for (Asset asset : assets) {
            if ("DOCUMENT".equals(asset.getAssetType())) {
                docAssets.add(asset);
            }
        }

        return docAssets;
    }

    private void handleToggleBookmark() {
        if (relatedMainData == null) { return; }

        // The new state is the opposite of what the main section shows; for example, bookmarked
        // true leads to a call with false.
        boolean newBookmarkState = !relatedMainData.isBookmarked();
        toggleBookmark(newBookmarkState);
    }

    /**
     * Polls and surveys use the same related-survey query and differ only in the survey type and
     * the event feature that gates them.
     */
    private List<Survey> buildPolls(Set<String> relatedTagsSet, Event event) {
        if ( ! event.featureEnabled(Event.Feature.POLL)) {
            return Collections.emptyList();
        }

        return Survey.getRelatedSurveys(getDataModel(), relatedTagsSet, Survey.SurveyType.POLLING);
    }

    private List<Survey> buildSurveys(Set<String> relatedTagsSet, Event event) {
        if ( ! event.featureEnabled(Event.Feature.SURVEY)) {
            return Collections.emptyList();
        }

        return Survey.getRelatedSurveys(getDataModel(), relatedTagsSet, Survey.SurveyType.STANDARD);
    }

    private List<Tag> buildTags() {
        // Results are ordered by name without regard to case, so "alpha" and "Beta" sort as alpha,
        // Beta.
        return Tag.getRelatedTagsForEntity("organizations",
                getDataModel().getOid(), "name COLLATE NOCASE ASC");
    }

    private void toggleBookmark(boolean isBookmarked) {
        // Persistence runs asynchronously and only with a loaded model, while the on-screen state
        // below is updated regardless.
        if (getDataModel() != null) {
            bookmarkHelper.toggleBookmarkSingleAsync(getTableName(), getOid(), isBookmarked);
        }

        relatedMainData.setIsBookmarked(isBookmarked);
        // Refreshes position 0, the main section, so the bookmark icon redraws without rebuilding
        // the list.
        adapter.notifyItemChanged(0);
    }

    private List<Asset> buildPlannerCreatedPhotos() {
        Organization organization = getDataModel();

        return organization.imageDetailAssets();
    }

    private void saveAchievement() {
        if (getDataModel() == null || !(getActivity() instanceof GuideActivity)) {
            return;
        }

        // Sponsors and ordinary organizations trigger different player actions for the game layer.
        if (getDataModel().getIsSponsor()){
            ((GuideActivity)getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_SPONSOR_DETAIL);
        } else {
            ((GuideActivity)getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_ORG_DETAIL);
        }
    }

    private String getOrganizationTagBaseUrl() {
        // Opens the exhibitors-by-category list at level 2; the tag_oid value is the %s slot.
        return "nx://multilevelList/?listName=ExhibitorsByCategory&listLevel=2&tag_oid=%s&queryPageSize=20";
    }

}
