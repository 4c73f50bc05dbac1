/*
 * Shows the signed-in user's own screen. A data-bound header view replaces the default action bar,
 * and a list fragment fills the container. The header and the menu items lead to the profile,
 * profile settings, login or logout, depending on whether the user is authenticated. Between
 * onStart and onStop a local broadcast receiver is registered, and it rebuilds the header view
 * model whenever a user-updated action arrives. onResume also rebuilds the header view model, so
 * changes made on other screens show when the user returns.
 */
package com.pelnenix.bearing.client.eventguide.me.view

import android.app.ActionBar
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.databinding.DataBindingUtil
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.Menu
import android.view.MenuItem

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeHeaderViewModel
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.databinding.ViewMeHeaderBinding
import com.pelnenix.bearing.widget.GuideActivity

/**
 * Activity class for the Me screen
 */
class MeActivity : GuideActivity() {

    companion object {
        /**
         * The receiver refreshes the header only for broadcasts whose action equals this exact
         * string.
         */
        private const val BROADCAST_RECEIVER_NOTIFY_INTENT_FILTER = "com.pelnenix.userUpdated"
    }

    /**
     * Created once and kept after onStop, so each onStart registers the same instance again.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * Stays null until initUserToolbar runs, and updateUserToolbar uses that null to choose
     * between rebinding and inflating.
     */
    private var viewBinding: ViewMeHeaderBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideProgressBarIndeterminateOnActionBar()

        // Hidden because the bound header view is installed as the support action bar instead.
        supportActionBar?.hide()
        initUserToolbar(MeHeaderViewModel(User.getInstance()))

        // After recreation the fragment manager restores the existing list fragment, so replacing
        // it here again would build a second instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, MeListFragment(), MeListFragment.ME_LIST_FRAGMENT_TAG)
                    .commit()
        }
    }

    override fun onStart() {
        super.onStart()
        registerBroadcastReceiver()
    }

    override fun onResume() {
        // A fresh view model is built from the current User singleton so that edits or a login
        // made elsewhere appear.
        updateUserToolbar(MeHeaderViewModel(User.getInstance()))
        super.onResume()
    }

    override fun onStop() {
        unregisterBroadcastReceiver()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the newest intent so that later getIntent calls return it rather than the one
        // that first started the activity.
        setIntent(intent)
    }

    //region Menu stuff
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.me_header_menu, menu)
        // Authenticated users see view, edit and logout; everyone else sees only login.
        // invalidateOptionsMenu in updateUserToolbar reruns this check.
        if (AuthenticationHelper.isAuthenticated()) {
            menu.findItem(R.id.action_login).isVisible = false
        } else {
            menu.findItem(R.id.action_view).isVisible = false
            menu.findItem(R.id.action_edit).isVisible = false
            menu.findItem(R.id.action_logout).isVisible = false
        }

        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        when (itemId) {
            R.id.action_view -> {
                showProfile(User.getInstance().oid)
            }
            R.id.action_edit -> {
                showProfileSettings()
            }
            R.id.action_login -> {
                logIn()
            }
            R.id.action_logout -> {
                logOut()
            }
        }
        // Returns true for every item, including ids not matched above, so the superclass never
        // handles them.
        return true
    }

    private fun initUserToolbar(viewModel: MeHeaderViewModel) {
        // Inflated without a parent and then attached through addContentView at full width and
        // wrap-content height.
        viewBinding = DataBindingUtil.inflate(layoutInflater, R.layout.view_me_header, null, false)

        viewBinding?.viewModel = viewModel
        val layoutParams = ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT)

        viewBinding?.ccUserToolbar?.apply {
            setOnClickListener {
                if (AuthenticationHelper.isAuthenticated()) {
                    // A user listed on the selected event's attendee list opens their public
                    // profile; otherwise the settings screen opens.
                    if (User.getInstance().isVisibleOnAttendeeList(Event.getSelectedEventOid())) {
                        showProfile(User.getInstance().oid)
                    } else {
                        showProfileSettings()
                    }
                } else {
                    logIn()
                }
            }

            addContentView(this, layoutParams)
            setSupportActionBar(this)
        }
    }

    private fun updateUserToolbar(viewModel: MeHeaderViewModel) {
        // Reuses the existing header by swapping its view model, and inflates a new one only when
        // no binding exists yet.
        viewBinding?.let {
            it.viewModel = viewModel
            invalidateOptionsMenu()
        } ?: initUserToolbar(viewModel)
    }

    private fun registerBroadcastReceiver() {
        if (receiver == null) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (BROADCAST_RECEIVER_NOTIFY_INTENT_FILTER == intent.action) {
                        updateUserToolbar(MeHeaderViewModel(User.getInstance()))
                    }
                }
            }
        }

        val intentFilter = IntentFilter().apply {
            addAction(BROADCAST_RECEIVER_NOTIFY_INTENT_FILTER)
        }

        // The takeIf check skips registration if the receiver is null.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())?.takeIf { receiver != null }?.run {
            registerReceiver(receiver!!, intentFilter)
        }
    }

    private fun unregisterBroadcastReceiver() {
        receiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
    }

    private fun showProfileSettings() = IntentBuilder().showProfileSettings(null, null, this)

    private fun showProfile(oid: String) {
        val compassUrl = CompassUriBuilder().apply {
            encodedPath("nx://detail")
            appendQueryParameter("tableName", "attendees")
            appendQueryParameter("oid", oid)
        }.toString()
        val profileIntent = IntentBuilder().buildBaseActivityIntentFromNxUrl(this, compassUrl)
        startActivity(profileIntent)
    }
}
