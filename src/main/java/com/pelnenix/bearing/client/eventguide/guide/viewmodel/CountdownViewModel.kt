/*
 * Counts down to a start date and exposes the remaining days, hours, minutes and seconds, plus
 * their plural labels, as strings for data binding. A CountDownTimer ticks about once a second.
 * Each tick splits the remaining milliseconds into units, rewrites every field and calls
 * notifyChange so that bound views refresh together. The timer starts from init when a date is
 * given, and can be stopped and restarted.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.content.res.Resources
import android.databinding.BaseObservable
import android.os.CountDownTimer

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate

import java.util.Date
import java.util.concurrent.TimeUnit

/** ViewModel for the time until event start date. Observable to view and will always display the proper remaining days, seconds etc. */
class CountdownViewModel(date: Date?) : BaseObservable() {

    private var startDate: Date? = null
    private var timer: MyCountDownTimer? = null

    var days: String = ""
        private set

    var hours: String = ""
        private set

    var minutes: String = ""
        private set

    var seconds: String = ""
        private set

    var daysLabel = ""
        private set

    var hoursLabel = ""
        private set

    var minutesLabel = ""
        private set

    var secondsLabel = ""
        private set

    private var millisUntilStart: Long = -1

    init {
        if (date != null) {
            this.startDate = date
            startTimer()
        }
    }

    /**
     * Does nothing without a date or while a timer exists, so repeated calls never run two timers.
     * The remaining time is measured from now on each start.
     */
    fun startTimer() {
        if (startDate == null || timer != null) {
            return
        }

        val now: Long = java.lang.System.currentTimeMillis()
        val startTime: Long = (startDate as Date).time
        millisUntilStart = startTime - now

        // A start date that is now or already past starts no timer, and the display strings keep
        // their previous values, which are empty at first.
        if (millisUntilStart > 0) {
            timer = MyCountDownTimer(millisUntilStart, 1000)
            timer?.start()
        }
    }

    /**
     * Clearing the reference lets a later startTimer create a fresh timer from the current time.
     */
    fun stopTimer() {
        if (timer == null) {
            return
        }
        timer?.cancel()
        timer = null
    }

    inner class MyCountDownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            millisUntilStart = millisUntilFinished

            // Each unit is taken off before the next is computed. For example, 90,061,000 ms gives
            // 1 day, 1 hour, 1 minute and 1 second.
            var remaining = millisUntilFinished
            val days = TimeUnit.MILLISECONDS.toDays(remaining)
            remaining -= TimeUnit.DAYS.toMillis(days)
            val hours = TimeUnit.MILLISECONDS.toHours(remaining)
            remaining -= TimeUnit.HOURS.toMillis(hours)
            val minutes = TimeUnit.MILLISECONDS.toMinutes(remaining)
            remaining -= TimeUnit.MINUTES.toMillis(minutes)
            val seconds = TimeUnit.MILLISECONDS.toSeconds(remaining)

            update(days.toInt(), hours.toInt(), minutes.toInt(), seconds.toInt())


        }

        /**
         * Clears the timer so startTimer can run again, and shows zeros for every unit.
         */
        override fun onFinish() {
            timer = null
            millisUntilStart = -1
            update(0, 0, 0, 0)
        }

        private fun update(day: Int, hour: Int, minute: Int, second: Int) {
            val resources: Resources = ApplicationDelegate.getContext().resources
            days = "$day"
            hours = "$hour"
            minutes = "$minute"
            seconds = "$second"
            // Each count picks its plural form from the plurals resource, so 1 and 2 can use
            // different wording.
            daysLabel = resources.getQuantityString(R.plurals.timestamp_day, day)
            hoursLabel = resources.getQuantityString(R.plurals.timestamp_hour, hour)
            minutesLabel = resources.getQuantityString(R.plurals.timestamp_minute, minute)
            secondsLabel = resources.getQuantityString(R.plurals.timestamp_second, second)
            notifyChange()
        }
    }

    companion object

}
