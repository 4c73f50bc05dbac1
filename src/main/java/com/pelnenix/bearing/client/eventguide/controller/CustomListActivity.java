package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactListExportFragment;
import com.pelnenix.bearing.client.eventguide.contacts.export.DuplicateContactListExportFragment;
import com.pelnenix.bearing.client.eventguide.contacts.view.fragment.MyContactsListFragment;
import com.pelnenix.bearing.client.eventguide.contacts.view.fragment.PendingContactsListFragment;
import com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui.AttendeeListFragment;
import com.pelnenix.bearing.client.eventguide.map.list.ItemsAtLocationFragment;
import com.pelnenix.bearing.client.eventguide.schedule.BaseScheduleListFragment;
import com.pelnenix.bearing.client.eventguide.search.FullTextSearchFragment;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.Hashtable;

/**
 * Displays all the contents defined in the hub.  The contents will
 * be displayed in a standard list format.  The look will be defined in the hub based
 * on the items selected in the custom list screen
 */
public class CustomListActivity extends GuideActivity {

    /**
     * This is static, so it is shared by every instance of this activity. It holds the URI of the
     * fragment last opened, which is used to skip repeated intents.
     */
    private static Uri data;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh start, the first fragment is not added to the back stack, so Back leaves the
        // activity. On restore, only the URI is reloaded, and the fragment manager restores the
        // fragment itself.
        if (savedInstanceState == null) {
            data = getIntent().getData();
            openFragment(getIntent(), false);
        } else { // restoring from a saved instance state
            data = savedInstanceState.getParcelable("saved_data");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (data != null) {
            outState.putParcelable("saved_data", data);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This runs before the duplicate check, so getIntent always returns the latest intent even
        // when it is ignored.
        setIntent(intent);
        // A URI equal to the one shown opens nothing, so repeated taps do not stack copies.
        if (isSameIntent(intent)) {
            return;
        }

        // store data and open fragment
        data = intent.getData();
        // The transaction is added to the back stack so Back returns to the previous list.
        openFragment(intent, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // call the superclass and pop the last fragment off
        // of the back stack and clear the cached data.
        int count = this.getSupportFragmentManager().getBackStackEntryCount();
        // The count is taken before super pops an entry. If one existed, the container now shows
        // the previous fragment, and its banner need is checked again.
        super.onBackPressed();
        if (count > 0) {
            checkShouldShowBannerFragment(this.getSupportFragmentManager().findFragmentById(R.id.container));
        }
        // Cleared so that reopening the same URI after Back is not treated as a duplicate.
        data = null;
    }

    /**
     * Used to check if a new Intent is the same as the one being processed.
     *
     * @param intent The new Intent to compare with the current Intent
     * @return true if they are the same, otherwise false.
     */
    private boolean isSameIntent(Intent intent) {
        // The intents are equal only when both URIs are non-null and compare equal.
        return (data != null) && (intent.getData() != null) && (data.compareTo(intent.getData()) == 0);
    }

    /**
     * Opens the fragment depending on the host value found in the Intent.
     *
     * @param intent The Intent used to calculate which fragment should be opened.
     * @param addToBackStack true to add the transaction to the back stack.
     */
    private void openFragment(Intent intent, boolean addToBackStack) {

        // Without a data URI, nothing is opened and the banner is not rechecked.
        if (intent.getData() == null) {
            return;
        }

        // get the host and use it to determine which fragment to display
        String host = intent.getData().getHost();

        Fragment fragment = null;

        // determine which fragment to open
        if (host.equals(getString(R.string.cc_data_host_custom_list))) {
            fragment = new CustomListFragment();
        } else if (host.equals(getString(R.string.cc_data_host_contacts))) {
            fragment = new MyContactsListFragment();
        } else if (host.equals(getString(R.string.cc_data_host_contacts_export))) {
            fragment = new ContactListExportFragment();
        } else if (host.equals(getString(R.string.cc_data_host_pending_contacts))) {
            fragment = new PendingContactsListFragment();
        } else if (host.equals(getString(R.string.cc_data_host_duplicate_contact_export))) {
            fragment = new DuplicateContactListExportFragment();
        } else if (host.equals(getString(R.string.cc_data_host_attendees))) {
            fragment = new AttendeeListFragment();
        } else if (host.equals(getString(R.string.cc_data_host_items_at_location))) {
            fragment = new ItemsAtLocationFragment();
        } else if (host.equals(getString(R.string.cc_data_host_multi_level_list)) || host.equals(getString(R.string.cc_data_host_list))
                || host.equals(getString(R.string.cc_data_host_list_with_search))) {
            fragment = new MultilevelListFragment();
        } else if (host.equals(getString(R.string.cc_data_host_full_text_search))) {
            fragment = new FullTextSearchFragment();
        } else if (host.equals(getString(R.string.cc_data_host_filtered_schedule_activities))) {
            fragment = new BaseScheduleListFragment();
        }

        // make sure that fragment was created
        if (fragment != null) {

            // get all params from nxUrl
            String uri = intent.getDataString();
            // Each query parameter becomes a string argument. Intent extras go in as one nested
            // bundle so their keys cannot clash with them.
            Hashtable<String, String> params = NavigatorUrl.parseQueryParameters(uri);

            // set all params to extras
            Bundle extras = new Bundle();
            for (String key : params.keySet()) {
                extras.putString(key, params.get(key));
            }

            // put any extras on intent bundle into fragment
            if (intent.getExtras() != null) {
                Bundle passedExtras = intent.getExtras();
                extras.putBundle("com.pelnenix.extraData", passedExtras);
            }

            // set all extras to arguments
            fragment.setArguments(extras);

            // open the fragment
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The fragment's tag is the URI string. Both callers set data before calling this
            // method.
            transaction.replace(R.id.container, fragment, data.toString());
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }

        // This also runs when no fragment was created. On a phone, that removes any banner.
        checkShouldShowBannerFragment(fragment);
    }

    /**
     * Appends the banner fragment if we're on a phone and on the custom list fragment..
     * @param fragment The currently visible fragment.
     */
    private void checkShouldShowBannerFragment(Fragment fragment) {
        // on a phone we need to include the banner under some conditions.
        if (!ApplicationDelegate.isTablet()) {
            // The banner is shown only under CustomListFragment, and only when the layout has a
            // banner slot. Tablets are never changed.
            if (fragment instanceof CustomListFragment && findViewById(R.id.sm_layout_banner) != null) {
                exchangeFragmentByTag(new BannerFragment(), BannerFragment.BANNER_TAG,
                        R.id.sm_layout_banner);
            } else {
                Fragment bannerFragment = getSupportFragmentManager().findFragmentByTag(BannerFragment.BANNER_TAG);
                if (bannerFragment != null) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(bannerFragment)
                            .commit();
                }
            }
        }
    }
}
