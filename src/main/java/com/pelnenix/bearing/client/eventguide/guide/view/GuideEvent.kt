package com.pelnenix.bearing.client.eventguide.guide.view

import com.pelnenix.bearing.client.model.Event
import java.util.Date
import java.util.concurrent.TimeUnit

/** Whether the event's first day has begun (its dates are days of the event's time zone). */
internal fun Event.hasStarted(): Boolean = startDate?.let { !Date().before(it) } ?: false

/** Whether the event's last day is over. */
internal fun Event.hasEnded(): Boolean =
        endDate?.let { !Date().before(Date(it.time + TimeUnit.DAYS.toMillis(1))) } ?: false
