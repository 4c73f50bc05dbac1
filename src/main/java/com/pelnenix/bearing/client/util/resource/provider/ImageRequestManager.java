package com.pelnenix.bearing.client.util.resource.provider;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.ThemeableHelper;
import com.pelnenix.bearing.client.util.resource.drawable.IAsyncDrawable;
import com.pelnenix.bearing.client.util.resource.drawable.PendingLoadableState;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.SingleDrawableProcessor;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * <p>
 * THIS CLASS IS NOT THREAD-SAFE!
 * </p>
 * <p>
 * A manager class for creating and loading image resources.
 * </p>
 *
 */
public class ImageRequestManager implements Handler.Callback {

    private static final String TAG = ImageRequestManager.class.getSimpleName();
    private static ImageRequestManager instance;
    /**
     * worker that processes the requests off the UI thread
     */
    private final ImageRequestConsumer worker;

    /**
     * A weak reference, so the singleton does not keep an Activity alive. Once it is collected,
     * getContext returns null and onPostRequest drops results.
     */
    private WeakReference<Context> context;
    /**
     * A map of views currently loading their image resource to their asset urls
     */
    private final WeakHashMap<View, String> loadingViews = new WeakHashMap<View, String>();

    /**
     * Default constructor
     */
    private ImageRequestManager() {
        // Create a thread for the manager that will be dispatching from our
        // queue.
        HandlerThread manager = new HandlerThread(ImageRequestManager.class.getSimpleName(), 1);
        // One thread with one looper, so all queue handling in the consumer is serialized.
        manager.start();
        this.worker = new ImageRequestConsumer(manager.getLooper());
    }

    private void initCallbackHandler() {
        final Handler.Callback handlerCallback = this;
        Context context = getContext();
        // Only an Activity context installs the UI handler; with any other Context, results are
        // never delivered. Each call replaces the previous handler.
        if (context != null && context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Create a handler on the UI thread using the callback we just provided
                    final Handler uiHandler = new Handler(handlerCallback);
                    worker.setCallbackHandler(uiHandler);
                }
            });
        }
    }

    public static ImageRequestManager getInstance() {
        if (instance == null) {
            synchronized (ImageRequestManager.class) {
                if (instance == null) {
                    instance = new ImageRequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * Gets the context
     *
     * @return android Context with weak references
     */
    private Context getContext() {
        return this.context != null ? this.context.get() : null;
    }

    /**
     * Sets the context and callback handler
     *
     * @param context a context
     */
    public void setContext(Context context) {
        this.context = new WeakReference<Context>(context);
        initCallbackHandler();
    }

    public void requestImage(ThemedLoadable loadable) {
        // No view, processor or decoding: only the file download takes place.
        this.requestImage(loadable, null, null, null, false);
    }

    public Drawable requestImage(ILoadable loadable, View view, IDrawableProcessor processor, IProviderCallback callback) {
        return requestImage(loadable, view, processor, callback, true);
    }


    /**
     * Runs a get request on a loadable resource, using the bitmap generated from
     * the given ILoadableProcessor in place of the IAsyncDrawable of the referring View
     * if the remote request goes through successfully
     *
     * @param loadable      the loadable to get the remote resource of
     * @param view          the View to apply the bitmap to
     * @param processor     the ILoadableProcessor to generate the bitmap
     * @param callback      supplies the default bitmap shown while loading
     * @param inflateBitmap whether the downloaded bitmap should be decoded
     * @return a Drawable IAsyncDrawable placeholder to go in the referenced View
     * while the request executes
     */
    public Drawable requestImage(ILoadable loadable, View view, IDrawableProcessor processor, IProviderCallback callback, boolean inflateBitmap) {
        Message msg = Message.obtain();

        ImageMessage processThis = new ImageMessage();
        processThis.loadable = loadable;
        processThis.processor = processor;
        processThis.inflateBitmap = inflateBitmap;

        msg.obj = processThis;

        // Sent before the view check, so the download is queued even when no view is given.
        worker.sendMessage(msg);

        if (view == null) {
            return null;
        }

        // The existing drawable is reused only for the same loadable instance (see
        // getMatchingAsyncDrawable).
        Drawable output = (Drawable) getMatchingAsyncDrawable(loadable, view);

        if (output == null) {
            PendingLoadableState state = new PendingLoadableState();
            state.loadable = loadable;
            state.viewRef = new WeakReference<View>(view);
            state.processor = processor;

            Bitmap defaultBitmap = null;
            if (callback != null) {
                defaultBitmap = callback.getDefaultBitmap(getContext(), loadable);
            }
            // A request with a view needs a non-null processor and loadable; both are dereferenced
            // here.
            output = processor.getAsyncDrawable(new Bitmap[]{defaultBitmap}, view.getResources(),
                state);
            // Overwrites any earlier URL for this view, so only the latest request can be applied
            // to it.
            loadingViews.put(view, loadable.getAssetUrl());
        }
        return output;
    }

    public IAsyncDrawable getMatchingAsyncDrawable(ILoadable loadable, View view) {
        IAsyncDrawable current = null;
        Drawable currentDrawable = ThemeableHelper.getPendingDrawable(view);
        if (currentDrawable instanceof IAsyncDrawable) {
            current = (IAsyncDrawable) currentDrawable;
        }

        if (current != null) {
            PendingLoadableState state = current.getPendingLoadableState();
            if (state != null) {
                ILoadable currentLoadable = state.loadable;
                // Reference comparison: an equal but separate loadable gets a new placeholder.
                if (currentLoadable == loadable) {
                    return current;
                }
            }
        }
        return null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Object result = msg.obj;

        if (result instanceof ResultMessage) {
            onPostRequest((ResultMessage) result);
            // Returning true consumes the message; other objects return false and fall through to
            // the Handler's own handleMessage.
            return true;
        } else if (result instanceof RequestStatus) {
            onRequestStatus((RequestStatus) result);
            return true;
        } else {
            return false;
        }
    }

    private void onRequestStatus(RequestStatus status) {
        ILoadable loadable = status.request.getLoadable();
        if (status.status.equals("start")) {
            loadable.didStartLoad(false);
        } else if (status.status.equals("fail")) {
            loadable.didFailLoad(false);
        }
    }

    private void onPostRequest(ResultMessage resultMessage) {
        Context context = getContext();
        Bitmap result = resultMessage.bitmap;
        LoadableRequest request = resultMessage.request;



        if (context != null) {
            if (result != null) {
                IDrawableProcessor processor = null;

                if (request.getProcessor() == null) {
                    // this should not happen
                    CCLogger.warn(TAG, "onPostRequest: no processor bound to request.  will use default.  loadable=" + request.getLoadable() );
                    processor = new SingleDrawableProcessor();
                } else {
                    processor = request.getProcessor();
                }
                // One drawable is shared by every matching view and tinted in place for each
                // tintable state.
                Drawable output = processor.process(null, new Bitmap[]{result}, context.getResources());
                ArrayList<View> loadedViews = new ArrayList<View>();

                // check all views looking for a match
                for (View view : loadingViews.keySet()) {
                    IAsyncDrawable current = RemoteLoadableProvider.getPendingDrawable(view);
                    if (current == null) {
                        // asset was already removed
                        continue;
                    }
                    PendingLoadableState state = current.getPendingLoadableState();
                    // Matching is by asset URL, not by loadable instance, so every view waiting on
                    // that URL gets the image. didFinishLoad fires once per matching view.
                    if (state != null && state.loadable.getAssetUrl().equals(request.getLoadable().getAssetUrl())) {
                        // apply the bitmap to the view and remove it from the
                        // loadingViews map

                        // if the loadable flag for "Tintable" is selected, force tinting
                        if (state.loadable.isTintable()) {
                            DrawableTintingUtil.tintDrawable(state.loadable, output);
                        }

                        ThemeableHelper.setPendingDrawable(view, output);

                        // mark the Loadable as loaded
                        request.getLoadable().didFinishLoad(false);

                        // add to our list of finished views
                        loadedViews.add(view);
                        // don't break from this loop: if more than one view has this assetUrl, apply the
                        // resource to them all.
                    }
                }

                // remove all the views loaded in the processing above
                for (View view : loadedViews) {
                    loadingViews.remove(view);
                }
            } else {
                if (resultMessage.bitmapExpected) {
                    CCLogger.warn(TAG, "onPostRequest: image not at expected location.  cannot load image.");
                }
            }
        }
    }
}
