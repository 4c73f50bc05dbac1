/*
 * Settings screen that shows the settings layout under a toolbar with an up button and carries an
 * active event. It implements the active-event context interface so the event lives in this
 * activity's field. During creation it hands the saved state, the launch intent and itself to the
 * helper.
 */
package com.pelnenix.bearing.client.eventguide.settings;

import android.os.Bundle;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

public class SettingsActivity extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext {
  private Event event;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The base class runs first so the toolbar exists before the up button is shown.
    super.onCreate(savedInstanceState);

    // Show back button.
    showUpButton();

    // initialize the activeEvent context.
    ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
  }

  @Override
  protected int specifyContentViewId() {
    return R.layout.settings_layout;
  }

  @Override
  public Event getActiveEvent() {
    return event;
  }

  @Override
  public void setActiveEvent(Event event) {
    // This is the only place the event field is written; getActiveEvent returns null until it is
    // called.
    this.event = event;
  }
}
