package com.pelnenix.bearing.client;

import android.os.AsyncTask;

/**
 * An AsyncTask whose background thread carries the task's class name while it runs, so that thread dumps and
 * logs tell which task is working.
 */
public abstract class NamedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        thread.setName(getClass().getName());
        try {
            return doNamedInBackground();
        } finally {
            thread.setName(oldName);
        }
    }

    protected abstract Result doNamedInBackground();
}
