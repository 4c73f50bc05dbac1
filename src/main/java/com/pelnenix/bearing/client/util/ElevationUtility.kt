/*
 * Sets the support action bar's elevation to the app_bar_elevation dimension when show is true and
 * to no_elevation otherwise; an activity that is not an AppCompatActivity, or has no support
 * action bar, is left unchanged.
 */
package com.pelnenix.bearing.client.util

import android.app.Activity
import android.support.v7.app.AppCompatActivity
import com.pelnenix.bearing.R

object ElevationUtility {

    @JvmStatic
    fun setToolbarElevation(activity: Activity, show: Boolean) {
        if (activity is AppCompatActivity) {
            if (show) {
                activity.supportActionBar?.elevation = activity.resources.getDimension(R.dimen.app_bar_elevation)
            } else {
                activity.supportActionBar?.elevation = activity.resources.getDimension(R.dimen.no_elevation)
            }
        }
    }
}
