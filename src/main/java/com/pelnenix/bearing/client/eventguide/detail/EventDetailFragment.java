package com.pelnenix.bearing.client.eventguide.detail;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.R;

/**
 * Opens a page of the event in the guide: the page's fragment replaces the activity's content (R.id.container),
 * and back returns to what was shown before.
 */
public class EventDetailFragment {

    public static void loadEventPage(Activity activity, String pageName, Class<? extends Fragment> fragmentClass) {
        Bundle args = new Bundle();
        args.putString("pageName", pageName);
        Fragment fragment = Fragment.instantiate(activity, fragmentClass.getName(), args);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, pageName)
                .addToBackStack(pageName)
                .commit();
    }
}
