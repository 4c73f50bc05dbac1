/*
 * A progress bar that follows one event's download through local broadcasts. The download type and
 * event oid come from XML attributes, and setOid can change the oid later. A DownloadReceiver is
 * created lazily with the download type and filtered to its update action. It is registered while
 * the view is attached and unregistered on detach. Its start and update callbacks set progress
 * only for broadcasts whose "oid" matches this bar.
 */
package com.pelnenix.bearing.client.eventdirectory.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadProgressBar extends ProgressBar implements DownloadReceiver.DownloadReceiverDelegate {

    private static final String TAG = DownloadProgressBar.class.getSimpleName();

    private DownloadReceiver receiver;
    private String downloadType, oid;

    public DownloadProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Skips init, so downloadType stays null and oid can only be set through setOid.
     */
    public DownloadProgressBar(Context context) {
        super(context);
    }

    protected void init(Context context, AttributeSet attrs) {
        // Without attributes both fields stay null.
        if (context == null || attrs == null)
            return;

        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.DownloadProgressBar);
        downloadType = styledAttributes.getString(R.styleable.DownloadProgressBar_downloadType);
        oid = styledAttributes.getString(R.styleable.DownloadProgressBar_drawableOid);
        styledAttributes.recycle();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(getDownloadReceiver());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(getDownloadReceiver(), getDownloadReceiver().getIntentFilter());
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }

    protected DownloadReceiver getDownloadReceiver() {
        if (receiver == null) {
            // Built once with the downloadType current at that moment. Later calls reuse it, so
            // attach and detach register and unregister the same instance.
            receiver = new DownloadReceiver(this, downloadType);
            receiver.setIntentActionFilters(receiver.getUpdateAction());
        }

        return receiver;
    }

    @Override
    public void onDownloadStart(JSONObject downloadInfo) throws JSONException {
        // getString throws JSONException when the broadcast has no oid, and a null oid on this bar
        // ignores every broadcast. A missing "progress" value becomes 0 through optInt.
        if ((oid != null) && (oid.equals(downloadInfo.getString("oid")))) {
            setProgress(downloadInfo.optInt("progress"));
        }
    }

    @Override
    public void onDownloadUpdate(JSONObject downloadInfo, int progress) throws JSONException {
        if ((oid != null) && (oid.equals(downloadInfo.getString("oid")))) {
            setProgress(progress);
        }
    }

    @Override
    public void onDownloadComplete(JSONObject downloadInfo) {

    }

    @Override
    public void onDownloadError(Exception e) {

    }
}
