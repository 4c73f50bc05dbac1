/*
 * Android bound service that takes download commands from clients through a Messenger and relays
 * download progress back to every registered client. Incoming commands run in ServiceHandler on a
 * private HandlerThread and are passed to the EventDownloadManager singleton. The manager reports
 * back through the EventDownloadCallback methods, which wrap each event in an
 * EventDownloadResponse and post it to ResponseHandler. ResponseHandler runs on the same looper
 * and forwards a copy to each Messenger in clients, so the client list is read and changed only on
 * that one thread. A client receives responses only after sending a register message (what 1) with
 * replyTo set.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

public class EventDownloadService extends Service implements EventDownloadCallback {

    private static final String TAG;

    /**
     * Reply Messengers of registered clients; changed by ServiceHandler and iterated by
     * ResponseHandler, both on serviceLooper, so no locking is used.
     */
    ArrayList<Messenger> clients = new ArrayList<Messenger>();

    Messenger serviceMessenger = null;
    /**
     * Target of the callback methods; sending here hands each response to the service thread,
     * whichever thread the manager calls from.
     */
    Messenger responseMessenger = null;

    Looper serviceLooper;

    static {
        TAG = "EventDownloadService";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread serviceThread = new HandlerThread(TAG);
        serviceThread.start();
        serviceLooper = serviceThread.getLooper();

        serviceMessenger = new Messenger(new ServiceHandler(serviceLooper));
        responseMessenger = new Messenger(new ResponseHandler(serviceLooper));

        // Registers for progress callbacks; onDestroy removes this again so the manager stops
        // calling a destroyed service.
        EventDownloadManager.getInstance().addCallback(this);
    }

    @Override
    public void onDestroy() {
        // Stops the thread behind both handlers; any messages still queued are dropped.
        serviceLooper.quit();
        EventDownloadManager.getInstance().removeCallback(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    @Override
    public void onDownloadProgressUpdate(int taskType, int status, String eventOid) {
        if (responseMessenger != null) {
            EventDownloadResponse.Builder responseBuilder = new EventDownloadResponse.Builder();
            // The response holds an inner Message whose what is the status, while the outer
            // message's what is the task type.
            responseBuilder.eventOid(eventOid).message(Message.obtain(null, status));
            try {
                responseMessenger.send(Message.obtain(null, taskType, responseBuilder.build()));
            } catch (RemoteException e) {
                //Failed to send message let's hope the client is restored.
            }
        }
    }

    @Override
    public void onDownloadCompleted(int taskType, int status, String eventOid, ArrayList<String> updatedData,
                                    boolean isUserInitiated) {
        if (responseMessenger != null) {
            try {
                EventDownloadResponse.Builder responseBuilder = new EventDownloadResponse.Builder();
                // Unlike progress updates, completion also puts updatedData in the inner message's
                // obj.
                responseBuilder.eventOid(eventOid).isUserInitiated(isUserInitiated).message(Message.obtain(null, status, updatedData));
                responseMessenger.send(Message.obtain(null, taskType, responseBuilder.build()));
            } catch (RemoteException e) {
                //Failed to send message let's hope the client is restored.
            }
        }
    }

    @Override
    public void onDownloadFailed(int taskType, int status,  String eventOid, Exception e,
                                 boolean isUserInitiated) {
        if (responseMessenger != null) {
            try {
                EventDownloadResponse.Builder responseBuilder = new EventDownloadResponse.Builder();
                responseBuilder.eventOid(eventOid).isUserInitiated(isUserInitiated).message(Message.obtain(null, status));
                responseMessenger.send(Message.obtain(null, taskType, responseBuilder.build()));
            } catch (RemoteException handshakeEx) {
                //Failed to send message let's hope the client is restored.
            }
        }
    }

    class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int id = msg.what;
            switch (id) {
                case 1: // register client
                    clients.add(msg.replyTo);
                    break;
                case 2: // unregister client
                    clients.remove(msg.replyTo);
                    break;
                case 3: // download event content
                // Both codes start a task from the EventDownloadRequest carried in obj.
                case 4:
                    EventDownloadRequest request = (EventDownloadRequest) msg.obj;
                    EventDownloadManager.getInstance().executeTask(request);
                    break;
                case 5: // pause one download
                    // Here obj holds the event oid string, not a request.
                    EventDownloadManager.getInstance().pauseDownload((String) msg.obj);
                    break;
                case 6: // pause all downloads
                    EventDownloadManager.getInstance().pauseAllDownloads();
                    break;
                case 7: // cancel one download
                    EventDownloadManager.getInstance().cancelDownload((String) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    class ResponseHandler extends Handler {
        public ResponseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            for (int i = clients.size() - 1; i >= 0; i--) {
                try {
                    // A new Message is obtained for each client because a Message that has already
                    // been sent cannot be sent again.
                    clients.get(i).send(Message.obtain(null, msg.what, msg.obj));
                } catch (RemoteException e) {
                    // The client is dead.  Remove it from the list;
                    // we are going through the list from back to front
                    // so this is safe to do inside the loop.
                    clients.remove(i);
                }
            }
        }
    }
}
