/*
 * Marks a non-null window secure, which blocks screenshots, unless preferences allow screenshots
 * on secure windows.
 */
package com.pelnenix.view.util

import android.view.Window
import android.view.WindowManager

import com.pelnenix.bearing.client.global.helper.PreferencesHelper

fun Window?.preventScreenShots() {
    if (!PreferencesHelper.getIsScreenshotEnabledOnSecureWindow()) {
        this?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
