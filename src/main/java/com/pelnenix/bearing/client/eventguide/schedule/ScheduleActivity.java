/*
 * Routes schedule deep-link intents to a fragment chosen by the URI host. The activities host
 * opens ScheduleTabsFragment with the link as its filter string. The my-schedule host opens one of
 * two tab controllers depending on two feature flags. The invitations host opens
 * ScheduleTabsFragment on the invitations tab. Intent extras are merged into the arguments and the
 * fragment replaces the container. A new intent reloads only when its URI points to a different
 * tab than the current one.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.MyScheduleTabsController;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.NestedMyScheduleTabsController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.Locale;

public class ScheduleActivity extends GuideActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a restore, the fragment manager re-creates the existing fragment, so the fragment
        // is opened only on a fresh create.
        if(savedInstanceState==null) {
            openFragment(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // openFragment reads the host of the intent data, so intents without data are ignored.
        if(intent.getData()==null) return;
        // Compares against the current intent's data; a link to the tab already shown keeps the
        // present fragment.
        if(scheduleNxUrlCompare(getIntent().getData(),intent.getData())) return;
        // Must come before openFragment, which reads getIntent() for the filter string and the
        // transaction tag.
        setIntent(intent);
        openFragment(intent);
    }

    private void openFragment(Intent intent) {
        String host = intent.getData().getHost();
        Fragment fragment = null;

        Bundle arguments = new Bundle();

        if(host.equals(getString(R.string.cc_data_host_schedule_activities))) {
            setTitle(getString(R.string.schedule_schedule_tab_title));

            ScheduleTabsFragment tabsFragment = new ScheduleTabsFragment();

            // A numeric "tab" query value becomes an int "tab" extra; it reaches the fragment
            // through the putAll of extras below.
            String tab = intent.getData().getQueryParameter("tab");
            if(tab != null) {
            	try {
            		intent.putExtra("tab", Integer.parseInt(tab));
            	} catch (NumberFormatException e) {
            		// non-numeric tab value; keep the default tab
            	}
            }

            arguments.putString("filterQueryString", getIntent().getDataString());

            fragment = tabsFragment;
        } else if(host.equals(getString(R.string.cc_data_host_schedule_myschedule))) {
            setTitle(getString(R.string.schedule_my_schedule_tab_title));
            if (ApplicationSettings.isFeatureEnabled("attendee_appointments")
                    && Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)) {
                fragment = new NestedMyScheduleTabsController();
            } else {
                fragment = new MyScheduleTabsController();
            }
            // Intent extras are copied into the arguments after this, so a "tab" extra overrides
            // the value set here.
            arguments.putString("tab", getString(R.string.schedule_my_schedule_tab_title));
        } else if (host.equals(getString(R.string.cc_data_host_invitations))) {
            setTitle(getString(R.string.profile_nav_appointments));
            ScheduleTabsFragment tabsFragment = new ScheduleTabsFragment();
            fragment = tabsFragment;
            arguments.putInt("tab", R.id.invitations_tab);
        }

        if(fragment != null) {
            if(intent.getExtras() != null) {
                arguments.putAll(intent.getExtras());
            }

            fragment.setArguments(arguments);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Tags the fragment with the full data URI of the current intent.
            transaction.replace(R.id.container, fragment, getIntent().getData().toString());
            transaction.commit();
        }
    }

    /**
     * Returns true when both URIs are null, when they are equal, or when their tab keys match; for
     * example, "?tab=My Schedule" and "?tab=myschedule" both give the key "myschedule".
     */
    public boolean scheduleNxUrlCompare(Uri uri1,Uri uri2){
        // Returns true when both URLs are null, equal, or point to the same tab
        boolean result=true;
        if(uri1==null&&uri2==null){
            return true;
        }
        if(uri1==null||uri2==null){
            return false;
        }
        if(!uri1.equals(uri2)&&!(getTabKeyFromNxUrl(uri1).equals(getTabKeyFromNxUrl(uri2)))){
            return false;
        }

        return  result;
    }

    /**
     * A "tab" query parameter wins; it is lower-cased and all whitespace is removed. Without it,
     * the key is the invitations host or the my-schedule host when "://host" appears in the URI,
     * checked in that order. Any other URI falls back to the activities host.
     */
    public String getTabKeyFromNxUrl(Uri uri) {
        if(uri == null) return null;
        if (uri.getQueryParameter("tab") != null) {
            return uri.getQueryParameter("tab").toLowerCase().replaceAll("\\s+", "");
        }else if(uri.toString().toLowerCase(Locale.ROOT).contains("://"+getResources().getString(R.string.cc_data_host_invitations).toLowerCase(Locale.ROOT))){
            return getResources().getString(R.string.cc_data_host_invitations).toLowerCase(Locale.ROOT);
        }else if (uri.toString().toLowerCase(Locale.ROOT).contains("://"+getResources().getString(R.string.cc_data_host_schedule_myschedule).toLowerCase(Locale.ROOT))){
            return getResources().getString(R.string.cc_data_host_schedule_myschedule).toLowerCase(Locale.ROOT);
        }else{
            return getResources().getString(R.string.cc_data_host_schedule_activities).toLowerCase(Locale.ROOT);
        }
    }

}
