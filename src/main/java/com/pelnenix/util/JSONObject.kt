/*
 * Lets a JSONObject be walked lazily as key and value pairs.
 */
package com.pelnenix.util

import org.json.JSONObject

fun JSONObject.asSequence(): Sequence<Pair<String, Any>> = Sequence { keys() }.map { it to get(it) }
