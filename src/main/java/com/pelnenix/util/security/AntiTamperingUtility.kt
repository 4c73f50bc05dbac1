package com.pelnenix.util.security

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.pm.ApplicationInfo

import com.pelnenix.bearing.R

/**
 * This utility is used to detect when our app has been repackaged or tampered with
 * Used to detect common reverse-engineering and semi-automatic attacks on our app.
 * This is NOT fool-proof and can easily be disabled by anyone with appropriate technical skills
 */
object AntiTamperingUtility {
    fun verifyPackageNameValid(packageName: String): Boolean {
        //test that our installed package name begins with the correct prefix
        return packageName.startsWith("com.pelnenix.appM69VrDfMOK")
    }

    fun verifyDebuggableFlagOff(applicationInfo: ApplicationInfo): Boolean {
        // Infix and binds tighter than ==, so this is true only when the debuggable bit is clear.
        return applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0
    }

    /**
     * Check a couple manifest variables to see if bytecode has been modified
     */
    private fun wasApplicationTamperedWith(context: Application): Boolean {
        val packageValid = verifyPackageNameValid(context.packageName)

        // failing either check considers the app "Tampered"
        return !(packageValid && verifyDebuggableFlagOff(context.applicationInfo))
    }

    private fun triggerTamperingAlert(activity: Activity) {
        AlertDialog.Builder(activity)
                .setTitle(R.string.security_anti_tampering_alert_title)
                .setMessage(R.string.security_anti_tampering_alert_message)
                .setCancelable(false)
                .setNegativeButton(R.string.universal_ok) { dialog, _ -> dialog.dismiss() }
                .setOnCancelListener { dialog -> dialog.dismiss() }
                .create()
                .show()
    }

    /**
     * Lets Java callers use AntiTamperingUtility.startDetection(...) directly.
     */
    @JvmStatic
    fun startDetection(activity: Activity?) {
        // A null activity skips the check entirely. A failed check only shows the alert.
        activity?.run {
            if (wasApplicationTamperedWith(application)) {
                triggerTamperingAlert(this)
            }
        }
    }
}
