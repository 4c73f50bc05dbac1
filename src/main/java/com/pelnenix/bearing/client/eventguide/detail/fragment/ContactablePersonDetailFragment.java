/*
 * Builds the detail page of a person from the "attendees" or "contacts" table, chosen by the
 * "tableName" argument. In the background, buildOtherObjects turns the loaded person into a list
 * of binders and keeps them in an adapter field. The list is a head section first, then either a
 * privacy notice or the public sections. Back on the main thread,
 * onFinishFetchingAllRelatedObjects attaches that adapter and hides the progress bar. The head
 * section calls back into bottomButtonClicked, which opens notes, starts messaging or sends a
 * contact request, each checked first with actionRedirected.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactInfoRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactStateDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactablePersonDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactablePersonMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.CustomFieldsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SocialNetworkDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.ContactInfoRow;
import com.pelnenix.bearing.client.model.ContactablePerson;
import com.pelnenix.bearing.client.model.ContactablePersonDetailMainSection;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.ProfileVisibility;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.LocalizationResIdHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The detail page of an attendee or a contact ("attendees" / "contacts"): name, title, company, picture, the note
 * button (and messaging, for an attendee who has it on); for a public profile its bio, contact data, custom fields
 * and social links, for a private one the notice that it is private.
 */
public class ContactablePersonDetailFragment extends ShareableDetailFragment<ContactablePerson>
        implements ContactablePersonDetailMainCallback {

    /**
     * Written in the background by buildOtherObjects and read on the main thread afterwards; it
     * stays null when no person was loaded.
     */
    private RecyclerViewListBindAdapter adapter;
    /**
     * Kept so that a contact request can change its button state in place.
     */
    private ContactablePersonDetailMainSection mainSection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    Class getDataModelClass() {
        // Follows getTableName, so the model class that is loaded always matches the table.
        return "contacts".equals(getTableName()) ? Contact.class : Attendee.class;
    }

    @Override
    protected String getTableName() {
        String tableName = getArguments() != null ? getArguments().getString("tableName") : null;
        // Null or any value other than "contacts" gives "attendees".
        return "contacts".equals(tableName) ? "contacts" : "attendees";
    }

    @Override
    protected void buildOtherObjects(Bundle savedInstanceState) {
        ContactablePerson person = getDataModel();
        // No person was found for the oid, so nothing is built and the adapter stays unset.
        if (person == null) {
            return;
        }
        RecyclerViewListBindAdapter bindAdapter = new RecyclerViewListBindAdapter();
        List<RecyclerViewDataBinder> binders = new ArrayList<>();
        LocalizationResIdHelper resHelper = new LocalizationResIdHelper(getTableName());

        Event event = Event.getSelectedEvent();
        // Messaging needs all of these: the person is an attendee with messaging on, an event is
        // selected, and that event has the messaging feature enabled. A contact never gets the
        // icon.
        boolean messaging = person instanceof Attendee && ((Attendee) person).getMessagingActivated()
                && event != null && event.featureEnabled(Event.Feature.MESSAGING);
        mainSection = new ContactablePersonDetailMainSection.Builder()
                .name(person.fullNameWithSuffix())
                .jobTitle(person.getJobTitle())
                .company(person.getOrganizationName())
                .imageUrl(person.getAvatarUrl())
                .fillNoteButton(CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(getTableName(), getOid()) != null)
                .addMessagingIcon(messaging)
                .contactButtonState(contactButtonState(person))
                .build();
        mainSection.setCallback(this);
        binders.add(new ContactablePersonMainSectionDataBinder(bindAdapter, mainSection));

        // A private profile shows only the head and the notice; the bio, contact data, custom
        // fields and social links are left out.
        if (person.getProfileVisibility() == ProfileVisibility.PRIVATE) {
            binders.add(new ContactStateDataBinder(bindAdapter));
        } else {
            // Each header is added together with its section, so an empty bio or empty contact
            // data leaves no header without content below it.
            if (!TextUtils.isEmpty(person.getBio())) {
                binders.add(new SectionHeaderDataBinder(bindAdapter, getString(R.string.person_detail_bio_title)));
                binders.add(new DescriptiveTextDataBinder(bindAdapter, new ExpandableText(person.getBio())));
            }
            List<ContactInfoRow> contactInfo = ContactInfoRow.buildContactInfoData(person, resHelper);
            if (!contactInfo.isEmpty()) {
                binders.add(new SectionHeaderDataBinder(bindAdapter, getString(R.string.person_detail_contact_info_title)));
                binders.add(new ContactInfoRowDataBinder(bindAdapter, contactInfo));
            }
            // These two binders are added with no emptiness check.
            binders.add(new CustomFieldsDataBinder(bindAdapter, person.buildCustomFieldsModelList()));
            binders.add(new SocialNetworkDataBinder(bindAdapter, person));
        }
        bindAdapter.addAllBinder(binders);
        adapter = bindAdapter;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only attendee pages count toward the view-profile action, and only when the host is a
        // GuideActivity.
        if ("attendees".equals(getTableName()) && getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_ATTENDEE_PROFILE);
        }
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        View view = getView();
        // getView() is not null here, because DetailFragment calls this only after checking it.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.view_detail_main_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);
        view.findViewById(R.id.view_detail_main_progressbar).setVisibility(View.GONE);
    }

    @Override
    public void bottomButtonClicked(int which) {
        // which is 0 for the note, 1 for a message and 2 for a contact request. Cases 1 and 2
        // apply only to attendees. Each case first calls actionRedirected, which may send a
        // logged-out user to the login page instead.
        if (which == 0 && !actionRedirected(SyncableAction.NOTE)) {
            showDetailEditNotesFragment();
        } else if (which == 1 && getDataModel() instanceof Attendee && !actionRedirected(SyncableAction.SEND_MESSAGE)) {
            Bundle channel = new Bundle();
            channel.putString("messaging_user", ((Attendee) getDataModel()).getMessagingId());
            Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(),
                    "nx://" + getString(R.string.cc_data_host_send_message));
            intent.putExtra("channel_bundle", channel);
            startActivity(intent);
        } else if (which == 2 && getDataModel() instanceof Attendee && !actionRedirected(SyncableAction.SHARE_CONTACT)) {
            new ContactSharingHandler().sendContactRequest((Attendee) getDataModel());
            // Sets the button to 2 (requested) right after the request is sent, then refreshes all
            // rows so the head is bound again with the new state.
            mainSection.setContactButtonState(2);
            adapter.notifyDataSetChanged();
            if (getActivity() instanceof GuideActivity) {
                ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.SEND_CONTACT_REQUEST);
            }
        }
    }

    /**
     * @return the contact button's state: 0 hidden (no contact id), 1 no contact yet, 2 requested, 3 contact
     */
    private int contactButtonState(ContactablePerson person) {
        // An attendee is matched to a contact through its contact id, while a contact's own oid is
        // its contact oid.
        String contactOid = person instanceof Attendee ? ((Attendee) person).getContactId() : person.getOid();
        if (TextUtils.isEmpty(contactOid)) {
            return 0;
        }
        Contact contact = Contact.findFirstByOid(Contact.class, contactOid);
        if (contact == null) {
            return 1;
        }
        // A stored contact whose status is anything other than accepted, including no status at
        // all, counts as requested.
        return Contact.Status.accepted.name().equals(contact.getAsString("status")) ? 3 : 2;
    }

    @Override
    protected String setupTitleBarText() {
        // Without an activity this returns null. Otherwise a missing name sets an empty title,
        // while null is still returned.
        if (getActivity() == null) {
            return null;
        }
        String title = getDetailContentTitle();
        getActivity().setTitle(title != null ? title : "");
        return title;
    }

    @Override
    protected String getDetailContentTitle() {
        // Null when the person was not loaded; DetailFragment then logs the page view without a
        // title.
        return getDataModel() != null ? getDataModel().fullNameWithSuffix() : null;
    }
}
