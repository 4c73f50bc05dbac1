/*
 * Routes an incoming deep-link intent to one of two messaging fragments, chosen by the host of its
 * data URI, and places that fragment in the container view. Both the launch intent and later
 * intents sent to the running activity go through openFragment, and each fragment receives intent
 * data as a nested bundle under one shared argument key.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.MyMessagesRecyclerFragment;
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.SendMessageFragment;
import com.pelnenix.bearing.widget.GuideActivity;

public class MyMessagesActivity extends GuideActivity{

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On recreation the fragment manager restores the previous fragment, so a new one is added
    // only on first creation.
    if (savedInstanceState == null) {
      openFragment(getIntent());
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    openFragment(intent);
  }

  private void openFragment(Intent intent) {
    if (intent.getData() == null) {
      //Not sure what this modal is, bail out.
      return;
    }

    String host = intent.getData().getHost();
    Fragment fragment = null;
    Bundle args = new Bundle();
    if (host.equals(getString(R.string.cc_data_host_inbox))) {
      fragment = new MyMessagesRecyclerFragment();
      if (intent.getExtras() != null) {
        args.putBundle("com.pelnenix.extraData", intent.getExtras());
      }
    } else if (host.equals(getString(R.string.cc_data_host_send_message))) {
      fragment = new SendMessageFragment();
      // Unlike the inbox branch, only the channel_bundle extra is passed on, and it is stored even
      // when that extra is absent.
      args.putBundle("com.pelnenix.extraData", intent.getBundleExtra("channel_bundle"));
    }

    if (fragment == null) {
      return;
    }

    fragment.setArguments(args);
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.container, fragment, "my_messages_fragment_tag")
        .commit();
  }

}
