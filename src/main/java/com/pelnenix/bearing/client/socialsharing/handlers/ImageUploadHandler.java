/*
 * Uploads a single image file to the target named in a server-provided upload form. On a
 * background thread it decodes the file, re-encodes it, computes an MD5 of the encoded bytes and
 * POSTs them with the form's content type. That thread returns the open connection, or null on
 * failure. Back on the main thread the response code is read and the connection closed. The
 * callback then receives either success with that code or an IMAGE_UPLOAD_TIMEOUT error, which
 * stands for every kind of failure here.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Class handles uploading images to the target of an upload form.
 *
 */
public class ImageUploadHandler {
	
	static final String TAG = "ImageUploadHandler";

	public static void upload(final JSONObject uploadForm, String attachmentPath, final HttpClientResultCallback callback) {
		// A null form or an empty path returns before any task starts, so the callback is never
		// invoked in that case.
		if(uploadForm == null || TextUtils.isEmpty(attachmentPath)){
			return;
		}

        AsyncTask<String, Void, HttpURLConnection> task = new AsyncTask<String, Void, HttpURLConnection>() {
			
			protected HttpURLConnection doInBackground(String... values) {
				HttpURLConnection conn = null;
				
				try {
					String filePath = values[0];
					MessageDigest mdEnc = MessageDigest.getInstance("MD5");
					
					Bitmap bitmap = BitmapFactory.decodeFile(filePath);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// decodeFile returns null for an unreadable or non-image file; compressBitmap
					// then throws, and the catch below turns that into a failed upload.
					boolean compressed = compressBitmap(bitmap, baos);
					
					// if we couldn't compress the bitmap, abort
					if (compressed == false) {
					    return null;
					}
					
					byte[] imageData = baos.toByteArray();
					
					mdEnc.update(imageData, 0, imageData.length);
					// The signum of 1 makes the digest a positive number, and toString(16) drops
					// leading zeros, so the hex string can be shorter than 32 characters.
					String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
					
					if(TextUtils.isEmpty(md5)){
						// without an md5 hash the upload target rejects the request
						return null;
					}

					URL url = new URL(uploadForm.getString("target"));
					conn = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
					// Set connection parameters.
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					// Fixed-length streaming sends exactly imageData.length bytes without
					// buffering the body inside the connection; writing a different number of
					// bytes makes the request fail.
					conn.setFixedLengthStreamingMode(imageData.length);
					conn.setRequestProperty("Content-Type", uploadForm.getString("content_type"));
                    conn.setRequestProperty("Content-Length", String.valueOf(imageData.length));
					conn.setRequestProperty("User-Agent", WebServiceClientHelper.getInstance().userAgent());
                    conn.setRequestProperty("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
					conn.setRequestProperty("Content-MD5", md5);
					
					DataOutputStream output = new DataOutputStream(conn.getOutputStream());
					output.write(imageData);
					output.flush();

					// read the response here, off the main thread; the connection caches it
					conn.getResponseCode();
				} catch(Exception e) {
					CCLogger.error(TAG, "doInBackground", "Exception occurred while uploading image, message: "+e.getMessage(), e);
					if(conn != null){
						conn.disconnect();
						conn = null;
					}
				}
				
				// Null after any exception or failed encoding, which onPostExecute reports as a
				// failed upload.
				return conn;
			}
			
			protected void onPostExecute(HttpURLConnection connection) {
				int responseCode = -1;
				boolean uploadFailed = false;
				
				try {
					if(connection == null){
						uploadFailed = true;
					} else {
						responseCode = connection.getResponseCode();
						// Any 4xx or 5xx status counts as failure; for example 201 succeeds and
						// 403 fails.
						uploadFailed = responseCode >= 400;
						CCLogger.debug(TAG, "onPostExecute", "response code: " + responseCode);
					}
				} catch (IOException e) {
					CCLogger.error(TAG, "upload", e.getMessage(), e);
					uploadFailed = true;
				} catch (IllegalStateException e){
					CCLogger.error(TAG, "upload", e.getMessage(), e);
					uploadFailed = true;
				} finally {
					if(connection != null){
						connection.disconnect();
					}
				}
				
				if(callback != null) {
					if (uploadFailed) {
						callback.didFinishWithError(new HubError(HubError.HubErrorCode.IMAGE_UPLOAD_TIMEOUT));
					}else{
						callback.didFinishRequest(responseCode, null, null);
					}
				}
			}
			
		};
		
		Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
		AsyncTaskInstrumentation.executeOnExecutor(task, executor, attachmentPath);
	}

    /**
     * Images whose uncompressed pixel data exceeds 1048576 bytes are encoded as JPEG at quality
     * 70, smaller ones as lossless PNG; for example a 1000x1000 ARGB_8888 bitmap uses 4,000,000
     * bytes and goes to JPEG.
     */
    static boolean compressBitmap(Bitmap bitmap, ByteArrayOutputStream baos) {
		int bytes = bitmap.getByteCount();
	    if(bytes > 1048576){
	    	return bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
	    }else{
	    	return bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    }
	}

}
