/*
 * Background job that runs one attendee sync each time it is enqueued. enqueueWork schedules it
 * under a fixed job id, and onHandleWork runs the sync off the main thread. An interruption during
 * the sync is caught, and the job then ends.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;

public class AttendeeSyncService extends JobIntentService {
  private static final String TAG = AttendeeSyncService.class.getSimpleName();

  public static void enqueueWork(Context context) {
    // Every enqueue uses the same job id and class, so all requests go to this one service.
    enqueueWork(context, AttendeeSyncService.class, R.id.attendee_sync_service_job, new Intent(context, AttendeeSyncService.class));
  }

  @Override
  protected void onHandleWork(Intent intent) {
    syncAttendees();
  }

  protected void syncAttendees() {
    AttendeeSync attendeeSync = new AttendeeSync();

    try {
      // Each run uses a new AttendeeSync instance, so no state carries over between runs.
      attendeeSync.sync();
    } catch (InterruptedException ex) {
    }

  }
}
