package com.pelnenix.bearing.client.eventguide.me;

import static com.pelnenix.bearing.StartApp.find;
import static com.pelnenix.bearing.StartApp.screen;
import static com.pelnenix.bearing.client.eventguide.me.MeApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The beacon region of the Attendee Week ("Hall A entrance", an iBeacon): the offer to turn on Bluetooth, which
 * starts the monitoring, the notification of the region's trigger and the history of the regions entered. The device
 * is a stand-in: the test hands the monitoring the advertisement its Bluetooth LE scan would deliver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class BeaconsTest {

    @Before
    public void startServer() throws Exception {
        // Every test needs the event's server. startServer trusts the server's certificate before
        // it starts the shared server.
        MeApp.startServer();
    }

    @Test
    public void enableDialogTurnsOnBluetoothAndStartsMonitoring() throws Exception {
        Activity regions = MeApp.open(MeApp.openEvent(), "nx://beaconTriggers");
        // The dialog is looked up only once the region row shows, so the screen has loaded before
        // the offer is checked.
        until(regions, () -> screen(regions).stream().anyMatch(text -> text.startsWith("Hall A entrance")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(regions.getString(R.string.enable_bluetooth), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The permission is granted before the tap. The test then expects the monitoring to start,
        // and no permission request may stand in between.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the tap set going, so the service start is recorded before it is looked for.
        MeApp.follow(regions);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // This reason tells this start apart from the one the app makes at its own start.
        assertNotNull(monitoringStartedFor("dialog prompted"));
    }

    @Test
    public void enteringARegionNotifiesOnceAndShowsInTheHistory() throws Exception {
        // a device with Bluetooth LE, turned on, the location permission granted
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity guide = MeApp.openEvent();
        Activity regions = MeApp.open(guide, "nx://beaconTriggers");
        until(regions, () -> screen(regions).stream().anyMatch(text -> text.startsWith("Hall A entrance")));
        // Bluetooth LE is present, on and permitted, so no fragment tagged "enable_bluetooth" may
        // be shown.
        assertNull(((FragmentActivity) regions).getSupportFragmentManager().findFragmentByTag("enable_bluetooth"));  // no offer

        // the monitoring the app started at its start runs; the scan delivers the region's beacon
        Intent started = monitoringStartedFor("event-directory-opened");
        enterRegion(started);

        // the trigger's notification, once: tapped, it opens the trigger's url (the session "Finding your way")
        NotificationManager manager = (NotificationManager) regions.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Hall A entrance", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Robolectric does not fire a PendingIntent, so its saved intent is delivered by hand to
        // the receiver class it names.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();      // tapped: Android hands it to the receiver
        ((BroadcastReceiver) Class.forName(tap.getComponent().getClassName()).getDeclaredConstructor().newInstance())
                .onReceive(regions, tap);                                        // it names (no manifest receivers here)
        Activity session = MeApp.follow(regions);
        until(session, () -> screen(session).contains("Finding your way"));

        Activity history = MeApp.open(guide, "nx://beaconHistory");
        until(history, () -> screen(history).contains("Hall A entrance"));
        View row = (View) find(history, "Hall A entrance").getParent();
        assertFalse(((TextView) row.findViewById(R.id.beacon_history_entered)).getText().toString().isEmpty());
        assertFalse(((TextView) row.findViewById(R.id.beacon_history_notified)).getText().toString().isEmpty());

        // Clearing the posted notifications makes the next entering's notification, if any, the
        // only one.
        manager.cancelAll();                                                     // the user dismissed it
        enterRegion(started);                                                    // the app started again: entered again
        // The trigger notifies only once, even after the first notification was dismissed.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    /** Runs the monitoring as started, hands its scan the region's beacon, then stops it. */
    private static void enterRegion(Intent started) throws Exception {
        // Flags 0, start id 1: a single plain start.
        ServiceController<BeaconMonitoringService> service = Robolectric.buildService(BeaconMonitoringService.class, started)
                .create().startCommand(0, 1);
        List<ScanCallback> scans = null;
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s. Running an empty background job lets the service's queued
        // background work run until it registers its scan.
        while ((scans == null || scans.isEmpty()) && System.currentTimeMillis() < end) {
            StartApp.background(() -> null);
            // A copy, so the list no longer changes under the test.
            scans = new java.util.ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
        }
        assertFalse("the service scans", scans.isEmpty());
        // Only the first registered callback is handed the beacon.
        scans.get(0).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement("f7826da64fa24e988024bc5b71e0893e", 100, 1));
        // Destroyed, so the next entering creates the service anew, as after a restart.
        service.destroy();
    }

    /** The intent of the monitoring started for the reason (the app starts it at its start too). */
    private static Intent monitoringStartedFor(String reason) {
        Intent intent;
        // Each call takes the next recorded start off the queue. Non-matching starts are dropped,
        // and null means none matched.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (BeaconMonitoringService.class.getName().equals(intent.getComponent().getClassName())
                    && reason.equals(intent.getStringExtra("reason"))) {
                return intent;
            }
        }
        return null;
    }

    /** An iBeacon advertisement as the scan reports it. */
    private static ScanResult advertisement(String uuid, int major, int minor) throws Exception {
        // 30 bytes: 6 header bytes, 16 UUID bytes, 2 major, 2 minor and 1 final byte fill indexes
        // 0..26. Indexes 27..29 stay 0.
        byte[] bytes = new byte[30];
        int i = 0;
        bytes[i++] = 0x1A;
        bytes[i++] = (byte) 0xFF;
        bytes[i++] = 0x4C;
        bytes[i++] = 0x00;
        bytes[i++] = 0x02;
        bytes[i++] = 0x15;
        // 32 hex digits taken two at a time give 16 bytes.
        for (int c = 0; c < 32; c += 2) {
            bytes[i++] = (byte) Integer.parseInt(uuid.substring(c, c + 2), 16);
        }
        // Major and minor are written high byte first: 100 gives 0x00 0x64, and 1 gives 0x00 0x01.
        bytes[i++] = (byte) (major >> 8);
        bytes[i++] = (byte) major;
        bytes[i++] = (byte) (minor >> 8);
        bytes[i++] = (byte) minor;
        // i is not advanced: this is the last byte written.
        bytes[i] = (byte) 0xC5;
        // parseFromBytes is reached by reflection rather than called directly.
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) bytes);
        // A fixed device address and an RSSI of -60. The timestamp is taken now.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB"), record, -60, System.nanoTime());
    }
}
