package com.pelnenix.bearing.client.eventguide.guide.view;

import android.os.Bundle;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.NotificationsFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.GuideActivity;

public class NotificationsActivity extends GuideActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

      if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.container, new NotificationsFragment(),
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
