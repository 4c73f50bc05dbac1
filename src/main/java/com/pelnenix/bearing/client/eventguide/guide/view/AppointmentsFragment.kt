/*
 * Invitations list variant with a floating action button for creating an appointment. The button
 * is shown at view creation only when the page has content and the user is authenticated. After
 * that, it follows local broadcasts about the empty state. The receiver is built and registered in
 * onStart, then unregistered and dropped in onStop, so it listens only while the fragment is
 * started.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentRequirements
import com.pelnenix.bearing.client.eventguide.invitations.view.InvitationsFragment
import com.pelnenix.view.StyledFloatingActionButton

class AppointmentsFragment : InvitationsFragment() {

    private var fab: StyledFloatingActionButton? = null
    private var receiver: BroadcastReceiver? = null

    override fun getContentId(): Int = R.layout.appointments_recyclerview_layout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        fab = view?.findViewById<StyledFloatingActionButton>(R.id.list_floating_action_button)
        // Each tap passes the invitations url to the appointment creation flow.
        fab?.setOnClickListener { AppointmentRequirements.handleAppointmentCreationRequest("nx://invitations") }

        // Show the floating action button for authenticated users only and if the list isn't empty
        if (!isPageEmpty && AuthenticationHelper.isAuthenticated()) {
            fab?.show()
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        if (receiver == null) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // A broadcast without the extra is treated as the empty state showing, which
                    // hides the button.
                    val emptyViewActionShowing = intent.getBooleanExtra("com.pelnenix.empty_state_visible", true)
                    showFloatingActionButton(!emptyViewActionShowing)
                }
            }
        }
        // Local copies of the properties let the null checks smart-cast them.
        val activity = activity
        val receiver = receiver
        if (activity != null && receiver != null) {
            val filter = IntentFilter()
            filter.addAction("com.pelnenix.empty_state_action")
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter)
        }
    }

    override fun onStop() {
        val activity = activity
        val receiver = receiver
        if (activity !=null && receiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver)
        }
        // Clearing the receiver makes the next onStart build a fresh one.
        this.receiver = null
        super.onStop()
    }

    private fun showFloatingActionButton(show:Boolean) {
        if (show) {
            fab?.show()
        } else {
            fab?.hide()
        }
    }

    /**
     * Only delegates to the superclass.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
