/*
 * Launches a named coroutine in a new scope, which runs on IO with a fresh Job unless other values
 * are passed in.
 */
package com.pelnenix.util.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun work(
        name: String,
        dispatcher: CoroutineDispatcher = Dispatchers.IO,
        job: Job = Job(),
        block: suspend CoroutineScope.() -> Unit
): Job {
    // The launched coroutine becomes a child of job, so cancelling that job also cancels the work.
    val scope = CoroutineScope(dispatcher + job + CoroutineName(name))
    return scope.launch(block = block)
}
