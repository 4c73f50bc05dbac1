/*
 * Fetches an asset into a local cache path and reports the outcome through two abstract callbacks
 * that a subclass implements. open calls downloadAsset, which returns true only when a non-empty
 * cached copy already exists, and open then calls onAssetReady at once. Otherwise downloadAsset
 * may show a progress dialog, starts a download for ".pdf" paths and returns false, and the result
 * arrives through onAssetReady or onAssetNotPDF. Cancelling the dialog sets a flag that suppresses
 * both callbacks. The flag is never reset, so an instance that was cancelled reports nothing on
 * later calls.
 */
package com.pelnenix.bearing.client.navigation;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PdfOpenManager {
    private static final String TAG = "PdfOpenManager";

    /**
     * While false, an existing non-empty file is reused; set to true, every call downloads again.
     */
    private final boolean DEBUG = false;

    private final String url;
    private final String relativePath;

    /**
     * Shared by the dialog's cancel listener and the download callbacks, which can run after
     * downloadAsset has returned.
     */
    private final AtomicBoolean canceled = new AtomicBoolean();
    /**
     * Set only when the context is a FragmentActivity; it stays null otherwise, which is why each
     * dismissal checks it.
     */
    private ThemedProgressDialogFragment progressDialogFragment;

    public PdfOpenManager(Asset asset) {
        url = asset.getAssetUrl();
        relativePath = asset.getAssetPath();
    }

    public PdfOpenManager(String url) {
        this.url = url;
        ListLoadable listLoadable = new ListLoadable(url);
        relativePath = listLoadable.getAssetPath();
    }

    abstract public void onAssetReady(String assetDownloadPath);

    abstract public void onAssetNotPDF();

    /**
     * True means a usable cached file exists. False means a failure, or that the result will
     * arrive (or already arrived) through a callback.
     */
    protected boolean downloadAsset(final Context context) {
        if (TextUtils.isEmpty(relativePath)) {
            CCLogger.error(TAG, "downloadAsset", "cannot download event without asset path.");
            return false;
        }

        // Example: base path "/files/assets" and relative path "docs/guide.pdf" give
        // "/files/assets/docs/guide.pdf"; open rebuilds the same string.
        final String assetDownloadPath = String.format("%s/%s", FileManager.getEventAssetAbsolutePath(), relativePath);

        File file = new File(assetDownloadPath);
        // A zero-length file counts as missing and is downloaded again.
        if (!DEBUG && file.exists() && file.length() > 0) {
            return true;
        }

        if (context instanceof FragmentActivity) {
            progressDialogFragment = new ThemedProgressDialogFragment();
            progressDialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    canceled.set(true);
                }
            });
            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            progressDialogFragment.setTitle(context.getString(R.string.dialog_downloading));
            progressDialogFragment.show(fragmentManager, "progress_indicator");
        }

        String filename = relativePath;

        // Only the case-sensitive ".pdf" suffix of the relative path decides whether a download is
        // attempted; any other path goes to onAssetNotPDF.
        if (filename.endsWith(".pdf")) {
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Accept", "application/pdf");

            CompassHttpClient.getInstance().getFileAsync(url, extraHeaders, new HttpClientResultCallback<byte[]>() {
                @Override
                public void didStartRequest() {
                }

                @Override
                public void didFinishRequest(int statusCode, HttpHeaders httpHeaders, byte[] bytes) {
                    // The body is saved even after a cancel, so a later open of the same path can
                    // reuse it; only the callback is skipped.
                    if (isContentTypePDF(httpHeaders)) {
                        FilesystemUtil.saveDataToFile(bytes, assetDownloadPath);
                        if (!canceled.get()) {
                            onAssetReady(assetDownloadPath);
                        }
                    } else if (!canceled.get()) {
                        onAssetNotPDF();
                    }
                    if (progressDialogFragment != null) {
                        progressDialogFragment.dismissAllowingStateLoss();
                    }
                }

                @Override
                public void didFinishWithError(HubError error) {
                    // A failed download shows a toast even after a cancel, and neither callback
                    // runs.
                    String toastText = context.getString(R.string.file_download_failure);
                    Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
                    CCLogger.error(TAG, "downloadAsset", String.format(
                            "HttpClientResultCallback.didFinishWithError: Error occurred in downloading url = %s, Error message = %s",
                            url,
                            error.getHubErrorMessage()), new Throwable(error.getMessage()));
                    if (progressDialogFragment != null) {
                        progressDialogFragment.dismissAllowingStateLoss();
                    }
                }
            });
        } else {
            // Here onAssetNotPDF runs before downloadAsset returns, and the dialog shown above is
            // dismissed at once.
            if (!canceled.get()) {
                onAssetNotPDF();
            }
            if (progressDialogFragment != null) {
                progressDialogFragment.dismissAllowingStateLoss();
            }
        }
        return false;
    }

    /**
     * Only the first Content-Type value is checked, ignoring case; both "Application/PDF" and
     * "application/octet-stream" count, so a generic binary response is saved as the file. A
     * missing header gives false.
     */
    private boolean isContentTypePDF(HttpHeaders headers) {
        List<String> contentTypeHeaders = headers.get("Content-Type");
        if (contentTypeHeaders != null) {
            String contentType = contentTypeHeaders.get(0);
            if (contentType != null) {
                return contentType.toLowerCase(Locale.ROOT).contains("application/pdf") ||
                        contentType.toLowerCase(Locale.ROOT).contains("application/octet-stream");
            }
        }
        return false;
    }

    public void open(final Context context) {
        if (downloadAsset(context)) {
            String assetDownloadPath = String.format("%s/%s", FileManager.getEventAssetAbsolutePath(), relativePath);
            if (!canceled.get()) {
                onAssetReady(assetDownloadPath);
            }
        }
    }
}
