/*
 * When write-calendar permission is granted, starts ExportToCalendarAsync on the thread-pool
 * executor, passing the stored context and background color. The task is started through New
 * Relic's AsyncTaskInstrumentation.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.export;

import android.content.Context;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * Class for encapsulating the response from the export calendar permission request.
 *
 */
public class WriteCalendarPermissionDelegate extends PermissionDelegate {

    private final Context context;
    /**
     * Passed to the export task exactly as received; it may be null.
     */
    private final Integer backgroundColor;

    public WriteCalendarPermissionDelegate(Context context, String[] permissions, final Integer backgroundColor) {
        super(context, permissions);
        this.context = context;
        this.backgroundColor =  backgroundColor;
    }

    @Override
    public void onPermissionGranted() {
       final ExportToCalendarAsync exportAsync = new ExportToCalendarAsync(this.context, backgroundColor);
       // Uses the thread-pool executor instead of the default serial one, so the export does not
       // wait behind other AsyncTasks.
       AsyncTaskInstrumentation.executeOnExecutor(exportAsync, AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
