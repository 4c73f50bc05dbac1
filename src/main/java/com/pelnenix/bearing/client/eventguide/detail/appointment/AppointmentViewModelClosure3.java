/*
 * Deletes a schedule item in the background and, only if the item was found, closes the given
 * activity with RESULT_OK.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.app.Activity;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Deletes the appointment (the schedule item of the oid) and closes its screen.
 */
class AppointmentViewModelClosure3 extends AsyncTask<String, Void, Boolean> {

    private final AppointmentViewModel viewModel;
    private final Activity activity;

    AppointmentViewModelClosure3(AppointmentViewModel viewModel, Activity activity) {
        this.viewModel = viewModel;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(String... oids) {
        // Only the first oid is used; execute must be given at least one, or this line throws.
        ScheduleItem item = SyncObject.findFirstByOid(ScheduleItem.class, oids[0]);
        if (item == null) {
            return false;
        }
        new MyScheduleHandler().deleteScheduleItem(item);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Skipped when nothing was deleted or the activity is null or already finishing, so a
        // missing item leaves the screen open.
        if (deleted && activity != null && !activity.isFinishing()) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
