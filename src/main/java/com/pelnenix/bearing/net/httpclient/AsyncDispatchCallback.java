/*
 * Moves the handling of a dispatch outcome off the calling thread. onComplete and onError each
 * start a one-shot AsyncTask on the shared thread pool. The task's doInBackground calls the
 * subclass's onBackground hook, and its onPostExecute then calls the matching onPostExecute hook
 * on the main thread. Each task holds the callback, request and result in final fields, so both
 * hooks of one outcome see the same objects, background hook first. Outcomes go to the parallel
 * pool rather than the serial executor, so several can be handled at once.
 */
package com.pelnenix.bearing.net.httpclient;

import android.os.AsyncTask;

/**
 *
 * Extension to the DispatchCallback that will handle onComplete and onError in a background task
 * and report the results back on the main (ui) thread
 *
 */

@SuppressWarnings("unused")
public abstract class AsyncDispatchCallback extends HttpDispatch.Callback {

    @Override
    public final void onComplete(HttpRequestDetails request, JsonHttpResult result, boolean isEvent) {
        // Final, so subclasses put their work in onBackgroundComplete instead. The isEvent flag is
        // not passed on to either hook.
        new BackgroundCompletionTask(this, request, result).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void onError(HttpRequestDetails request, ErrorHttpResult error, boolean isEvent) {
        new BackgroundErrorTask(this, request, error).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on a pool thread, not the main thread, so any UI work belongs in onPostExecuteComplete.
     */
    public abstract void onBackgroundComplete(HttpRequestDetails request, JsonHttpResult result);

    public void onPostExecuteComplete(HttpRequestDetails request, JsonHttpResult result) {
        // no op
    }

    public abstract void onBackgroundError(HttpRequestDetails request, ErrorHttpResult error);

    public void onPostExecuteError(HttpRequestDetails request, ErrorHttpResult error) {
        // no op
    }

    private static abstract class BackgroundBaseTask extends AsyncTask<Void, Void, Void> {
        protected final AsyncDispatchCallback callback;
        protected final HttpRequestDetails request;
        /**
         * Held as the common supertype. Each subclass constructor accepts only its own result
         * type, which is what makes the casts in doInBackground and onPostExecute hold.
         */
        protected final HttpResult result;

        private BackgroundBaseTask(AsyncDispatchCallback callback, HttpRequestDetails request, HttpResult result) {
            this.callback = callback;
            this.request = request;
            this.result = result;
        }

    }

    private static class BackgroundErrorTask extends BackgroundBaseTask {

        private BackgroundErrorTask(AsyncDispatchCallback callback, HttpRequestDetails request, ErrorHttpResult error) {
            super(callback, request, error);
        }

        @Override
        protected Void doInBackground(Void... params) {
            callback.onBackgroundError(request, (ErrorHttpResult) result);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            callback.onPostExecuteError(request, (ErrorHttpResult) result);
        }
    }

    private static class BackgroundCompletionTask extends BackgroundBaseTask {

        private BackgroundCompletionTask(AsyncDispatchCallback callback, HttpRequestDetails request, JsonHttpResult result) {
            super(callback, request, result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            callback.onBackgroundComplete(request, (JsonHttpResult) result);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            callback.onPostExecuteComplete(request, (JsonHttpResult) result);
        }
    }
}
