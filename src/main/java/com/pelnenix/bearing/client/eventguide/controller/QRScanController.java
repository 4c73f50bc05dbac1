/*
 * Invisible activity that launches a ZXing barcode scan, keeps the trimmed result and offers a
 * choice dialog for it on resume. A first start calls initiateScan, and onActivityResult stores
 * the scanned text or finishes when there is none. onResume passes a pending result to
 * showPostScanDialog once and then clears it. A result that is neither a MECARD nor an http, https
 * or nx link gets an error toast and closes the activity. Each outcome is logged to analytics with
 * the active event's oid and short name, and both the pending result and the active event survive
 * recreation through the saved state.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.PostScanDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

public class QRScanController extends AViewController implements ActiveEventHelper.IActiveEventContext {

    private static final String TAG = QRScanController.class.getSimpleName();

    private static final String SCAN_RESULT = "scanResult";

    private String scanResult;
    private Event event;

    @Override
    protected int specifyContentViewId() {
        return -1; // no visible content
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        ActiveEventHelper.initActiveEvent(aSavedInstanceState, getIntent(), this);

        // Only the first creation starts a scan; after recreation the scanner is not relaunched,
        // and any unprocessed result comes back from the saved state.
        if (aSavedInstanceState == null) {
            new IntentIntegrator(this).initiateScan();
            scanResult = null;
        } else {
            scanResult = aSavedInstanceState.getString(SCAN_RESULT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle aOutState) {
        super.onSaveInstanceState(aOutState);
        aOutState.putString(SCAN_RESULT, scanResult);
        ActiveEventHelper.saveActiveEvent(aOutState, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes that are not the scanner's, and
        // scanResult then keeps its previous value.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            scanResult = result.getContents();
        }

        // A cancelled scan gives null contents and closes the activity.
        if (scanResult == null) {
            finish();
            return;
        } else {
            scanResult = scanResult.trim();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so the result is handled here and then cleared,
        // so that the dialog is shown once.
        if (scanResult != null) {
            showPostScanDialog();
            scanResult = null;
        }
    }

    @SuppressLint("DefaultLocale")
    private void showPostScanDialog() {
        boolean isA_MECARD = scanResult.startsWith("MECARD");
        boolean isA_URL = scanResult.toLowerCase().startsWith("http://") || scanResult.toLowerCase().startsWith("https://")
                || scanResult.toLowerCase().startsWith("nx://");

        ArrayList<String> dialogChoices = new ArrayList<String>();

        if (isA_MECARD) {
            dialogChoices.add("Add as Contact");
            logQRScanAction(TrackedParameterValue.QR_SCAN_TYPE_MECARD.toString());
        } else if (isA_URL) {
            dialogChoices.add("Follow Link");
            String qrScanType = TrackedParameterValue.QR_SCAN_TYPE_WEB.toString();
            // nx links are logged as their own scan type; any other link is logged as web.
            if (scanResult.toLowerCase().startsWith("nx://")) {
                qrScanType = TrackedParameterValue.QR_SCAN_TYPE_NXURL.toString();
            }
            logQRScanAction(qrScanType);
        }

        // Neither kind matched, e.g. plain text "hello": a toast is shown, the scan is logged as
        // unrecognized and the activity finishes.
        if (dialogChoices.size() == 0) {
            //Unrecognized.
            Toast unrecognizedToast = Toast.makeText(this, R.string.scanning_error_toast_message, Toast.LENGTH_LONG);
            unrecognizedToast.setGravity(Gravity.TOP, 0, 20);
            unrecognizedToast.show();
            logQRScanAction(TrackedParameterValue.QR_SCAN_TYPE_UNRECOGNIZED.toString());
            finish();
            return;
        }

        // Cancel always comes last, after the single action choice.
        dialogChoices.add("Cancel");

        String[] dialogItems = dialogChoices.toArray(new String[dialogChoices.size()]);


        PostScanDialogFragment dialogFragment = new PostScanDialogFragment();
        Bundle args = new Bundle();
        // The dialog receives the trimmed result under the same key that is used for the saved
        // state.
        args.putString(SCAN_RESULT, scanResult);
        args.putStringArray("dialogItems", dialogItems);
        dialogFragment.setArguments(args);
        // Not cancelable, so the dialog can only be left through one of its choices.
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), "postScanDialog");
    }

    private void logQRScanAction(String qrScanType) {
        TrackedParameterMap trackedStringValues = new TrackedParameterMap();
        //Set corresponding QR_SCAN Type
        trackedStringValues.put(TrackedParameterType.TYPE, qrScanType);
        trackedStringValues.put(TrackedParameterType.EVENT_OID, event.getOid());
        trackedStringValues.put(TrackedParameterType.EVENT_SHORTNAME, event.getShortName());
        AnalyticsEngine.logAction(TrackedActionType.QR_SCAN, trackedStringValues);
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }

}
