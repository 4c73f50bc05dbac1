package com.pelnenix.bearing.beacons;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.pelnenix.bearing.GlobalNavigationReceiver;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.model.BeaconTrigger;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Watches the beacon regions of the event (its beacon_triggers: iBeacon uuid, major, minor) with Bluetooth LE scans
 * and records in the beacon history when the user enters a region and when its beacon has not been seen for a while.
 * On entering (or leaving, per the trigger's notify_when) it posts, once per region, the notification that opens the
 * trigger's url.
 * <p>
 * The device here is a stand-in: a device without beacon hardware (no Bluetooth LE here), so the service finds
 * nothing to scan with and stops at once; the scanning below is what a device with Bluetooth LE does.
 */
public class BeaconMonitoringService extends Service {
    /**
     * Tag for the log lines of this service.
     */
    private static final String TAG = BeaconMonitoringService.class.getSimpleName();
    /**
     * A region counts as left once its beacon has gone unseen for more than 30 000 ms. The check
     * runs only when a scan result arrives, so the leave is recorded at the first result after
     * that.
     */
    private static final long EXIT_AFTER_MS = 30000;
    /**
     * The key of the manufacturer-specific data that the iBeacon payload is read from.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;

    private BluetoothLeScanner scanner;
    private String eventOid;
    private List<BeaconTrigger> regions;
    /**
     * Maps a region oid to the time its beacon was last seen. A region stays in the map from its
     * first sighting until it times out, so an entry is recorded once per stay.
     */
    private final Map<String, Long> lastSeen = new HashMap<>();
    /**
     * Set by onDestroy. A monitor() still queued on the pool thread checks it so it does not start
     * a scan after the service is gone.
     */
    private boolean destroyed;

    public static void startService(Context context, String reason) {
        startService(context, reason, null);
    }

    /**
     * Starts (or restarts) the monitoring of the event's regions (of the selected event if none is given).
     *
     * @param reason why it is started, for the log
     */
    public static void startService(Context context, String reason, Event event) {
        Intent intent = new Intent(context, BeaconMonitoringService.class).putExtra("reason", reason);
        if (event != null) {
            intent.putExtra("eventOid", event.getOid());
        }
        // The platform may refuse to start a service, for example while the app is in the
        // background. The start is then only logged.
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            CCLogger.warn(TAG, "startService", "not started (" + reason + "): " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Scanning needs all of these: the feature, an adapter that is switched on, a scanner and
        // the coarse location permission. Without them the service stops and, being not sticky, is
        // not recreated.
        boolean canScan = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && adapter != null && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!canScan) {
            CCLogger.log(TAG, "onStartCommand", "no Bluetooth LE scanning on this device; beacon monitoring stops");
            stopSelf();
            return START_NOT_STICKY;
        }
        // The intent is null when the system recreates the sticky service. The selected event is
        // used then.
        final String requestedEventOid = intent != null ? intent.getStringExtra("eventOid") : null;
        final BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        // monitor reads the database, so it runs off the main thread. The scanner is taken here,
        // where it has just been checked to be non-null.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> monitor(requestedEventOid, leScanner));
        return START_STICKY;
    }

    /**
     * Synchronized with onBeaconSeen and onDestroy, so regions, scanner and eventOid change while
     * no result is being handled. Each restart stops the previous scan before loading the new
     * event's regions.
     */
    private synchronized void monitor(String requestedEventOid, BluetoothLeScanner leScanner) {
        String oid = !TextUtils.isEmpty(requestedEventOid) ? requestedEventOid : Event.getSelectedEventOid();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
        // With no event oid, or an event without triggers, there is nothing to watch and the
        // service stops.
        List<BeaconTrigger> triggers = oid == null ? null : SyncObject.allObjectsOfClass(BeaconTrigger.class, new DBContext.EventDb(oid));
        if (triggers == null || triggers.isEmpty()) {
            stopSelf();
            return;
        }
        // onDestroy may have run before this task got the lock. A scan started now would have
        // nothing left to stop it.
        if (destroyed) {
            return;
        }
        eventOid = oid;
        regions = triggers;
        scanner = leScanner;
        scanner.startScan(scanCallback);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Records from other makers, or results without a scan record, give null. onBeaconSeen
            // still uses such a call for its timeout check.
            byte[] data = result.getScanRecord() != null ? result.getScanRecord().getManufacturerSpecificData(APPLE_COMPANY_ID) : null;
            onBeaconSeen(data);
        }
    };

    /** An iBeacon advertisement: 0x02 0x15, uuid (16 bytes), major (2), minor (2), tx power (1). */
    synchronized void onBeaconSeen(byte[] data) {
        long now = System.currentTimeMillis();
        // 0x02 0x15 mark an iBeacon frame of 21 bytes. The first 22 bytes reach through the minor;
        // the tx power byte is not read.
        if (data != null && data.length >= 22 && data[0] == 0x02 && data[1] == 0x15 && regions != null) {
            StringBuilder hex = new StringBuilder();
            for (int i = 2; i < 18; i++) {
                hex.append(String.format(Locale.US, "%02x", data[i]));
            }
            // Dashes are inserted from the back so the earlier offsets stay valid: 32 hex digits
            // become 8-4-4-4-12.
            String uuid = hex.insert(20, '-').insert(16, '-').insert(12, '-').insert(8, '-').toString();
            // Read big-endian and masked to unsigned, so bytes 0x01 0x02 give 258.
            int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
            int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
            for (BeaconTrigger region : regions) {
                // The uuid compares without regard to case. A trigger with no major or minor
                // matches any value there.
                if (uuid.equalsIgnoreCase(region.getAsString("beacon_id_uuid"))
                        && (region.getAsInteger("beacon_id_major") == null || region.getAsInteger("beacon_id_major") == major)
                        && (region.getAsInteger("beacon_id_minor") == null || region.getAsInteger("beacon_id_minor") == minor)) {
                    // put returns null only on the first sighting since the region was last left.
                    // Later sightings only refresh the time.
                    if (lastSeen.put(region.getOid(), now) == null) {
                        BeaconHistoryDatabase.getInstance(this).entered(region.getOid(), eventOid);
                        notifyOnce(region, false);
                    }
                }
            }
        }
        // Runs on every scan result, matching or not.
        for (Iterator<Map.Entry<String, Long>> it = lastSeen.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> seen = it.next();
            if (now - seen.getValue() > EXIT_AFTER_MS) {
                BeaconHistoryDatabase.getInstance(this).exited(seen.getKey());
                for (BeaconTrigger region : regions) {
                    if (region.getOid().equals(seen.getKey())) {
                        notifyOnce(region, true);
                    }
                }
                // Removed after notifying, so a later sighting counts as a new entry.
                it.remove();
            }
        }
    }

    /**
     * Posts the notification that opens the region's url (a web page in the browser, the guide's own links through
     * the guide) if the region notifies on entering (or on leaving: notify_when "exit") and the user has not been
     * notified about it yet.
     */
    private void notifyOnce(BeaconTrigger region, boolean exit) {
        String url = region.getAsString("url");
        Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        BeaconTrigger.Type type = BeaconTrigger.Type.typeForUri(uri);
        // A notify_when other than "exit", including none, means the region notifies on entering.
        if (exit != "exit".equals(region.getAsString("notify_when")) || type == BeaconTrigger.Type.UNSUPPORTED_ACTION
                || !BeaconHistoryDatabase.getInstance(this).notified(region.getOid())) {
            return;
        }
        // A web url opens in the browser. Other supported urls go through GlobalNavigationReceiver
        // together with the event oid.
        PendingIntent open = type == BeaconTrigger.Type.URL_ACTION
                ? PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0)
                : PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_VIEW,
                        GlobalNavigationReceiver.generateGlobalNavigationUri(uri, eventOid)).setClass(this, GlobalNavigationReceiver.class), 0);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(region.getOid().hashCode(),
                NotificationHelper.buildNotification(SyncObject.findFirstByOid(Event.class, eventOid), this)
                        .setContentText(region.getAsString("name")).setContentIntent(open).setAutoCancel(true).build());
    }

    @Override
    public synchronized void onDestroy() {
        // Set first, under the same lock as monitor, so a monitor that runs later starts no scan.
        destroyed = true;
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
