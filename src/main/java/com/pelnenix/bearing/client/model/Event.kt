package com.pelnenix.bearing.client.model

import com.pelnenix.bearing.client.global.helper.PreferencesHelper

/**
 * Whether the event's appointments are the core platform's ("core" appointment mode).
 */
fun useCoreAppointments(event: Event?): Boolean = "core".equals(event?.appointmentMode, ignoreCase = true)

/** A boolean preference kept for this event. */
fun Event.getBooleanPreference(name: String): Boolean = PreferencesHelper.getBooleanPreferenceForEvent(oid, name)

fun Event.setBooleanPreference(name: String, value: Boolean) = PreferencesHelper.setBooleanPreferenceForEvent(oid, name, value)
