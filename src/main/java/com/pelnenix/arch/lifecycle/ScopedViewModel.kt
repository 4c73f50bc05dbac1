/*
 * Gives subclass view models a coroutine scope on the main dispatcher, and cancels its coroutines
 * when the view model is cleared.
 */
package com.pelnenix.arch.lifecycle

import android.arch.lifecycle.ViewModel
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren

open class ScopedViewModel : ViewModel() {

    /**
     * A supervisor job keeps one failing child coroutine from cancelling its siblings or the
     * scope.
     */
    private val job = SupervisorJob()
    protected val uiScope = CoroutineScope(Dispatchers.Main + job)

    override fun onCleared() {
        super.onCleared()
        // Cancel all child coroutines, then the scope's own job.
        uiScope.coroutineContext.cancelChildren()
        uiScope.coroutineContext.cancel()
    }
}
