package com.pelnenix.bearing.client;

import android.app.Activity;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * An AsyncTask bound to the activity that started it. While the activity goes away and comes back (e.g. on
 * rotation), ApplicationDelegate.detach/attach tell the task, so that it can hide and show its own UI.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private WeakReference<Activity> activity;

    public CustomAsyncTask(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ApplicationDelegate.registerTask(this);
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        ApplicationDelegate.unregisterTask(this);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        ApplicationDelegate.unregisterTask(this);
    }

    public Activity getActivity() {
        return activity.get();
    }

    void attach(Activity newActivity) {
        activity = new WeakReference<>(newActivity);
        onActivityAttached();
    }

    void detach() {
        activity = new WeakReference<>(null);
        onActivityDetached();
    }

    protected void onActivityAttached() {
    }

    protected void onActivityDetached() {
    }
}
