/*
 * Turns an intent's navigator URL into a detail screen placed in R.id.container. openFragment
 * parses the query parameters and checks GroupRestriction off the main thread. It then picks a
 * fragment from the host and tableName, or hands maps and surveys off to their own screens. Query
 * parameters, extras and the URL go into the fragment's arguments, and the fragment replaces the
 * container's content unless the same URL is already shown. Two flags survive recreation so that
 * onCreate reloads only when an earlier load never completed. All loading runs in the activity's
 * own scope, which onDestroy cancels.
 */
package com.pelnenix.bearing.client.eventguide.detail

import android.content.Intent
import android.os.Bundle
import android.support.annotation.VisibleForTesting
import android.support.v4.app.Fragment

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.ContactablePersonDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.LocationDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.OrganizationDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.PageDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.PersonDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.fragment.SessionDetailFragment
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAAskQuestionFragment
import com.pelnenix.bearing.client.eventguide.grouprestriction.RestrictedContentFragment
import com.pelnenix.bearing.client.eventguide.map.MapDispatchActivity
import com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.EditNotesFragment
import com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.MyNoteDetailFragment
import com.pelnenix.bearing.client.model.GroupRestriction
import com.pelnenix.bearing.client.model.Survey
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.navigation.NavigatorUrl
import com.pelnenix.bearing.widget.GuideActivity
import com.pelnenix.pollingsdk.client.SurveyHelper
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

/**
 * Shows the detail screen for an item opened by a navigator URL.
 * See [GuideActivity].
 *
 */
class DetailActivity : GuideActivity(), CoroutineScope by CoroutineScope(Dispatchers.Main) + SupervisorJob() + CoroutineName("DetailActivity") {
    /**
     * False from the start of openFragment's work until its coroutine completes, true afterwards,
     * including when no fragment was chosen; an early return before the coroutine leaves it false.
     */
    @VisibleForTesting
    var isLoadingFinished = false
    /**
     * Back-stack choice of the latest load, kept so a reload after recreation uses the same value.
     */
    private var shouldAddToBackStack = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedInstanceState?.let {
            isLoadingFinished = it.getBoolean("isLoadingFinished")
            shouldAddToBackStack = it.getBoolean("shouldAddToBackStack")
        }

        // If the earlier load finished, the restored fragment manager already holds the fragment,
        // so loading again would duplicate it.
        if (!isLoadingFinished) {
            openFragment(intent, shouldAddToBackStack)
        }
    }

    public override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        // Updates getIntent() to the newest URL; later URLs are pushed on the back stack so Back
        // returns to the previous detail.
        setIntent(newIntent)
        openFragment(newIntent, true)
    }

    @VisibleForTesting
    fun hasSameNXUrl(oldFrag: Fragment?, frag: Fragment): Boolean {
        // Both values null counts as equal; with no fragment shown, oldNX is null while the new
        // one carries nxUrl, so the result is false.
        val oldNX = oldFrag?.arguments?.getString("nxUrl")
        val newNX = frag.arguments?.getString("nxUrl")
        return oldNX.equals(newNX, ignoreCase = false)
    }

    private fun openFragment(intent: Intent, addToBackStack: Boolean) {
        // Without data there is nothing to open, and both flags keep their previous values.
        val intentData = intent.data ?: return
        isLoadingFinished = false
        shouldAddToBackStack = addToBackStack

        val qMap = NavigatorUrl.parseQueryParameters(intent.dataString)
        val tableName = qMap["tableName"]
        val oid = qMap["oid"]
        val host: String? = intentData.host
        // The host decides the fragment type, so without it nothing is loaded and
        // isLoadingFinished stays false.
        if (host.isNullOrEmpty()) {
            CCLogger.warn(DetailActivity::class.java,
                "openFragment : onPostExecute",
                "Intent host was null - returning from DetailActivity.")
            return
        }

        // Runs on the main thread; only the restriction check and the survey lookup switch to IO.
        launch {

            val allowShowFrag = withContext(Dispatchers.IO) {
                // Consult GroupRestriction
                GroupRestriction.isUserAllowedToViewEntity(tableName, oid)

            }

            // A restriction replaces whatever the host and table would have chosen.
            val fragment: Fragment? = if (!allowShowFrag) {
                // If restrictions in place, change fragment to RestrictedContent
                RestrictedContentFragment()
            } else {
                when (host) {
                    getString(R.string.cc_data_host_detail), getString(R.string.cc_data_host_person_detail) -> {
                        when (tableName) {
                            "pages" -> PageDetailFragment()
                            "schedule_items" -> AppointmentDetailFragment()
                            "locations" -> LocationDetailFragment()
                            "people" -> PersonDetailFragment()
                            "contacts", "attendees" -> ContactablePersonDetailFragment()
                            "organizations" -> OrganizationDetailFragment()
                            "activities" -> SessionDetailFragment()
                            "maps" -> {
                                // Maps open in MapDispatchActivity with the same data and extras,
                                // and no fragment is shown here.
                                val mapIntent = Intent(this@DetailActivity, MapDispatchActivity::class.java)
                                if (intent.extras != null) {
                                    mapIntent.putExtras(intent.extras!!)
                                }
                                mapIntent.data = intent.data
                                startActivity(mapIntent)
                                //Finish if this activity has no fragment of its own to show.
                                if (supportFragmentManager != null && supportFragmentManager.findFragmentById(R.id.container) == null) {
                                    finish()
                                }
                                null
                            }
                            "surveys" -> {
                                //Surveys are launched directly instead of being shown in a fragment.
                                if (!oid.isNullOrEmpty()) {
                                    // The survey is read on IO, then launched directly; no
                                    // fragment results.
                                    val survey = withContext(Dispatchers.IO) {
                                        SyncObject.findFirstByOid(Survey::class.java, oid)
                                    }
                                    SurveyHelper(survey, null, this@DetailActivity).launchSurvey()
                                }
                                null
                            }
                            else -> null
                        }
                    }
                    getString(R.string.cc_data_host_notes_detail) -> MyNoteDetailFragment()
                    getString(R.string.cc_data_host_notes_edit) -> EditNotesFragment()
                    getString(R.string.cc_data_host_question_submission) -> SessionLiveQAAskQuestionFragment()

                    else ->
                         null
                }
            }

            // Order matters: query values go in first, then extras overwrite equal keys, then
            // nxUrl is set last. For example, query oid=5 with an extra oid of 7 gives oid 7.
            fragment?.let { frag ->
                val args = Bundle()
                for ((key, value) in qMap) {
                    args.putString(key, value)
                }
                if (intent.extras != null) {
                    args.putAll(intent.extras)
                }
                args.putString("nxUrl", intent.dataString)
                frag.setArguments(args)

                // The coroutine may resume after the activity is finishing or destroyed; no
                // transaction is started then.
                if (supportFragmentManager != null && !supportFragmentManager.isDestroyed && !isFinishing) {
                    val oldFrag = supportFragmentManager.findFragmentById(R.id.container)
                    //Don't load a fragment identical to the one already shown
                    if (hasSameNXUrl(oldFrag, frag)) {
                        // Leaves only the let block, so isLoadingFinished below is still set to
                        // true.
                        return@let
                    }
                    val fm = supportFragmentManager
                    val ft = fm.beginTransaction()
                    ft.replace(R.id.container, frag, "detail_fragment_tag")
                    if (addToBackStack) {
                        ft.addToBackStack(null)
                    }
                    // The load can finish after state was saved, where a plain commit would throw
                    // IllegalStateException.
                    ft.commitAllowingStateLoss()
                }
            }
            // Reached for every outcome of the coroutine: fragment shown, skipped, or none chosen.
            isLoadingFinished = true
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // When this request returns and the container is still empty, there is nothing left to
        // show, so the activity closes.
        if (requestCode == 2937) {
            //Finish if no fragment is shown once the request returns.
            if (supportFragmentManager != null && supportFragmentManager.findFragmentById(R.id.container) == null) {
                finish()
            }
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate to decide whether the load must be repeated.
        outState.putBoolean("isLoadingFinished", isLoadingFinished)
        outState.putBoolean("shouldAddToBackStack", shouldAddToBackStack)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending loads so they don't run fragment transactions or start screens after
        // destruction.
        cancel()
    }

    companion object
}
