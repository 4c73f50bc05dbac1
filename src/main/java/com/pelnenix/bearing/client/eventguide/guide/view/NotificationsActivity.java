/*
 * Shows either the activity feed's tabs fragment or the notifications fragment, picked by the host
 * of the launching intent's data URI, and passes the intent extras to it as arguments. When
 * Event.isNAXEventSelected() is true, going back plays a left-to-right slide transition.
 */
package com.pelnenix.bearing.client.eventguide.guide.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.ActivityFeedTabsFragment;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.NotificationsFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.GuideActivity;

public class NotificationsActivity extends GuideActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

      // On recreation the fragment manager restores the earlier fragment, so a new one is only
      // created here.
      if (savedInstanceState == null) {
      // nx://eventCompass shows the activity feed's tabs, nx://notifications the notifications
      Fragment fragment = getIntent().getData() != null && getString(R.string.cc_data_host_event_compass)
          .equals(getIntent().getData().getHost()) ? new ActivityFeedTabsFragment() : new NotificationsFragment();
      // A null data URI or any other host falls through to NotificationsFragment, which then gets
      // the same extras.
      fragment.setArguments(getIntent().getExtras());
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.container, fragment,
              "notifications_fragment_tag")
          .commit();
    }
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    if(Event.isNAXEventSelected())
    {
      overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }
  }
}
