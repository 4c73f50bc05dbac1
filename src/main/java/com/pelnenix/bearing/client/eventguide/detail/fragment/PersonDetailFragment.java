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
import com.pelnenix.bearing.analytics.facts.CCPageViewFact;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.BasicDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactInfoRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DetailOptionallyLoginCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DocsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PersonMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PhotoDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionRowDataBinder;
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
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.PersonDetailMainSection;
import com.pelnenix.bearing.client.model.SessionRow;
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

public class PersonDetailFragment extends ShareableDetailFragment<Person>
        implements BasicDetailMainCallback, DetailOptionallyLoginCallback {

    // stored data that we're persisting instance for

    private PersonDetailMainSection relatedMainData;
    private ExpandableText bioData;
    private DetailPhotosModel relatedPhotos;
    private List<SessionRow> presentingAtSessions;
    private List<Asset> relatedDocs;
    private List<Tag> relatedTags;

    private List<Survey> relatedPolls;
    private List<Survey> relatedSurveys;
    private List<ContactInfoRow> contactInfo;


    // Non data parameters we're persisting instance for

    private Parcelable listState;

    // RecyclerView helper objects for scroll and data

    private RecyclerView recyclerView;
    private RecyclerViewListBindAdapter adapter;
    private BookmarkHelper bookmarkHelper;

    /**
     * Restores the saved state of this fragment from the Bundle, if there is one.
     *
     * @param savedInstanceState the Bundle object with all the parameters used to reconstruct the object
     *                           instance.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each field stays null when its key is missing or was saved as null. buildOtherObjects
        // then rebuilds that field from the data model.
        if(savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("recycler_layout_position");
            relatedMainData = savedInstanceState.getParcelable("person_main_data");
            bioData = savedInstanceState.getParcelable("person_bio_data");
            relatedPhotos = savedInstanceState.getParcelable("related_photos");

            Parcelable[] presentingAtSessionsParcelable =
                    savedInstanceState.getParcelableArray("presenting_at");
            if(presentingAtSessionsParcelable != null) {
                presentingAtSessions = SyncObject.restoreObjectFromParcelableArray(
                        presentingAtSessionsParcelable, SessionRow.class);
            }

            Parcelable[] pollsParcelableArray =
                    savedInstanceState.getParcelableArray("polls");
            if(pollsParcelableArray != null) {
                relatedPolls =
                        SyncObject.restoreObjectFromParcelableArray(pollsParcelableArray, Survey.class);
            }

            Parcelable[] surveysParcelableArray =
                    savedInstanceState.getParcelableArray("surveys");
            if(surveysParcelableArray != null) {
                relatedSurveys =
                        SyncObject.restoreObjectFromParcelableArray(surveysParcelableArray, Survey.class);
            }

            Parcelable[] savedContactInfo =
                    savedInstanceState.getParcelableArray("contact_info");
            if(savedContactInfo != null) {
                contactInfo =
                        SyncObject.restoreObjectFromParcelableArray(savedContactInfo, ContactInfoRow.class);
            }

            Parcelable[] docsParcelableArray =
                    savedInstanceState.getParcelableArray("person_docs");
            if(docsParcelableArray != null) {
                relatedDocs = SyncObject.restoreObjectFromParcelableArray(
                        docsParcelableArray, Asset.class);
            }
            
            Parcelable[] tagParcelableArray =
                    savedInstanceState.getParcelableArray("person_tags");
            if (tagParcelableArray != null) {
                relatedTags = SyncObject.restoreObjectFromParcelableArray(tagParcelableArray, Tag.class);
            }
        }
        // A new helper is created on every onCreate. It is not part of the saved state.
        bookmarkHelper = new BookmarkHelper();
    }


    /**
     * Inflates the detail list layout of this fragment.
     */
    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    /**
     * Overriding the Fragment to store its current state so it can be restored after its process is killed.
     *
     * @param outState Saves the following values in the Bundle:
     *                 listState  associated with the RecyclerView
     *                 relatedMainData  associated with the Person detail's main section
     *                 bioData  associated with the Person detail's bio data
     *                 relatedPhotos  associated to the Person detail's photos data
     *                 presentingAtSessions  sessions this person presents at
     *                 relatedPolls  polls associated with this person
     *                 relatedSurveys  surveys associated with this person
     *                 contactInfo  contact data rows
     *                 relatedDocs  related documents
     *                 relatedTags  tags associated with the Person's instance
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("recycler_layout_position", listState);
        outState.putParcelable("person_main_data", relatedMainData);
        outState.putParcelable("person_bio_data", bioData);
        outState.putParcelable("related_photos", relatedPhotos);
        
        // A null list is stored as a null array, so onCreate leaves the field null and it gets
        // rebuilt rather than restored as empty.
        SessionRow[] presentingAtSessionsData = null;
        if(presentingAtSessions != null) {
            presentingAtSessionsData =
                    presentingAtSessions.toArray(new SessionRow[presentingAtSessions.size()]);
        }
        outState.putParcelableArray("presenting_at", presentingAtSessionsData);

        Survey[] pollsArray = null;
        if(relatedPolls != null) {
            pollsArray = relatedPolls.toArray(new Survey[relatedPolls.size()]);
        }
        outState.putParcelableArray("polls", pollsArray);

        Survey[] surveysArray = null;
        if(relatedSurveys != null) {
            surveysArray = relatedSurveys.toArray(new Survey[relatedSurveys.size()]);
        }
        outState.putParcelableArray("surveys", surveysArray);

        ContactInfoRow[] contactRowsArray = null;
        if(contactInfo != null) {
            contactRowsArray = contactInfo.toArray(new ContactInfoRow[contactInfo.size()]);
        }
        outState.putParcelableArray("contact_info", contactRowsArray);

        Asset[] docsDataParcelableArray = null;
        if(relatedDocs != null) {
            docsDataParcelableArray = relatedDocs.toArray(new Asset[relatedDocs.size()]);
        }
        outState.putParcelableArray("person_docs", docsDataParcelableArray);
        
        Tag[] tagParcelableArray = null;
        if(relatedTags != null) {
            tagParcelableArray = relatedTags.toArray(new Tag[relatedTags.size()]);
        }
        outState.putParcelableArray("person_tags", tagParcelableArray);
    }

    /**
     * Overriding so that we can save the internal state of the RecyclerView.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(recyclerView != null) {
            // Captures the scroll position here because onFinishFetchingAllRelatedObjects
            // reapplies listState, and onSaveInstanceState writes out whatever was last stored.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on every start, so coming back to this screen records the action again.
        if (getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_SPEAKER_DETAIL);
        }
    }

    /* ---------------------------
     BasicDetailMainCallback
       ---------------------------
    == bottomButtonClicked ==*/
    @Override
    public void bottomButtonClicked(int which) {
        // Button index 0 is the note button and 1 is the bookmark button. Any other value does
        // nothing.
        switch (which) {
            // note button
            case 0:
                // The notes editor opens only when actionRedirected does not take over the note
                // action.
                if(!actionRedirected(SyncableAction.NOTE)) {
                    showDetailEditNotesFragment();
                }
                break;
            // bookmark button
            case 1:
                // The bookmark is toggled directly when the user is signed in or the
                // loginToSyncBookmarks setting is enabled. Otherwise the optional login dialog is
                // shown first.
                if (AuthenticationHelper.isAuthenticated() ||
                        AppSetting.settingEnabledForKey("loginToSyncBookmarks")) {
                    toggleBookmark();
                } else {
                    // Dialog type 0 must match the value onOptionalLoginIgnored checks before it
                    // toggles the bookmark.
                    showLoginOptionDialog("loginToSyncBookmarks", 0);
                }
                break;
        }
    }

    private void toggleBookmark() {
        if(relatedMainData == null) {
            return;
        }
        // The local flag flips right away, before the asynchronous bookmark request finishes, so
        // the header shows the new state at once.
        boolean didBookmark = !relatedMainData.isBookmarked();
        bookmarkHelper.toggleBookmarkSingleAsync(getTableName(), getOid(), didBookmark);
        relatedMainData.setIsBookmarked(didBookmark);
        // Refreshes only adapter position 0, which holds the main section because
        // buildOtherObjects always adds that binder first. Reordering the binders would refresh
        // the wrong row.
        adapter.notifyItemChanged(0);
    }

    @Override
    Class getDataModelClass() {
        return Person.class;
    }

    @Override
    protected String setupTitleBarText() {
        // Returns null without a hosting activity. With an activity but no data model, the title
        // is set to an empty string.
        if (getActivity() != null) {
            String title = (getDataModel() != null) ? getDataModel().displayName() : "";
            getActivity().setTitle(title);
            return title;
        }
        return null;
    }

	@Override
	public void onOptionalLoginIgnored(final AlertDialogFragment dialogFragment) {
		Bundle dialogArguments = dialogFragment.getArguments();
        if(dialogArguments == null) return;
		int dialogType = dialogArguments.getInt("optionalLoginDialogType");
        // 0 is the bookmark dialog type
        if (dialogType == 0) {
			toggleBookmark();
		}
	}

    /* ---------------------------
     Protected Override API implementation
       ---------------------------
    == buildOtherObjects ==*/
    @Override
    protected void buildOtherObjects(final Bundle savedInstanceState) {
        super.buildOtherObjects(savedInstanceState);
        // Without a data model no adapter is built, and adapter stays as it was.
        if(getDataModel() == null) {
            return;
        }

        // initialize the data binders list and the adapter

        final List<RecyclerViewDataBinder> dataBinders = new ArrayList<>();
        final RecyclerViewListBindAdapter recycleAdapter = new RecyclerViewListBindAdapter();
        LocalizationResIdHelper resourceHelper = new LocalizationResIdHelper(
                Person.class.getSimpleName().toLowerCase(Locale.US));

        // main data bind
        if(relatedMainData == null) {
            relatedMainData = buildMainSection();
        }
        // We update the main section detail callback every time this is built.
        relatedMainData.setDetailMainCallback(this);
        // The note flag is recomputed on every build rather than restored, so a note added or
        // deleted elsewhere shows up when the list is rebuilt.
        relatedMainData.setHasNote(CompassItem.NoteFactory
                .findWithEntityTableNameAndEntityOid(this.getTableName(), this.getOid()) != null);
        dataBinders.add(new PersonMainSectionDataBinder(recycleAdapter, relatedMainData));

        // social network data bind
        if(!TextUtils.isEmpty(getDataModel().getLinkedinUrl())
           || !TextUtils.isEmpty(getDataModel().getFacebookUrl())
           || !TextUtils.isEmpty(getDataModel().getTwitterUrl())) {

            dataBinders.add(new SocialNetworkDataBinder(recycleAdapter, getDataModel()));
        }

        // bio data bind
        if(bioData == null) {
            bioData = new ExpandableText(getDataModel().getBio());
        }
        // The bio header and text are added only when there is bio text, so an empty bio leaves no
        // empty section behind.
        if(!TextUtils.isEmpty(bioData.getText())) {
            dataBinders.add(new SectionHeaderDataBinder(recycleAdapter,
                    getString(R.string.person_detail_bio_title)));
            dataBinders.add(new DescriptiveTextDataBinder(recycleAdapter, bioData));
        }
        
        // Find the polls and surveys
        if(relatedTags == null) {
            relatedTags = buildTags();
        }
        // create the set of tag names
        Set<String> tagNames = new HashSet<String>(relatedTags.size());
        for(Tag tag : relatedTags) {
            tagNames.add(tag.getName());
        }
        
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        if(relatedPolls == null) {
            relatedPolls = buildPolls(tagNames, activeEvent);
        }
        if(!relatedPolls.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(recycleAdapter,
                    getString(R.string.person_detail_live_polls_title)));
            dataBinders.add(new SurveyPollDataBinder(recycleAdapter, relatedPolls, getDataModel()));
        }
        if(relatedSurveys == null) {
            relatedSurveys = buildSurveys(tagNames, activeEvent);
        }
        if(!relatedSurveys.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(recycleAdapter,
                    getString(R.string.person_detail_surveys_title)));
            dataBinders.add(new SurveyPollDataBinder(recycleAdapter, relatedSurveys, getDataModel()));
        }

        // Presenting at data bind
        if(presentingAtSessions == null) {
            presentingAtSessions = buildPresentingAtSessions();
        }

        if(!presentingAtSessions.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(recycleAdapter,
                    getString(R.string.person_detail_presenting_at_title)));
            dataBinders.add(new SessionRowDataBinder(recycleAdapter, presentingAtSessions));
        }

        // related contact information bind
        if(contactInfo == null) {
            contactInfo = ContactInfoRow.buildContactInfoData(getDataModel(), resourceHelper);
        }
        if(!contactInfo.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(recycleAdapter,
                    getString(R.string.person_detail_contact_info_title)));
            dataBinders.add(new ContactInfoRowDataBinder(recycleAdapter, contactInfo));
        }

        // related photos bind
        if(relatedPhotos == null) {
            relatedPhotos = new DetailPhotosModel();
            relatedPhotos.setPlannerCreatedPhotos(buildPlannerCreatedPhotos());
        }
        // The photos section is shown only when there is at least one planner-created photo.
        if(relatedPhotos.plannerPhotosCount() > 0) {
            dataBinders.add(new SectionHeaderDataBinder(recycleAdapter,
                    getString(R.string.person_detail_photos_title)));
            dataBinders.add(new PhotoDataBinder(recycleAdapter, relatedPhotos,
                    "people", this.getOid(), this.getActivity()));
        }
        
        // related documents bind
        List<Asset> documents = buildDocuments();
        if (!documents.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(recycleAdapter,
                    getString(R.string.person_detail_documents_title)));
            dataBinders.add(new DocsDataBinder(recycleAdapter, documents));
        }
        
        // Add the Tag related list.
        if (relatedTags != null && !relatedTags.isEmpty()) {
            dataBinders.add(new TagDataBinder(recycleAdapter, relatedTags,
                    "nx://multilevelList/?listName=PeopleByTag&listLevel=1&tag_oid=%s&queryPageSize=20",
                    getTableName(), resourceHelper));
        }

        recycleAdapter.addAllBinder(dataBinders);
        this.adapter = recycleAdapter;
    }

    /**
     * Builds the main section data for the person's profile header.
     *
     * @return the section needed to render the profile header for the person
     *         associated with this fragment
     */
    private PersonDetailMainSection buildMainSection() {
        Asset profilePicture = getDataModel().imageMainAsset();
        // The header is built with a null image URL when the person has no main image asset.
        String profilePictureUrl = (profilePicture != null) ? profilePicture.getAssetUrl() : null;
        
        return new PersonDetailMainSection.Builder()
                   .name(getDataModel().displayName())
                   .jobTitle(getDataModel().getTitle())
                   .organization(getDataModel().getOrganization())
                   .imageUrl(profilePictureUrl)
                   .isBookmarked(Bookmark.isBookmark(this.getTableName(), this.getOid()))
                   .hasNote(false)
                   .build();
    }

    /**
     * To set the recycler view with the information received in the
     * buildOtherObjects
     */
    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        super.onFinishFetchingAllRelatedObjects();
        View view = getView();
        // The view may already be gone by the time fetching finishes, and then there is nothing to
        // populate.
        if (view == null) {
            return;
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.view_detail_main_recyclerview);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);
        if(listState != null) {
            // The scroll position saved in onPause is applied only after the layout manager and
            // adapter are set, so it has rows to restore against.
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
        
        final ProgressBar progressBar =
                (ProgressBar) view.findViewById(R.id.view_detail_main_progressbar);
        progressBar.setVisibility(View.GONE);
    }
    
    /**
     * Builds a list of Polls that the given set of tags will select. If the event does not support
     * Polls, this returns the empty list.
     */
    private List<Survey> buildPolls(Set<String> tags, Event activeEvent) {
        // activeEvent must not be null here. An event without the poll feature yields an immutable
        // empty list, which also hides the section.
        if (!activeEvent.featureEnabled(Event.Feature.POLL)) {
            return Collections.<Survey>emptyList();
        }
        
        return Survey.getRelatedSurveys(getDataModel(), tags, Survey.SurveyType.POLLING);
    }
    
    /**
     * Builds a list of Surveys that the given set of tags will select. If the event does not support
     * Surveys, this returns the empty list.
     */
    private List<Survey> buildSurveys(Set<String> tags, Event activeEvent) {
        // Same rule as buildPolls, keyed on the survey feature.
        if (!activeEvent.featureEnabled(Event.Feature.SURVEY)) {
            return Collections.<Survey>emptyList();
        }
        
        return Survey.getRelatedSurveys(getDataModel(), tags, Survey.SurveyType.STANDARD);
    }
    
    /**
     * Build a list of Sessions that this person is the presenter for. 
     * 
     * @return a list of Session that this person is a presenter for.
     */
    private List<SessionRow> buildPresentingAtSessions() {
        return SessionRow.getSessions(SessionRow.SessionType.PRESENTING, getDataModel().getOid());
    }

    /**
     * Helper method to parse the list of all documents pulled from our relationship with
     * Assets and return only the Documents included in that list.
     *
     * @return list of Assets that are of type: Document
     */
    private List<Asset> buildDocuments() {
        List<Asset> documentsList = new ArrayList<Asset>();
        for (Asset asset : getDataModel().documentAssets()) {
            // Keeps only assets whose type is exactly "DOCUMENT". The comparison is
            // case-sensitive, and a null type is skipped.
            if ("DOCUMENT".equals(asset.getAssetType())) {
                documentsList.add(asset);
            }
        }
        return documentsList;
    }

    /**
     * Finds the detail image assets of this person.
     * @return list of the detail image assets for the given person
     */
    private List<Asset> buildPlannerCreatedPhotos() {
        return getDataModel().imageDetailAssets();
    }
    
    private List<Tag> buildTags() {
        // Tags come back ordered by name, ignoring case.
        return Tag.getRelatedTagsForEntity(getTableName(), getOid(), "name COLLATE NOCASE ASC");
    }

    /**
     * Retrieves the title of this Fragment.
     * @return The title of this Fragment
     */
    @Override
    protected String getDetailContentTitle() {
        return (getDataModel() != null) ? getDataModel().displayName() : null;
    }

    @Override
    protected void logPageViewedMetric() {
        super.logPageViewedMetric();
        // The metric uses the entity name "person", while the storage table name is "people".
        CCPageViewFact.track("person", getOid(),
                null /* entityType */, null /* entityTypeOid */);
    }

    @Override
    protected String getTableName() {
        // The same table name keys bookmarks, notes and tag lookups for this person.
        return "people";
    }
}
