/*
 * Asks for the current user to be shown on an event's attendee list, with a toast instead when no
 * network is available. When online, it builds a callback that hides the button and shows the
 * optional progress bar while the request runs. It then passes that callback, plus the ViewModel
 * itself as the coroutine scope, to AttendeeVisibilityRequest. Work started in that scope is tied
 * to the job, which is cancelled when the ViewModel is cleared.
 */
package com.pelnenix.bearing.client.eventguide.controller.attendeelist.ui

import android.arch.lifecycle.ViewModel
import android.view.View
import android.widget.Toast

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.attendees.presentation.AttendeeVisibilityRequest
import com.pelnenix.bearing.net.NetworkAvailabilityCheck
import com.pelnenix.util.coroutines.Dispatchers

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class HiddenAttendeePromptViewModel : ViewModel(), CoroutineScope {
    /**
     * Parent job for coroutines started in this scope; cancelling it in onCleared cancels them all
     * together.
     */
    private val job = Job()

    /**
     * Coroutines started here run on the Main dispatcher of the project's Dispatchers object, so
     * callbacks may touch views directly.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun makeMeVisible(eventOid: String, makeMeVisibleButton : View, progressBar: View?) {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            Toast.makeText(ApplicationDelegate.getContext(), R.string.universal_connection_failure, Toast.LENGTH_LONG).show()
        } else {
            // Swaps the button for the progress bar while the request runs
            val visibilityCallback = object : AttendeeVisibilityRequest.IAttendeeVisibilityCallback {
                override fun onRequestStart() {
                    makeMeVisibleButton.visibility = View.INVISIBLE
                    progressBar?.visibility = View.VISIBLE
                }

                override fun onRequestSucceeded() = onRequestFinished(true)

                override fun onRequestFailed() = onRequestFinished(false)

                // Hides the progress bar either way; on success the button stays gone, on failure
                // it comes back so the user can try again.
                fun onRequestFinished(success: Boolean) {
                    progressBar?.visibility = View.GONE
                    makeMeVisibleButton.visibility = if (success) View.GONE else View.VISIBLE
                }
            }
            // Here `this` is the ViewModel, not the callback, so the request runs under the job
            // above; true asks to be shown.
            AttendeeVisibilityRequest(eventOid, visibilityCallback).toggleShowOnAttendeeList(true, this)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels coroutines started in this scope so they stop once the screen's ViewModel is
        // gone.
        job.cancel()
    }
}
