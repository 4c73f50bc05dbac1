package com.pelnenix.bearing.client.util.resource.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * A queue for handling Loadable Object requests and marshalling the image
 * download and processing operations off the UI thread
 * </p>
 *
 *
 */
class ImageRequestConsumer extends Handler {
    /**
     * Runs on the looper passed in, so handleMessage, enqueueRequest and the first next() all run
     * on that one thread.
     */
    private static final String TAG = ImageRequestConsumer.class.getSimpleName();

    /**
     * May be modified for testing purposes
     */
    private final boolean DEBUG = false;

    /**
     * The maximum number of get requests to be running at any given time
     */
    private static final int MAX_TASKS = 1;

    /**
     * The number of currently active lookup tasks that aren't pending
     */
    private AtomicInteger runningTasks = new AtomicInteger();

    /**
     * A Set of requests currently being executed by the active download tasks
     */
    private final Set<LoadableRequest> activeDownloads = Collections
        .synchronizedSet(new HashSet<LoadableRequest>());

    /**
     * A handler created on the UI thread using the result message obj will be posted to the
     * message queue managed by this handler
     */
    private Handler callbackHandler;

    /**
     * A thread-safe internal data structure exposing a queue.
     */
    private final BlockingQueue<LoadableRequest> queue = new LinkedBlockingQueue<LoadableRequest>();

    public ImageRequestConsumer(Looper looper) {
        super(looper);
    }

    /**
     * <p>
     * Takes the image message posted to this handler and enqueues its request.
     * </p>
     *
     * @param msg message object to process
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // msg.obj must be an ImageMessage; any other object throws ClassCastException.
        ImageMessage targetMsg = (ImageMessage) msg.obj;

        this.enqueueRequest(targetMsg.loadable, targetMsg.processor, targetMsg.inflateBitmap);
    }

    // ==========================================================================
    // == Queue internal handlers
    // ==========================================================================

    /**
     * Adds a request to the queue
     *
     * @param asset loadable info for the request
     */
    protected void enqueueRequest(final ILoadable asset, IDrawableProcessor processor, boolean inflateBitmap) {
        // check to see if we have a duplicate request already running
        boolean dupRequest = false;
        // Iterating a Collections.synchronizedSet requires holding its lock by hand. Without it,
        // adds and removes from download callbacks can throw ConcurrentModificationException.
        synchronized (activeDownloads) {
            for (LoadableRequest request : activeDownloads) {
                // A duplicate is the same asset URL with the same inflateBitmap. Only downloads
                // that have started are seen, so a URL that is only queued can be queued again.
                if (request.getLoadable().getAssetUrl().equals(asset.getAssetUrl()) && inflateBitmap == request.isInflateBitmap()) {
                    dupRequest = true;
                    break;
                }
            }
        }

        if (!dupRequest) {
            LoadableRequest enqueueItem = new LoadableRequest(asset, processor);
            enqueueItem.setInflateBitmap(inflateBitmap);
            boolean didAdd = this.queue.add(enqueueItem);
            if (!didAdd) {
                // In theory, we should never be able to reach this because the
                // blocking queue is unbounded.
                CCLogger.error(TAG, "enqueueRequest: failed to enqueue request for some reason.");
                if (asset != null) {
                    asset.didFinishLoad(false);
                }
            }
        }

        // Runs for duplicates too, so every incoming message drains at most one queued item.
        this.next();
    }

    /**
     * Takes the next item off the queue and starts downloading it. If the queue is empty
     * nothing is done until more requests are added.
     */
    private void next() {
        final LoadableRequest request;

        // The counter is bumped and immediately released again; processing continues either way.
        if (runningTasks.incrementAndGet() >= MAX_TASKS) {
            runningTasks.decrementAndGet();
        }

        try {
            // Checked before take() so the looper thread never blocks waiting on an empty queue.
            if (queue.isEmpty()) return;

            request = queue.take();
        } catch (final InterruptedException e) {
            CCLogger.warn(TAG, "next", "queue interrupted!");
            return;
        }

        final ILoadable loadable = request.getLoadable();

        if (loadable != null) {

            // open a temp file for writing the downloaded bytes
            final String temp = getTempPathForFile(loadable.getAssetPath());
            File file = new File(temp);
            // With no parent directory nothing is downloaded, and the request is neither cleared
            // nor reported.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    CCLogger.error(TAG, "next",
                            "failed to create temp file.  File will not be downloaded. loadable=" + loadable);
                    loadable.didFinishLoad(false);
                    clear(request);
                    return;
                }

                // download the thing
                final String assetUrl = loadable.getAssetUrl();
                CompassHttpClient.getInstance().getFileAsync(assetUrl, null, new HttpClientResultCallback<byte[]>() {
                    @Override
                    public void didStartRequest() {
                        // The request joins activeDownloads only once the client reports the
                        // start, so duplicate detection applies from that point on.
                        activeDownloads.add(request);
                    }

                    @Override
                    public void didFinishRequest(int statusCode, HttpHeaders headers, byte[] responseData) {
                        // Only write the downloaded data if the destination file isn't there yet;
                        // either way the listeners are told that the image is available.
                        boolean fileExists = (new File(loadable.getAssetPath())).exists();

                        try {
                            if (!fileExists) {
                                FilesystemUtil.saveDataToFile(responseData, loadable.getAssetPath());
                            }
                            sendSuccessMessageToUi(request);
                        } catch (Exception e) {
                            // a failed write leaves the request without a success message
                        }

                        // Runs after success and after a failed write alike, so the queue keeps
                        // draining.
                        clear(request);
                        runningTasks.decrementAndGet();
                        next();
                    }

                    @Override
                    public void didFinishWithError(HubError error) {
                        if ("Forbidden".equals(error.getMessage())) {
                            CCLogger.error(TAG, "next", String.format("FileAsyncHttpResponseHandler.onFailure: Error [e=%s, assetUrl = %s]. " +
                                    "Error message = %s]", error, assetUrl, error.getHubErrorMessage()));
                        } else {
                            CCLogger.error(TAG, "next", String.format("FileAsyncHttpResponseHandler.onFailure: Error [e=%s,  assetUrl = %s]. " +
                                    "Error message = %s]", error, assetUrl, error.getHubErrorMessage()));
                        }

                        runningTasks.decrementAndGet();
                        // The fail status reaches the UI handler, which calls didFailLoad on the
                        // loadable.
                        sendRequestFailToUi(request);
                        clear(request);
                        next();
                    }
                });

            } else {
                CCLogger.error(TAG, "next",
                        String.format("failed to get local file. File will not be dowloaded. loadable=%s, temp=%s",
                                loadable, temp));
            }
        }
    }

    // ==========================================================================
    // == UI Thread Message Passing Handler
    // ==========================================================================

    /**
     * Sends a result message back to the UI thread containing a processed bitmap
     *
     * @param request the request representing the bitmap to process
     */
    private void sendSuccessMessageToUi(final LoadableRequest request) {

        ResultMessage resultMessage = new ResultMessage();
        // Decoding happens on this thread before posting, so the UI thread only applies the
        // bitmap. Setting bitmapExpected to false keeps the manager from warning about the null
        // bitmap.
        if (request.isInflateBitmap()) {
            LocalLoadableProvider localLoadableProvider = new LocalLoadableProvider();
            resultMessage.bitmap = localLoadableProvider.bitmapFromLoadable(
                request.getLoadable(), true);
        } else {
            resultMessage.bitmapExpected = false;
        }
        resultMessage.request = request;

        Message msg = Message.obtain();
        msg.obj = resultMessage;

        // Until setCallbackHandler is called, results are dropped.
        if (callbackHandler != null) {
            this.callbackHandler.sendMessage(msg);
        }
    }

    /**
     * Sends a failure message back to the UI thread for progress updates
     *
     * @param request the request that failed
     */
    private void sendRequestFailToUi(final LoadableRequest request) {
        RequestStatus status = new RequestStatus();
        status.request = request;
        status.status = "fail";
        Message msg = Message.obtain();
        msg.obj = status;

        if (callbackHandler != null) {
            this.callbackHandler.sendMessage(msg);
        }
    }

    // ==========================================================================
    // == Helper Handler
    // ==========================================================================

    /**
     * Gets the location of a temporary file which can be used throughout the
     * downloading and processing of a single request
     *
     * @return path for the temp location
     */
    private String getTempPathForFile(String assetPath) {
        return assetPath + ".tmp";
    }

    /**
     * Removes a request from the set of active downloads.
     *
     * @param request the loadable request to clear
     * @return was the clear successful
     */
    public boolean clear(LoadableRequest request) {
        return activeDownloads.remove(request);
    }

    public void setCallbackHandler(Handler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }
}
