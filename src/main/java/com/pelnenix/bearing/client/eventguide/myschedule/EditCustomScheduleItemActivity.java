/*
 * Hosts EditCustomScheduleItemFragment under a simple toolbar and holds the active event for
 * ActiveEventHelper. On first creation it places a new fragment in the container and hands it the
 * launching intent's extras, such as the oid and startDateTime set by
 * EditScheduleItemIntentBuilder. On recreation the FragmentManager restores the existing fragment
 * instead. The active event lives in a field that onSaveInstanceState passes to
 * ActiveEventHelper.saveActiveEvent.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

public class EditCustomScheduleItemActivity extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext {

    private Event event;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation; after recreation the restored fragment is
        // already in the container, so adding another would duplicate it.
        if (savedInstanceState == null) {
            showMyScheduleAddFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    private void showMyScheduleAddFragment() {
        // Skips the transaction when the activity is already finishing, so no fragment is attached
        // to a closing screen.
        if (isFinishing()) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        EditCustomScheduleItemFragment editFragment = new EditCustomScheduleItemFragment();
        // The fragment receives the intent's extras unchanged, so the keys written by the intent
        // builder are what the fragment reads.
        editFragment.setArguments(getIntent().getExtras());
        fragmentTransaction.replace(R.id.container, editFragment);
        fragmentTransaction.commit();

        showUpButton();
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_simple_toolbar;
    }

}
