/*
 * Sends the question as a suspending block run in a coroutine scope. The POST body comes from
 * buildJSONBody, and the request is awaited on the IO dispatcher before handling resumes in the
 * calling context. The progress dialog is dismissed first. A 201 Created status then sets
 * RESULT_OK and finishes the activity, while any other status re-enables the submit button and
 * shows a no-connection dialog.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa

import android.app.Activity

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.util.coroutines.Dispatchers

import java.net.HttpURLConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Posts the question to the given url; finishes the activity on success, otherwise shows an error dialog.
 */
internal class SessionLiveQAAskQuestionFragmentSubmitQuestionInlinedLetLambda1(
        private val url: String,
        private val fragment: SessionLiveQAAskQuestionFragment,
        private val question: String) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val httpResult = withContext(Dispatchers.getIO()) {
            CompassHttpClient.getInstance().post(url, buildJSONBody(question), null as org.json.JSONObject?).waitForResponse() }

        // Dismissed before the status check so it closes on both outcomes; if there is no activity
        // or no fragment under that tag, this does nothing.
        val progressDialog = fragment.activity
                ?.supportFragmentManager
                ?.findFragmentByTag("progressDialogTag") as SessionLiveQAAskQuestionFragment.ProgressDialogFragment?
        progressDialog?.dismiss()

        // Only 201 counts as success; a 200 OK, for example, still takes the error branch.
        if (httpResult.statusCode == HttpURLConnection.HTTP_CREATED) {
            fragment.activity?.setResult(Activity.RESULT_OK)
            fragment.activity?.finish()
        } else {
            fragment.enableSubmitButton()
            AlertDialogFragment.buildAndShowDialog(
                    R.string.live_q_a_question_no_connection_title,
                    R.string.live_q_a_question_no_connection_message,
                    android.R.string.ok,
                    fragment.activity,
                    null)
        }
    }
}
