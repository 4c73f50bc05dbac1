package com.pelnenix.bearing.client.eventguide.traveldata.network;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.traveldata.model.Attachment;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This service fetches attachments from the backend and saves them in the provider.<br>
 */
public class AttendeeAttachmentService extends JobIntentService {

    private static final String TAG = AttendeeAttachmentService.class.getSimpleName();

    /**
     * Call this method to start the service to request adhoc attachment fetching.
     *
     * @param context The application context.
     * @param eventOid The event oid for which the attachments are to be fetched.
     */
    
    public static void fetchAttendeeAttachments(Context context, String eventOid) {
        Intent intent = new Intent(context, AttendeeAttachmentService.class);
        intent.putExtra("eventOid", eventOid);
        enqueueWork(context, intent);
    }
    
    /**
     * Use this convenience method to enqueue a one-off job to refresh attachments from the server.
     * @param context
     * @param intent
     */
    public static void enqueueWork(Context context, Intent intent) {
    	// JobIntentService expects one fixed job id per service class, so every enqueue for this
    	// service uses the same resource id.
    	AttendeeAttachmentService.enqueueWork(context, AttendeeAttachmentService.class, R.id.attendee_attachment_service_job, intent);
    }

    @Override
	protected void onHandleWork(Intent intent) {
        String eventOid = intent.getStringExtra("eventOid");
        // Without an event oid or a signed-in user, nothing is fetched and the provider is left
        // untouched.
        if (TextUtils.isEmpty(eventOid) || !AuthenticationHelper.isAuthenticated()) {
            return;
		}
		// An unknown event, or one without an attachments endpoint, ends the work quietly.
		Event event = Event.findFirstByOid(Event.class, eventOid);
        if (event != null) {
			String attachmentsEndpoint = event.getAttendeeAttachmentsApi();
			if (TextUtils.isEmpty(attachmentsEndpoint)) {
				return;
            }
			fetchAttachments(eventOid, attachmentsEndpoint);
		}
    }

    /**
     * Convenience method to fetch attachments from the backend and save them in the provider.
     *
     */
    protected void fetchAttachments(String eventOid, String baseUrl) {
        // Data is returned as a JSONArray

        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("inline", Integer.toString(Integer.MAX_VALUE))
                .appendQueryParameter("kind", "traveldata")
                .appendQueryParameter("deleted", "included");
        // The request asks for traveldata attachments, including deleted ones, so deletions at the
        // backend can be mirrored locally.
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(uriBuilder.toString());

        // On a failed request, nothing is written, so the old local rows stay.
        if (result == null || result.getError() != null) {
            CCLogger.warn(AttendeeAttachmentService.class, "fetchAttachments", "error getting result");
            return;
        }

        // timestamp stored as last_sync on each inserted row
        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ");
        // One timestamp, taken in UTC, is shared by every row written in this run.
        String lastSync = new DateTime(DateTimeZone.UTC).toString(dtf);

        // A response body that is not a JSON array is ignored without a log entry.
        if (result.getResult() != null && result.getResult().getObject() instanceof JSONArray) {
            JSONArray arr = (JSONArray) result.getResult().getObject();

            Uri tableUri = AttachmentsContentProvider.getUri(eventOid).build();
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(arr.length());
            String[] oidArgs = new String[1];

            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                // Entries that are not JSON objects are skipped rather than ending the whole sync.
                if (obj == null) {
                    continue;
                }

                // A non-null deleted_at marks a removed item, whose local row is deleted by oid.
                // Any other item is inserted with last_sync set.
                if (!obj.isNull("deleted_at")) {
                    // Item has been deleted at the backend,
                    // so we need to delete it locally

                    oidArgs[0] = obj.optString("oid");
                    operations.add(ContentProviderOperation.newDelete(tableUri)
                            .withSelection("oid=? ", oidArgs)
                            .build());
                } else {
                    Attachment dbObject = Attachment.buildAttachmentFromJSON(obj);
                    ContentValues values = dbObject.getContentValues();
                    values.put("last_sync", lastSync);

                    operations.add(ContentProviderOperation.newInsert(tableUri)
                            .withValues(values)
                            .build());
                }
            }

            try {
                Context ctx = ApplicationDelegate.getContext();
                // All operations go to the provider in a single applyBatch call. A failure is only
                // logged and is not retried.
                ctx.getContentResolver().applyBatch(
                        AttachmentsContentProvider.CONTENT_AUTHORITY, operations);

            } catch (Exception e) {
                CCLogger.error(TAG, "fetchAttachments", e.toString(), e);
            }

        }
    }
}
