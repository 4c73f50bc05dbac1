/*
 * Tracks which Event a screen works on. An activity implementing IActiveEventContext holds it, and
 * it travels through saved state and intent extras under the key com.pelnenix.activeEvent.
 * initActiveEvent reads it back, saveActiveEvent writes it out, bundleActiveEvent adds it to
 * extras for the next screen, and lookups fall back to Event.getSelectedEvent() when none is set.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.model.Event;

@Deprecated
public abstract class ActiveEventHelper {

	@Deprecated
	public static interface IActiveEventContext {
		void setActiveEvent(Event event);
		Event getActiveEvent();
	}

	/**
	 * Saved state takes priority over the intent; with neither, the context gets null and false is
	 * returned.
	 */
	public static boolean initActiveEvent(Bundle savedInstanceState, Intent intent, IActiveEventContext context) {
		Event res=null;
		if (savedInstanceState!=null) {
			res = savedInstanceState.getParcelable("com.pelnenix.activeEvent");
		}else if (intent.hasExtra("com.pelnenix.activeEvent")) {
			res = intent.getParcelableExtra("com.pelnenix.activeEvent");
		}

		context.setActiveEvent(res);
		
		return res!=null;
	}

	public static void saveActiveEvent(Bundle out, IActiveEventContext context) {
		out.putParcelable("com.pelnenix.activeEvent", context.getActiveEvent());
		context.getActiveEvent();
	}
	
	/**
	 * Unless the fragment's activity implements the interface and holds an event, the selected
	 * event is returned.
	 */
	public static Event getActiveEvent(Fragment fragment) {
		Event res=null;
		if (fragment.getActivity() instanceof IActiveEventContext) {
			IActiveEventContext context = (IActiveEventContext)fragment.getActivity();
			res = context.getActiveEvent();
		}		
		
		return res!=null ? res:Event.getSelectedEvent();
	}

	public static Event getActiveEvent(Context context) {
		Event res=null;
		if (context instanceof IActiveEventContext) {
			IActiveEventContext aecontext = (IActiveEventContext)context;
			res = aecontext.getActiveEvent();
		}		
		
		return res!=null ? res:Event.getSelectedEvent();
	}
	
	/**
	 * A null bundle is replaced by a new one; a context not implementing the interface gets the
	 * bundle back without the event.
	 */
	public static Bundle bundleActiveEvent(Context context, Bundle extras) {
		if (extras==null)
			extras = new Bundle();
		if (context instanceof IActiveEventContext) {
            IActiveEventContext aecontext = (IActiveEventContext)context;
            extras.putParcelable("com.pelnenix.activeEvent", aecontext.getActiveEvent());
        }
        
		return extras;
	}
}
