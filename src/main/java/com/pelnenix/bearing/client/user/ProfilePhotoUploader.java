/*
 * Uploads a new profile photo and closes its progress dialog through a local broadcast. A caller
 * registers a receiver bound to the activity's fragment manager. The upload loads the photo as a
 * bitmap off the main thread, compresses it to bytes and posts them to the avatar endpoint. Each
 * failure or completion broadcasts "com.pelnenix.dismissDialog", which the receiver turns into
 * dismissing the fragment tagged "themed_progress_dialog_fragment".
 */
package com.pelnenix.bearing.client.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.ThreadSafeToast;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class ProfilePhotoUploader{


    private static final String TAG = ProfilePhotoUploader.class.getSimpleName();
    /**
     * Created lazily by getReceiver and kept so that register and unregister act on the same
     * instance.
     */
    private BroadcastReceiver receiver;

    public void register( FragmentActivity activity) {
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                getReceiver(activity.getSupportFragmentManager()),
                getFilter());
    }

    private IntentFilter getFilter() {
        return new IntentFilter("com.pelnenix.dismissDialog");
    }

    protected static Uri getImageUploadUrl() {
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_AVATAR_URL);
        return uriBuilder.build();
    }

    /**
     * Built once: later calls return the first receiver, still tied to the first FragmentManager
     * passed in, whatever manager they are given.
     */
    public BroadcastReceiver getReceiver(final FragmentManager fm) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    //this should only receive dismiss
                    if ("com.pelnenix.dismissDialog".equals(intent.getAction())) {
                        //the progress dialog is looked up by its fragment tag
                        ThemedProgressDialogFragment frag = (ThemedProgressDialogFragment) fm.findFragmentByTag("themed_progress_dialog_fragment");
                        if(frag !=null) {
                            frag.dismiss();
                        }
                        else{
                            CCLogger.warn(TAG, "onReceive: ", "failed to dismiss dialog");
                        }
                    }
                }
            };
        }
        return receiver;
    }
    /**
     * The upload starts before the fragment is returned; the dismiss broadcast can only close it
     * if the caller shows it under the tag the receiver looks up.
     */
    public UploaderProgressDialogFragment uploadPhotoForResult(Uri photoUri, Activity activity) {
        String title = activity.getString(R.string.uploading_photo);
        UploaderProgressDialogFragment f = new UploaderProgressDialogFragment();
        f.setTitle(title);
        f.doUpload(activity, photoUri);
        return f;
    }

    public static class UploaderProgressDialogFragment extends ThemedProgressDialogFragment{
        private void showUploadFailureToast() {
           new ThreadSafeToast(R.string.picture_upload_failure, Toast.LENGTH_LONG).show();
        }
        public void doUpload( final Activity  activity, final  Uri fileUri) {

            // Only shows the failure toast; the image load and upload below still run.
            if(!NetworkAvailabilityCheck.isOnline()){
                showUploadFailureToast();
            }

            AsyncTask<Void, Void, byte[]> loadImage = new CustomAsyncTask<Void, Void, byte[]>(activity) {
                @Override
                protected byte[] doInBackground(Void... params) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    Bitmap photoBitmap =  CameraHandler.openCameraFileAsBitmap(fileUri);
                    if(photoBitmap == null){
                        return null;
                    }
                    if(photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream) ){
                        return stream.toByteArray();
                    }else{
                        return null;
                    }

                }

                @Override
                protected void onPostExecute(byte[] bytes) {
                    super.onPostExecute(bytes);

                    // A null result ends here with the failure toast and a dismiss broadcast, and
                    // no request is sent.
                    if(bytes == null){
                        showUploadFailureToast();
                        Intent dismiss =  new Intent("com.pelnenix.dismissDialog");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dismiss);

                        return;
                    }
                    Uri uri =  getImageUploadUrl();
                    CompassHttpClient client =  CompassHttpClient.getInstance();
                    client.uploadJpeg(uri.toString(), bytes, new JSONObject(),  new  HttpClientResultCallback(){

                        @Override
                        public void didFinishRequest(int statusCode, HttpHeaders headers, Object resultData) {

                            Looper.prepare();
                            BitmapHandlerFactory factory = new BitmapHandlerFactory(getActivity());
                            User.getInstance().updateAvatar( factory.getBitmapHandler());
                            Toast.makeText(getActivity(), "Photo Updated", Toast.LENGTH_LONG).show();

                            Intent dismiss =  new Intent("com.pelnenix.dismissDialog");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dismiss);

                        }

                        @Override
                        public void didFinishWithError(HubError compassError) {
                            showUploadFailureToast();
                            Intent dismiss =  new Intent("com.pelnenix.dismissDialog");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dismiss);

                        }

                        @Override
                        public void didStartRequest() {

                        }

                    });

                }
            };

            Void[] params = {};
            if (!(loadImage instanceof AsyncTask)) {
                loadImage.execute(params);
            } else {
                AsyncTaskInstrumentation.execute(loadImage, params);
            }

        }

    }

    /**
     * Removes the receiver cached by getReceiver, so the broadcast manager stops holding it and
     * its fragment manager.
     */
    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
