/*
 * Shared helpers for the guide screens. One swaps a child fragment into a container under a tag.
 * The other adds a hidden gesture on a toolbar that opens the debug screen. The fragment swap runs
 * synchronously, so callers can query the child fragment manager as soon as it returns. The
 * gesture keeps its counters inside the listener object, so each toolbar passed in has its own tap
 * state.
 */
package com.pelnenix.bearing.client.eventguide.guide.util

import android.annotation.SuppressLint
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

object GuideHelper {

    @JvmStatic
    fun exchangeChildFragmentByTag(childFragmentManager: FragmentManager, fragment: Fragment,
                                   tag: String, containerID: Int) {
        // Returns early when this exact instance already holds the tag, so repeated calls with the
        // same fragment neither rebuild it nor replay the fade.
        if (childFragmentManager.findFragmentByTag(tag) === fragment) {
            return
        }
        val transaction = childFragmentManager.beginTransaction()

        // A different fragment under the tag is replaced; with no fragment under the tag, the new
        // one is added to the container.
        if (childFragmentManager.findFragmentByTag(tag) != null) {
            transaction.replace(containerID, fragment, tag)
        } else {
            transaction.add(containerID, fragment, tag)
        }
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        transaction.commit()
        // Runs the committed transaction now instead of on a later pass of the main loop.
        childFragmentManager.executePendingTransactions()
    }

    /**
     * Adds a diagnostic tool which can be used to launch into the Debug menu.  To use this
     * tap the toolbar once, then press and hold on the second tap for 5 seconds.
     */
    @JvmStatic
    @SuppressLint("ClickableViewAccessibility")
    fun addDiagnosticTool(toolbar: Toolbar) {
        toolbar.setOnTouchListener(object : View.OnTouchListener {
            private var tapCount = 0
            private var tapStarted = -1L
            private var duration = 0L

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        tapStarted = System.currentTimeMillis()
                        tapCount++
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        // The duration adds up how long each tap was held, not the gap between
                        // taps. For example, a 200 ms first tap and a 4900 ms hold give 5100,
                        // which passes the 5000 check, while 50 + 4900 gives 4950 and resets.
                        duration += System.currentTimeMillis() - tapStarted
                        // Holding the first press longer than 500 ms cancels the sequence.
                        if (tapCount == 1 && duration > 500) {
                            reset()
                        } else if (tapCount == 2 && duration > 5000) {
                            reset()
                            val contentIntentBuilder = IntentBuilder()
                            val intent = contentIntentBuilder.buildBaseActivityIntentFromNxUrl(v.context, "nx://debug")
                            v.getContext().startActivity(intent)
                        } else if (tapCount >= 2) {
                            reset()
                        }
                        return true
                    }
                    else -> return false
                }
            }

            fun reset() {
                tapCount = 0
                tapStarted = -1
                duration = 0
            }
        })
    }
}
