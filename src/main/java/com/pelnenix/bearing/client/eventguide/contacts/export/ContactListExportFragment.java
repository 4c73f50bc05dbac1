package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.contacts.ContactImageBinder;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.view.adapter.ContactsExportDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.client.multiselect.ContactExportListItemSelectionHandler;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.StyledMaterialButton;
import com.pelnenix.view.util.AnimationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Fragment responsible for the display of contacts to export to the device 
 */
public class ContactListExportFragment extends ListViewFragment implements AListItemMultiSelectHandler.ListSelectionCallback {
    private static final String TAG = ContactListExportFragment.class.getSimpleName();
    private static final String ALERT_DIALOG_TAG = TAG + "AlertDialog";
    
    ContactsAPIHandler contactsAPIHandler = new ContactsAPIHandler(this);

    Account selectedAccount;

    private ContactsModel model;

    private ContactExportListItemSelectionHandler exportSelectionHandler;

    /**
     * Override onCreate to get the selected account and initialize the export selection handler,
     * or restore it from the savedInstanceState if available.
     *
     * @param savedInstanceState recovery set of parameters (e.g. model, export selection)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectedAccount = getSelectedAccount();

        if (savedInstanceState != null) {
            exportSelectionHandler = savedInstanceState.getParcelable("export_selection");
        }

        if (exportSelectionHandler == null) {
            exportSelectionHandler = new ContactExportListItemSelectionHandler();
        }

        exportSelectionHandler.setCallback(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreContactExportHandler();
    }

    /**
     * Restores the ContactExport handler for the alert. Necessary
     * when device rotates / activity gets recreated.
     */
    private void restoreContactExportHandler() {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(ALERT_DIALOG_TAG);

        if ((fragment != null) && (fragment instanceof AlertDialogFragment)) {
            AlertDialogFragment dialog = (AlertDialogFragment) fragment;
            dialog.setDelegate(new ExportDialogOnClickListener());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(R.string.contacts_my_contacts_title));
        logMetricPageView();
    }

    /**
     * Override onCreateView.
     * Initialize the view.
     * @param inflater The LayoutInflater object that can be used to inflate
     * any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's
     * UI should be attached to.  The fragment should not add the view itself,
     * but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     *
     * @return The view for this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_contacts_export_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //If this isn't the first time in this fragment we want to skip anymore animations.
        if (savedInstanceState == null) {
            this.animateButtonBar();
        }

        this.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        this.getListView().setItemsCanFocus(false);

        setupDataSource(savedInstanceState);

        //Add the confirm click listener
        StyledMaterialButton confirmButton = view.findViewById(R.id.cc_my_contacts_export_confirm_button);
        if (confirmButton == null) {
            return;
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doExport();
            }
        });
        resetSelectionCount();

        //Add the cancel button click listener
        StyledMaterialButton cancelButton = view.findViewById(R.id.cc_my_contacts_export_cancel_button);
        if (cancelButton == null) {
            return;
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToContactsList();
            }
        });
    }

    /**
     * Returns to the list view
     */
    protected void returnToContactsList() {
        if (ApplicationDelegate.isForegrounded() && getActivity() != null) {
            //First see if we need to transition to a new fragment.
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
            //Otherwise just finish the activity
            else {
                getActivity().finish();
            }
        }
    }

    /**
     * Starts the confirm dialog to export the selected contacts
     */
    public void doExport() {
        if (selectedAccount == null) {
            Toast.makeText(getActivity(), R.string.contacts_my_contacts_export_select_an_account_message, Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> contactOids = getSelectedContactOids();
        //If no contact oids show a message and return.
        if (contactOids == null || contactOids.isEmpty()) {
            Toast.makeText(getActivity(), R.string.contacts_my_contacts_export_no_contacts_selected_message, Toast.LENGTH_SHORT).show();
            return;
        }

        showConfirmSelectionDialog(contactOids.size());
    }

    /**
     * Exports the selected contacts to the device.
     */
    @SuppressLint ("StaticFieldLeak")
    protected void exportContacts() {
        if (isDetached()) {
            CCLogger.error(TAG, "exportContacts: called to export contacts but fragment is detached!");
            return;
        }
        //Populate the selected contact oids
        List<String> contactOids = getSelectedContactOids();
        //If no contact oids show a message and return.
        if (contactOids == null || contactOids.isEmpty()) {
            Toast.makeText(getActivity(), R.string.contacts_my_contacts_export_no_contacts_selected_message, Toast.LENGTH_SHORT).show();
            return;
        }
        String[] oids = new String[contactOids.size()];
        contactOids.toArray(oids);
        //Exports the selected contacts to the device.
        new AsyncTask<String, Void, Boolean>() {
            /**
             * Exports the selected contacts
             */
            @Override
            protected Boolean doInBackground(String... contactOids) {
                return contactsAPIHandler.exportContacts(getContext(), contactOids, selectedAccount);
            }

            /**
             * On post execute:  Show the failure dialog if exports failed.
             */
            @Override
            protected void onPostExecute(Boolean exportResult) {
                //If this task is finished, but fragment has been removed or detached then skip post execute processing
                if (!isAdded()) {
                    CCLogger.error(TAG, "exportContacts: export finished but fragment is no longer added! Skipping...");
                    return;
                }
                //Announce results
                if (exportResult) {
                    //If we exported all results successfully let the user know the export was successful
                    Toast.makeText(getContext(), R.string.contacts_my_contacts_export_success_message, Toast.LENGTH_SHORT).show();
                    //Return to the contacts list
                    returnToContactsList();
                }
                else {
                    //Show the failure message
                    showFailureMessage();
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oids);
    }

    /**
     * Notifies user of a failure to save a contact to the phone.
     */
    protected void showFailureMessage() {
        Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_my_contacts_export_failure_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Confirmation dialog
     */
    private void showConfirmSelectionDialog(int numOfContacts) {
        //Set the contacts export title - it is possible we are not choosing all of the entries in our list
        String title = getResources().getQuantityString(R.plurals.contact_export_multiple_confirm_account_dialog_title, numOfContacts, numOfContacts);

        AlertDialogFragment alertDialogFragment = AlertDialogFragment.buildDialog(
                title,
                getResources().getString(R.string.contacts_my_contacts_export_confirm_multiple_message),
                getResources().getString(R.string.universal_confirm),
                getResources().getString(R.string.universal_cancel),
                new ExportDialogOnClickListener());

        alertDialogFragment.setCustomTitleView(R.layout._long_dialog_title);
        alertDialogFragment.show(getFragmentManager(), ALERT_DIALOG_TAG);
    }

    final void showDuplicateContactView(List<String> duplicateOids){
        if (ApplicationDelegate.isForegrounded()) {
            Bundle args = new Bundle();
            args.putParcelable("selectedAccount", selectedAccount);
            args.putStringArrayList("duplicateOids",(ArrayList<String>)duplicateOids);
            args.putStringArrayList("selectedOids",(ArrayList<String>)getSelectedContactOids());

            //If the user didn't select any contacts then we want to export them all
            Fragment fragment = new DuplicateContactListExportFragment();
            fragment.setArguments(args);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(getId(), fragment , "custom_list_fragment_tag")
                    .addToBackStack(null)
                    .commit();
        }
    }
    /**
     * Returns all of the selected contact oids
     * @return a list of selected contact oids, or all contacts if no contacts are selected - my contacts
     */
    private List<String> getSelectedContactOids() {
        Collection<IContactItem> selectedContactItems = exportSelectionHandler.isEmpty() ?
                model.getData() :
                exportSelectionHandler.getSelectedItems();

        return getContactOids(selectedContactItems);
    }

    /**
     * Returns the contact oids from the list of contactItems provided.
     */
    protected List<String> getContactOids(Collection<IContactItem> contactItems) {
        if (contactItems == null || contactItems.isEmpty()) {
            return null;
        }
        List<String> contactOids = new ArrayList<String>();
        for (IContactItem contactItem : contactItems) {
            if (contactItem instanceof ContactItem) {
                contactOids.add(((ContactItem) contactItem).getContact().getOid());
            }
        }

        return contactOids;
    }

    /**
     * Override the setNoDataResourceForModel
     * Set the empty message when no data found, by sending the empty message to
     * the base class of this method - setNoDataMessage.
     */
    @Override
    public void setNoDataResourceForModel() {
        setNoDataMessage(android.R.id.empty, getString(R.string.contacts_my_contacts_export_empty_contacts_message));
    }

    /**
     * Override onSaveInstanceState
     * Save off the instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("model", model);
        outState.putParcelable("export_selection", exportSelectionHandler);

        super.onSaveInstanceState(outState);
    }

    private class ExportDialogOnClickListener extends AlertDialogFragment.DialogOnClickListener {

        public void doPositiveClick(AlertDialogFragment fragment) {
            FragmentActivity activity = getActivity();
            if (activity instanceof ManagedPermissionActivity) {
                final Context context = getContext();
                final String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
                ((ManagedPermissionActivity) activity).getPermissionManager().requestPermissions(32, permissions, new PermissionDelegate(context, permissions) {
                    public void onPermissionGranted() {
                        if (exportSelectionHandler.size() > 0) {
                            exportSelectionHandler.confirmListSelection();
                        }
                        else {
                            exportContacts();
                        }
                    }
                }, null);
            }
        }
    }

    private Account getSelectedAccount() {
        Account acct = null;
        if (getArguments() != null) {
            // try to fetch from arguments first, but if it isn't there, try to get them from arguments[com.pelnenix.extraData]
            acct = getArguments().getParcelable("selectedAccount");
            if (acct == null && getArguments().getBundle("com.pelnenix.extraData") != null) {
                acct = getArguments().getBundle("com.pelnenix.extraData").getParcelable("selectedAccount");
            }
        }
        return acct;
    }

    @Override
    public void setupDataSourceWithParameters() {

    }

    protected void setupDataSource(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.model = savedInstanceState.getParcelable("model");
        }

        if (model == null) {
            this.model = new ContactsModel();
        }

        //set up the data source - we export from all contacts here
        model.setLoadConfirmedContacts(true);
        model.setLoadPendingContacts(false);

        ContactImageBinder bulkImageLoader = new ContactImageBinder(R.id.list_item_async_image);
        model.addDelegate(new IModelDelegate() {
            @Override
            public void modelDidCancelLoad(IModel model) {}

            @Override
            public void modelDidStartLoad(IModel model) {
                setNoDataMessage(android.R.id.empty, null);
            }

            @Override
            public void modelDidFinishLoad(IModel model) {

            }
        });

        ContactsExportDataSourceAdapter sourceAdapter = new ContactsExportDataSourceAdapter(getActivity(), bulkImageLoader);
        sourceAdapter.setModel(model);
        sourceAdapter.setDelegate(this);

        setListAdapter(sourceAdapter);
        model.loadWithMore(false);
    }

    /**
     * When an item is clicked we select the contact item and show the checkbox
     * Clicking again will unselect.
     * @param listView l The ListView where the click happened
     * @param view v The view that was clicked within the ListView
     * @param position position The position of the view in the list
     * @param id id The row id of the item that was clicked
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        IContactItem listItem = model.getItem(position);
        exportSelectionHandler.toggleSelection(listItem);
        boolean itemExists = exportSelectionHandler.containsItem(listItem);
        listView.setItemChecked(position, itemExists);
    }

    public void logMetricPageView() {
        if(getActivity() != null && getActivity().getTitle() != null){
            getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle().toString());
        }
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_LIST,
                null,
                getArguments(),
                getMetricsStringValues());
    }

    @Override
    public void onConfirmAction() {
        exportContacts();
    }

    @Override
    public void onToggleSelection() {
        resetSelectionCount();
    }

    /**
     * Once the selection is changed, we need to reset the text of the selection button.
     */
    private void resetSelectionCount() {
        int selectionSize = exportSelectionHandler.size();
        StyledMaterialButton confirmSelectionButton = getView().findViewById(R.id.cc_my_contacts_export_confirm_button);
        if (confirmSelectionButton == null) {
            return;
        }
        if (selectionSize == 0) {
            confirmSelectionButton.setText(getResources().getString(R.string.contacts_my_contacts_export_all));
        }
        else {
            confirmSelectionButton.setText(getResources().getString(R.string.contacts_my_contacts_export_selected, selectionSize));
        }
    }

    /**
     * Slide up animation.  Slides the button bar up into view.
     */
    private void animateButtonBar() {
        Animation slideUpAnimation = AnimationUtil.getSlideUpAnimation(new SlideUpAnimationListener(getView().findViewById(R.id.cc_my_contacts_export_button_container)));

        View layout = getView().findViewById(R.id.cc_my_contacts_export_button_container);
        layout.setAnimation(slideUpAnimation);
    }

    /**
     * Clears the animation once the slide up is finished
     */
    private static class SlideUpAnimationListener implements Animation.AnimationListener {
        private View layout;

        public SlideUpAnimationListener(View layout) {
            this.layout = layout;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {

        }

        public void onAnimationEnd(Animation animation) {
            layout.clearAnimation();
        }
    }

}
