/*
 * Shows the appointments screen with an AppointmentsFragment, and adds an up button unless
 * Event.isNAXEventSelected() is true.
 */
package com.pelnenix.bearing.client.eventguide.guide.view;

import android.os.Bundle;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.GuideActivity;

public class AppointmentsActivity extends GuideActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if(!Event.isNAXEventSelected()){
            showUpButton();
        }

        // After recreation the fragment manager restores the existing fragment, so it is only
        // added on a fresh start.
        if (savedInstanceState == null)
        {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, new AppointmentsFragment(), "invitations_fragment_tag")
					.commit();
        }
	}

}
