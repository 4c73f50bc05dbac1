/*
 * Downloads a remote resource into a local file and can resume a partial download. downloadFile
 * first measures any bytes already on disk and asks getConnection for the rest with an HTTP Range
 * header. It then streams the body in 16K chunks into the file, appending to what is already
 * there, and reports progress, completion or errors to an optional delegate. A shared
 * AtomicBoolean lets another thread call stop, which ends the copy at the next chunk. Every path
 * through the labelled do-while leaves it on the first pass, either by returning or by breaking
 * out.
 */
package com.pelnenix.net;

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

public class LargeFileDownloader {
    private static final String TAG = LargeFileDownloader.class.getSimpleName();

    protected String _pathRemote = null;
    protected String _pathLocal = null;

    /**
     * Held weakly so the downloader never keeps the delegate alive; getDelegate gives null when
     * none was set or it has been collected.
     */
    protected WeakReference<ILongRunningProcessDelegate> _delegate = null;
    /**
     * Shared with the caller when passed in, so one stop() or external set(true) halts every
     * downloader built with the same flag.
     */
    protected AtomicBoolean _stop; // used to stop the download;


    public LargeFileDownloader(String pathRemote, String pathLocal, AtomicBoolean stop) {
        initRemotePath(pathRemote);
        _pathLocal = pathLocal;
        _stop = stop;
    }

    public LargeFileDownloader(String pathRemote, String pathLocal) {
        this(pathRemote, pathLocal, new AtomicBoolean());
    }

    public void setDelegate(ILongRunningProcessDelegate delegate){
        _delegate = new WeakReference<>(delegate);
    }

    public ILongRunningProcessDelegate getDelegate() {
        return (_delegate == null) ? null : _delegate.get();
    }

    public String getPathLocal() { return _pathLocal; }

    private void initRemotePath(String path){
        if(StringUtility.startsWithIgnoreCase(path, "www.")){
            _pathRemote = "http://" + path;
        }
        else {
            _pathRemote = path;
        }
    }

    /**
     * helper function for getting an output stream for the large downloader
     * @param localFile the file that we will write content two
     * @return a file output stream setup for writing
     * @throws IOException if we have some directory problem or other io problem
     */
    protected FileOutputStream getOutputStream(File localFile) throws IOException
    {
        // A null result makes downloadFile return null without reporting to the delegate.
        if (localFile == null) {
            return null;
        }

        FileOutputStream os;

        // lets ensure the path
        if(!FileManager.getInstance().ensureDirectoryExistsForFile(_pathLocal))
        {
            CCLogger.warn(getClass(), "getOutputStream", "failed to generate directory for " + _pathLocal);
            return null;
        }

        // A missing file is created and opened from the start; a failed createNewFile is only
        // logged, and the FileOutputStream constructor makes its own attempt.
        if(!localFile.exists())
        {
            if(!localFile.createNewFile())
            {
                CCLogger.error("LargeFileDownloader: create file failed");
            }

            os = new FileOutputStream(localFile);
        }
        else
        {
            // Opened in append mode so resumed bytes land after the bytes already on disk,
            // matching the Range offset.
            os = new FileOutputStream(localFile, true);
        }

        return os;
    }

    public String downloadFile() {
        if(_pathLocal == null){return null;}

        FileOutputStream fos;

        File localReference = new File(_pathLocal);
        // Existing file length is the resume offset; a missing file has length 0, so no Range
        // header is sent.
        long totalRead = localReference.length();

        // canceled is checked at 16K intervals in the below loop
        final int byteBufferLength = 1024 * 16; // 16K buffer

        BufferedOutputStream bufferedOutputStream = null;
        BufferedInputStream bufferedInputStream = null;

        startLoop: do {
            try {
                URLConnection urlConn = getConnection(_pathRemote, totalRead);
                // A 200 reply to a resumed request means the server ignored the Range header and
                // is sending the whole body, so the partial file is dropped and counting restarts
                // at 0.
                if (totalRead > 0 && urlConn instanceof HttpURLConnection
                        && ((HttpURLConnection) urlConn).getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // server sent the full body, so start the local file over
                    if (!localReference.delete()) {
                        CCLogger.error("LargeFileDownloader: delete partial file failed");
                    }
                    totalRead = 0;
                }
                // With a 206 reply this is the length of the remaining bytes, not of the whole
                // file, and it is -1 when the server gives no length.
                int contentLength = urlConn.getContentLength();
                byte[] byteBuffer = new byte[byteBufferLength];
                InputStream inputStream = urlConn.getInputStream();
                int numBytesRead;

                bufferedInputStream = new BufferedInputStream(inputStream);

                try {
                    fos = getOutputStream(localReference); // can potentially throw another IOException which needs to be caught separately
                }
                catch(IOException e)
                {
                    CCLogger.error(TAG, "downloadFile", String.format("encountered error in writing file to disk. file = %s. remote url = %s, Error message = %s", localReference, _pathRemote, e.getMessage()), e);
                    updatedDelegateWithError(e);

                    //file was not able to be created or exists and IOexception was potentially thrown from getOutputStream
                    break startLoop;
                }

                if(fos == null)
                {
                    return null;
                }

                bufferedOutputStream = new BufferedOutputStream(fos, byteBufferLength);

                // The stop flag is read before each read, so at most one more 16K chunk is read
                // after stop is requested. Progress is reported before totalRead is increased, so
                // a fresh download first reports 0.
                while (!isStopped() && (-1 != (numBytesRead = bufferedInputStream.read(byteBuffer)))) {
                    updatedDelegateWithPercentComplete(totalRead, contentLength);

                    try
                    {
                        bufferedOutputStream.write(byteBuffer, 0, numBytesRead);
                    }
                    catch (Exception ex) {
                        CCLogger.error(TAG, "downloadFile", String.format("encountered error in writing file to disk. file = %s. remote url = %s, Error message = %s", localReference, _pathRemote, ex.getMessage()), ex);
                        updatedDelegateWithError(ex);
                        break startLoop;
                    }

                    totalRead +=  numBytesRead;
                }

                // A stopped download is reported as an error; the partial file stays on disk, so a
                // later call resumes from its length.
                if(isStopped()){
                    CCLogger.warn(TAG, "downloadFile", "stop was called on download");
                    if(getDelegate() != null){
                        getDelegate().processDidError("download stopped", null);
                    }

                    break startLoop;

                }

                // close the file before reporting completion
                try
                {
                    // Flushed and closed before processDidComplete so the delegate sees the whole
                    // file; the field is cleared so finally does not close it again.
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }
                catch(IOException ignored) {}
                bufferedOutputStream = null;

                updatedDelegateWithProcessComplete();

                // Yields the local path only if the file ended up with at least one byte; an empty
                // body gives null after completion was already reported.
                return (totalRead > 0) ? _pathLocal : null;

            }
            catch (IOException ex)
            {
                CCLogger.error(TAG, "downloadFile", String.format("encountered error downloading file = %s. remote url = %s, Error message = %s", localReference, _pathRemote, ex.getMessage()), ex);

                // Connection and read failures reach the delegate wrapped in DownloadException;
                // disk write failures above are passed on unwrapped.
                updatedDelegateWithError(new DownloadException(ex.getLocalizedMessage(), ex));

                break startLoop;
            }
            finally
            {
                // Closes the stream on the break paths, so the bytes written before an error or
                // stop are flushed to disk and kept for resuming.
                if(bufferedOutputStream != null)
                {
                    try
                    {
                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                    }
                    catch(IOException ignored) {}
                    bufferedOutputStream = null;
                }
            }
        }while(true);


        return null;
    }


    /**
     * Each connect and read waits at most 15 seconds. For totalRead 4096 the header is "Range:
     * bytes=4096-", asking for everything from byte 4096 on.
     */
    protected URLConnection getConnection(String urlStr, long totalRead) throws IOException{

        HttpURLConnection conn;

        URL url = new URL(urlStr);

        conn = (HttpURLConnection)HttpInstrumentation.openConnection(url.openConnection());
        conn.setConnectTimeout(15 * 1000);
        conn.setReadTimeout(15 * 1000);

        conn.setRequestProperty("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        conn.setRequestProperty("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
        String udid = WebServiceClientHelper.getInstance().getDeviceUdid();

        // The Udid header is sent only when the helper has a device id.
        if (udid != null) {
            conn.setRequestProperty("Udid", udid);
        }

        conn.setRequestMethod("GET");

        //check if we already have content (this happens if we have a partial download
        if(totalRead > 0)
        {
            conn.setRequestProperty("Range", "bytes=" + totalRead + "-");
        }

        conn.connect();

        return conn;
    }

    /**
     * Worked example: totalRead 8192 and contentLength 32768 give 0.25 * 100 = 25, truncated to an
     * int before it is passed on.
     */
    protected void updatedDelegateWithPercentComplete(long totalRead, int contentLength) {
        if(_delegate == null){ return;}

        float percentComplete = ((float)totalRead / (float)contentLength) * 100;

        updatedDelegateWithPercentComplete((int)percentComplete);

    }

    protected void updatedDelegateWithPercentComplete(int percentComplete) {

        if(getDelegate() == null){ return; }

        getDelegate().processDidUpdateToPercentComplete(percentComplete);

    }

    protected void updatedDelegateWithProcessComplete() {

        if(getDelegate() == null){ return; }

        getDelegate().processDidComplete(this);

    }

    protected void updatedDelegateWithError(Exception ex) {

        if(getDelegate() == null){return;}

        // Uses the exception's localized message, or a fixed text when no exception is given.
        getDelegate().processDidError((ex != null) ? ex.getLocalizedMessage() : "Exception downloading file", ex);

    }

    public boolean isStopped() {
        return _stop.get();
    }
    /**
     * Only sets the shared flag; the download thread notices it at its next loop check.
     */
    public void stop()
    {
        _stop.set(true);
    }
}
