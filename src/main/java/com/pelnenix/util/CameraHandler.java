package com.pelnenix.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.ValueCallback;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes or picks photos: builds the intent that offers the camera (writing to a new file in files/photos, shared
 * through the app's FileProvider) and the image pickers, and reads back the chosen image.
 */
public class CameraHandler {

    private static final String TAG = "CameraHandler";
    private static final String FILE_PROVIDER_AUTHORITY = "com.pelnenix.appM69VrDfMOK.file.provider";
    private static final String PHOTO_DIR = "photos";
    private static final int FILE_CHOOSER_REQUEST_CODE = 100;
    private static final int MAX_BITMAP_SIZE = 1024;

    /** Receives the resolved intent, or null when none could be made. */
    public interface CameraIntentListener {
        void onIntentResolved(Intent intent);
    }

    public static void openCamera(Activity activity, CameraIntentListener listener) {
        Intent chooser = null;
        try {
            File dir = new File(activity.getFilesDir(), PHOTO_DIR);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File photo = File.createTempFile("photo_", ".jpg", dir);
            Uri photoUri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, photo);

            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            camera.setClipData(ClipData.newRawUri(null, photoUri));
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);

            chooser = Intent.createChooser(pick, activity.getString(R.string.camera_handler_chooser_title));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        } catch (IOException | IllegalArgumentException e) {
            CCLogger.warn(TAG, "openCamera", "Cannot prepare the photo file: " + e.getMessage());
        }
        listener.onIntentResolved(chooser);
    }

    /**
     * The image chosen by the intent from {@link #openCamera}: the picked image's uri, or the uri of the photo the
     * camera wrote. Null when cancelled or nothing was written.
     */
    public static Uri getImage(Activity activity, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        if (data != null && data.getData() != null) {
            return data.getData();
        }
        File latest = null;
        File[] photos = new File(activity.getFilesDir(), PHOTO_DIR).listFiles();
        if (photos != null) {
            for (File photo : photos) {
                if (latest == null || photo.lastModified() >= latest.lastModified()) {
                    latest = photo;
                }
            }
        }
        if (latest == null || latest.length() == 0) {
            return null;
        }
        return FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, latest);
    }

    /** Decodes the image at the uri, scaled down to at most {@link #MAX_BITMAP_SIZE} pixels a side; null if unreadable. */
    public static Bitmap openCameraFileAsBitmap(Uri fileUri) {
        if (fileUri == null) {
            return null;
        }
        Context context = ApplicationDelegate.getContext();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(fileUri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= MAX_BITMAP_SIZE || options.outHeight / (sampleSize * 2) >= MAX_BITMAP_SIZE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            try (InputStream in = context.getContentResolver().openInputStream(fileUri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | RuntimeException e) {
            CCLogger.warn(TAG, "openCameraFileAsBitmap", "Cannot read " + fileUri + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Hands the result of the web view's file chooser (request code 100) to its callback.
     * Returns whether the result was the file chooser's.
     */
    public static boolean handleFileChooserActivityResult(Activity activity, int requestCode, int resultCode, Intent data,
                                                          ValueCallback<Uri[]> filePathCallback) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null) {
            return false;
        }
        Uri image = getImage(activity, resultCode, data);
        filePathCallback.onReceiveValue(image == null ? null : new Uri[]{image});
        return true;
    }
}
