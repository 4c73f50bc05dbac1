/*
 * Stores bitmaps on disk and reads them back through a DiskLruCache kept in a directory under the
 * app's cache dir. The constructor opens the cache once. put compresses a bitmap into a new entry
 * through an editor, getBitmap decodes an entry through a snapshot, and containsKey only checks
 * that a snapshot exists. If no directory was found or opening failed, mDiskCache stays null, and
 * each method then logs and does nothing or returns null or false.
 */
package com.pelnenix.bearing.client.util.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides an interface to store image data on disk, implemented with a DiskLruCache.
 */
public class DiskLruImageCache
{
    public static final String TAG = DiskLruImageCache.class.getSimpleName();

    /**
     * Null when the constructor found no directory or could not open the cache; each method checks
     * for that before using it.
     */
    private DiskLruCache mDiskCache;
    //The bitmap compression options for writing data to the file.
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    /**
     * These defaults stay in force only when the constructor returns before assigning the caller's
     * values, for example when no cache directory is found or open throws.
     */
    private int mCompressQuality = 70;

    /**
     * @param context
     * @param cacheDirectoryName is the name of the directory to use for the image cache
     * @param maxBytes is the maximum size of the cache
     * @param compressFormat is the compression to use for the cached files
     * @param quality is the compression quality, ignored for uncompressed files
     */
    public DiskLruImageCache(Context context,
                             String cacheDirectoryName,
                             int maxBytes,
                             Bitmap.CompressFormat compressFormat,
                             int quality)
    {
        try
        {
            // Resolves to the app cache dir plus cacheDirectoryName; null when the context or its
            // cache dir is missing.
            File diskCacheDir = this.getDiskCacheDir(context, cacheDirectoryName);
            if (diskCacheDir == null) return;

            // Opened with version 1 and one value per entry, which is why every read and write
            // below uses value index 0; maxBytes is the size limit handed to the cache.
            mDiskCache = DiskLruCache.open(diskCacheDir, 1, 1, maxBytes);
            // Assigned only after open succeeds, so a failed open leaves the JPEG/70 defaults in
            // place.
            mCompressFormat = compressFormat;
            mCompressQuality = quality;
        }
        catch (IOException e)
        {
            CCLogger.error(TAG, "Constructor", "Error initializing cache.", e);
        }
    }

    /**
     * Compresses the bitmap straight into value 0 of the entry being edited and returns what
     * compress reports, false when the bitmap could not be written in that format. The stream is
     * closed either way, so the caller can commit or abort next.
     */
    private boolean writeBitmapToFile(Bitmap bitmap,
                                      DiskLruCache.Editor editor) throws IOException
    {
        OutputStream out = null;
        try
        {
            // Buffers writes in 8192-byte blocks before they reach the entry's file.
            out = new BufferedOutputStream(editor.newOutputStream(0), 8192);
            return bitmap.compress(mCompressFormat, mCompressQuality, out);
        }
        finally
        {
            // Closing flushes the buffer, and this finally runs before the method returns, so all
            // bytes are in the file before the caller commits.
            if (out != null) out.close();
        }
    }

    /**
     * Builds the path without creating the directory. For example, a cache dir path of x/cache and
     * a uniqueName of thumbs gives x/cache/thumbs.
     */
    private File getDiskCacheDir(Context context, String uniqueName)
    {
        // Check for a valid context.
        if (context == null)
        {
            CCLogger.error(TAG, "getDiskCacheDir", "Unable to get disk cache dir. Context is null.");
            return null;
        }

        // Check for a valid cache dir. If it exists, get its path.
        File contextCacheDir = context.getCacheDir();
        String contextCacheDirPath = contextCacheDir != null ? contextCacheDir.getPath() : null;
        if (contextCacheDirPath == null)
        {
            CCLogger.error(
                    TAG,
                    "getDiskCacheDir",
                    String.format(
                            "Unable to get path for disk cache. contextCacheDir=%s",
                            contextCacheDir));
            return null;
        }

        return new File(contextCacheDirPath + File.separator + uniqueName);
    }

    public void put(String key, Bitmap data)
    {
        // A null cache, key or bitmap only logs a warning; nothing is thrown to the caller.
        if (mDiskCache != null && key != null && data != null)
        {
            DiskLruCache.Editor editor = null;
            try
            {
                // A null editor means the cache would not hand out an edit for this key, so the
                // put is dropped rather than retried.
                editor = mDiskCache.edit(key);
                if (editor == null)
                {
                    CCLogger.warn(TAG, "put", String.format("Skipping put. editor=%s", editor));
                    return;
                }

                // A false result from compress aborts the edit, so no partly written file is
                // published under the key.
                if (this.writeBitmapToFile(data, editor)) //writes to file (or not), in preferred compression
                {
                    mDiskCache.flush();
                    editor.commit();
                }
                else
                    editor.abort();
            }
            catch (IOException e)
            {
                CCLogger.error(
                        TAG,
                        "put",
                        String.format(
                                "Error on: image put on disk cache. key = %s, data = %s. Error message = %s",
                                key,
                                data,
                                e.getLocalizedMessage()),
                        e);

                try
                {
                    // Abort discards the half-written entry. An error from the abort itself is
                    // swallowed because the first failure is already logged.
                    if (editor != null) editor.abort();
                }
                catch (IOException ignored) {}
            }
        }
        else
        {
            CCLogger.warn(
                    TAG,
                    "put",
                    String.format("Skipping put. mDiskCache=%s, key=%s, data=%s", mDiskCache, key, data));
        }
    }

    /**
     * Returns null for an unopened cache, a null key, a missing entry, a read error, or data the
     * decoder cannot turn into a bitmap; otherwise it decodes value 0 of the entry.
     */
    public Bitmap getBitmap(String key)
    {
        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapshot = null;
        try
        {
            if (mDiskCache == null || key == null) return null;
            snapshot = mDiskCache.get(key);
            if (snapshot == null) return null;
            final InputStream in = snapshot.getInputStream(0);
            if (in != null)
            {
                final BufferedInputStream buffIn = new BufferedInputStream(in, 8192);
                // Decoding finishes here, before the finally block closes the snapshot that
                // supplied this stream.
                bitmap = BitmapFactoryInstrumentation.decodeStream(buffIn);
            }
        }
        catch (IOException e)
        {
            CCLogger.error(
                    TAG,
                    "getBitmap",
                    String.format(
                            "Error getting bitmap from disk cache for key = %s. Error message = %s",
                            key,
                            e.getLocalizedMessage()),
                    e);
        }
        finally
        {
            // Runs on every path once a snapshot was obtained, including the error path, so the
            // entry is not left open.
            if (snapshot != null)
            {
                try
                {
                    snapshot.close();
                }
                catch (Exception ignored) {}
            }
        }

        return bitmap;
    }

    /**
     * Opens a snapshot and closes it at once without reading the data. False is also returned on
     * lookup errors, so false does not prove the key is absent.
     */
    public boolean containsKey(String key)
    {
        if (mDiskCache == null)
        {
            CCLogger.error(TAG, "containsKey", String.format("Unable to look up key in disk cache. Cache is not initialized. key=%s", key));
            return false;
        }
        DiskLruCache.Snapshot snapshot = null;
        try
        {
            snapshot = mDiskCache.get(key);
            return snapshot != null;
        }
        catch (IOException e)
        {
            CCLogger.error(
                    TAG,
                    "containsKey",
                    String.format("Error looking up key in disk cache. key = %s. Error message = %s",
                            key,
                            e.getLocalizedMessage()), e);
        }
        finally
        {
            if (snapshot != null)
            {
                try
                {
                    snapshot.close();
                }
                catch (Exception ignored)
                {
                }
            }
        }
        return false;
    }

    /**
     * Delete the cache contents
     */
    public void clearCache()
    {
        try
        {
            // A null cache is treated as nothing to clear. IllegalArgumentException is caught
            // along with I/O errors and only logged.
            if (mDiskCache != null) mDiskCache.delete();
        }
        catch (IOException | IllegalArgumentException e)
        {
            CCLogger.error(TAG, "clearCache", "Error clearing cache", e);
        }
    }
}
