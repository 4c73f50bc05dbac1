/*
 * Picks one debug screen from the host part of the launching intent's data URI and places it in
 * the container view. The intent's extras become the fragment's arguments, and this happens only
 * on first creation.
 */
package com.pelnenix.bearing.client.debug;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.debug.fragment.DebugDatabaseFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugFeatureFlagsFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugGameFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugImageCropperPrototype;
import com.pelnenix.bearing.client.debug.fragment.DebugImageCropperResultFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugPushNotificationsFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugSmartNetworkingFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugSyncFragment;
import com.pelnenix.bearing.client.debug.fragment.DiagnosticFragment;
import com.pelnenix.bearing.widget.GuideActivity;

public class DebugActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment it already holds, so adding
        // another here would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = null;
            // The intent must carry a data URI. Its host is compared in turn against host strings
            // from resources until one matches.
            String host = getIntent().getData().getHost();

            if (host.equals(getString(R.string.cc_data_host_debug))) {
                fragment = new DiagnosticFragment();
            } else if (host.equals(getString(R.string.cc_data_host_debug_smart_networking))) {
                fragment = new DebugSmartNetworkingFragment();
            } else if (host.equals(getString(R.string.cc_data_host_debug_database))) {
                fragment = new DebugDatabaseFragment();
            } else if (host.equals(getString(R.string.cc_data_host_debug_push_notifications))) {
                fragment = new DebugPushNotificationsFragment();
            } else if (host.equals(getString(R.string.cc_data_host_debug_feature_flags))) {
                fragment = new DebugFeatureFlagsFragment();
            } else if (host.equals(getString(R.string.cc_data_host_debug_game))) {
                fragment = new DebugGameFragment();
            } else if (host.equals(getString(R.string.cc_data_host_debug_image_cropper_prototype))) {
                fragment = new DebugImageCropperPrototype();
            } else if (host.equals(getString(R.string.cc_data_host_debug_image_cropper_prototype_result))) {
                fragment = new DebugImageCropperResultFragment();
            } else if (host.equals(getString(R.string.cc_data_host_debug_sync))) {
                fragment = new DebugSyncFragment();
            }

            // A host that matches none of the resources leaves fragment null, so nothing is added
            // and the container stays empty.
            if (fragment != null) {
                Bundle args = getIntent().getExtras();
                // The whole extras bundle is passed through unchanged, so each fragment reads
                // whichever keys it needs from it.
                if(args != null) { fragment.setArguments(args); }
                // replace removes whatever is already in R.id.container, and the fixed tag lets
                // other code look the screen up with findFragmentByTag.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "debug_fragment_tag").commit();
            }
        }
    }
}
