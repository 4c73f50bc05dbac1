package com.pelnenix.bearing.client.util.file;

import android.content.Context;
import android.os.StatFs;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileManager
{
    private static final String TAG = "FileManager";
    
    private static FileManager instance;

    static
    {
        // The shared instance is created once at class load. The constructor stays public, so
        // other instances can still be made.
        initializeClass();
    }
    
    private static void initializeClass()
    {
        if (instance == null) 
        {
            instance = new FileManager();
        }
    }
    
    public FileManager()
    {  
    }
    
    public static FileManager getInstance()
    {
        return instance;
    }
    
    private final int SIXTY_FOUR_K_BYTES = 65536; //2^16
    private final long MIN_FILE_SIZE_FOR_UPDATES = 1048576; //1 MB

    /** 
     * Unzip file at <code>fromZipFilePath</code> to <code>toFolderPath</code>.
     * 
     * @param fromZipFilePath path of zipped-up file to unzip.
     * @param toFolderPath destination path for unzipped file.
     * @param overwriteExisting overwrite an existing file at the same location.
     * @return The name of the last unzipped entry, or <code>null</code> if unzipping failed.
     */
    public String unzipZipArchiveFromPathToPath(String fromZipFilePath, String toFolderPath, boolean overwriteExisting)
    {
        return unzipZipArchiveFromPathToPath(fromZipFilePath, toFolderPath, overwriteExisting, null);
    }
    
    /** 
     * Unzip file at <code>fromZipFilePath</code> to <code>toFolderPath</code>
     * 
     * @param fromZipFilePath path of zipped-up file to unzip.
     * @param toFolderPath destination path for unzipped file.
     * @param overwriteExisting overwrite an existing file at the same location.
     * @param delegate ILongRunningProcessDelegate
     * @return The name of the last unzipped entry, or <code>null</code> if unzipping failed.
     */
    public String unzipZipArchiveFromPathToPath(String fromZipFilePath, String toFolderPath, boolean overwriteExisting, ILongRunningProcessDelegate delegate)
    {
        // A null target name keeps each entry's own name.
        return this.unzipZipArchiveFromPathToPathWithTargetFilename(fromZipFilePath, toFolderPath, null, overwriteExisting, delegate);
    }

    /**
     * Unzip file at <code>fromZipFilePath</code> to <code>toFolderPath</code> with output filename of
     * <code>targetFileName</code>, without overwriting existing files.
     *
     * @param fromZipFilePath path of zipped-up file to unzip.
     * @param toFolderPath directory in which to place the unzipped file, creating it if it doesn't exist
     * @param targetFileName target output filename.  Do not include a path to the file.
     * @return The name of the last unzipped entry, or <code>null</code> if unzipping failed.
     */
    public String unzipZipArchiveFromPathToPathWithTargetFilename(String fromZipFilePath, String toFolderPath, String targetFileName)
    {
        return this.unzipZipArchiveFromPathToPathWithTargetFilename(fromZipFilePath, toFolderPath, targetFileName, false, null);
    }

    /**
     * Gets file from either app bundle or storage and returns newly instantiated ZipInputStream object to iterate over zip file entries.
     *
     * @param fromZipFilePath path of the zip file in the bundle or on the file system
     * @return new ZipInputStream object
     */
    private ZipInputStream getZipInputStream(String fromZipFilePath) throws IOException
    {
        if (fileExistsAtBundlePath(fromZipFilePath))
        {
            Context context = ApplicationDelegate.getContext();

            return new ZipInputStream(
                    new BufferedInputStream(context.getAssets().open(fromZipFilePath)));
        }
        else
        {
            return new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(new File(fromZipFilePath))));
        }
    }

    /**
     * Unzip file at <code>fromZipFilePath</code> to <code>toFolderPath</code> with output filename of
     * <code>targetFileName</code>.
     *
     * @param fromZipFilePath path of zipped-up file to unzip.
     * @param toFolderPath directory in which to place the unzipped file, creating it if it doesn't exist
     * @param targetFileName target output filename.  Do not include a path to the file.
     * @param overwriteExisting overwrite an existing file at the same location.
     * @param delegate ILongRunningProcessDelegate
     * @return The name of the last unzipped entry, or <code>null</code> if unzipping failed.
     */
    public String unzipZipArchiveFromPathToPathWithTargetFilename(String fromZipFilePath, String toFolderPath, String targetFileName, boolean overwriteExisting, ILongRunningProcessDelegate delegate)
    {
        // A path outside the app's files directory that opens as an asset is read from the bundle.
        // Anything else, including paths under the cache directory, is read from the file system.
        if (fileExistsAtBundlePath(fromZipFilePath))
        {
            return this.unzipBundledZipArchive(fromZipFilePath, toFolderPath, targetFileName, overwriteExisting, delegate);
        }
        else
        {
            return this.unzipFilesystemZipArchive(fromZipFilePath, toFolderPath, targetFileName, overwriteExisting, delegate);
        }
    }

    /**
     * Verifies that the file represented by {@code filename} is actually inside of the {@code targetDirectory}.
     *
     * <p>Under certain circumstances, malicious users could create zip files that include path relative parameters such as '../../'.  This code
     * exists to add some extra security.</p>
     */
    String validateFilenameRelativeToTargetDirectory(String filename, String targetDirectory) throws IOException
    {
        File src = new File(targetDirectory, filename);
        String canonicalTarget = new File(targetDirectory).getCanonicalPath();
        String canonicalSrc = src.getCanonicalPath();
        // Compare against the target plus a separator so sibling folders sharing the prefix are rejected.
        String targetPrefix = canonicalTarget.endsWith(File.separator) ? canonicalTarget : canonicalTarget + File.separator;
        // Canonical paths resolve "..", "." and symbolic links, so an entry such as "../x" lands
        // outside the target and is rejected. An entry that resolves to the target itself is
        // allowed.
        if (!canonicalSrc.equals(canonicalTarget) && !canonicalSrc.startsWith(targetPrefix))
        {
            throw new IllegalStateException("File is outside extraction target directory.");
        }

        // The name is returned as given, not in canonical form, and callers build the output path
        // from it.
        return filename;
    }

    /**
     * Validates that the input stream isn't too too too big for a reasonable zip archive.
     */
    void validateEntrySize(long entrySize)
    {
        if (entrySize > 100 * 1024 * 1024) // 100 MB max.
        {
            throw new IllegalStateException("File being unzipped is too big.");
        }
    }

    /**
     * Validates that the zip file contains less than a reasonable number of entries.
     */
    void validateEntryCount(int fileCount)
    {
        // Only file entries are counted: 1,024 is allowed and 1,025 throws.
        if (fileCount > 1024)
        {
            throw new IllegalStateException("Too many files to unzip.");
        }
    }

    private String unzipFilesystemZipArchive(String fromZipFilePath, String toFolderPath, String targetFileName, boolean overwriteExisting, ILongRunningProcessDelegate delegate)
    {
        if (fromZipFilePath == null || toFolderPath == null)
            return null;
        
        // Progress starts at 0 before the archive is opened, so an unreadable archive still gets
        // 100 and the error.
        if (delegate != null)
            delegate.processDidUpdateToPercentComplete(0);
        
        java.util.zip.ZipFile zipFile = null;
        
        BufferedOutputStream out = null;
        InputStream zis = null;
        String lstrUnzippedFileName = null;
        try
        {
            // ZipFile needs a real file, which is why bundled assets go through the streaming
            // reader instead.
            zipFile = new java.util.zip.ZipFile(fromZipFilePath);
            
            // size() also counts directory entries, while intFileCount counts only files, so
            // per-file progress can stop short of 100. For example, 3 files and 1 directory end at
            // 75 before the final 100 below.
            int intNumberOfEntires = zipFile.size(); 
            
            int intFileCount = 0;
            
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            
            byte[] lBuffer = new byte[4096];
            
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();                   
                
                // The check runs on the entry name, and targetFileName is used as given, so it has
                // to be a bare name. The last entry's name, whether file or directory, is what the
                // method returns.
                lstrUnzippedFileName = validateFilenameRelativeToTargetDirectory(entry.getName(), toFolderPath);
                // A single-entry archive is written under the target filename, if one was given.
                if (intNumberOfEntires == 1 && targetFileName != null)
                {
                    lstrUnzippedFileName = targetFileName;
                }
                                
                File lfleUnzipedFile = new File(toFolderPath, lstrUnzippedFileName);
                
                if (entry.isDirectory())
                {
                    //If that directory does not exist, we create it
                    String lstrDirectoryPath = StringUtility.stringByAddingPathComponent(toFolderPath, lstrUnzippedFileName);
                    File lfleDirectoryPath = new File(lstrDirectoryPath);

                    //If clobbering is ok or the directory doesn't exist yet, great.
                    if ((!lfleDirectoryPath.exists() || overwriteExisting) && !lfleDirectoryPath.isDirectory())
                    {
                        // An existing directory is left as is, and the result of mkdirs is not
                        // checked.
                        lfleDirectoryPath.mkdirs();
                    }
                }
                else
                {
                    //Ensure the directory exists first (may not if zip file created weirdly)
                    lfleUnzipedFile.getParentFile().mkdirs();
                    
                    //If we're going to overwrite, just cut them loose, yo.
                    if (overwriteExisting)
                        lfleUnzipedFile.delete();

                    // A false result is only logged. The stream below opens the file anyway and
                    // replaces its contents.
                    boolean createResult = lfleUnzipedFile.createNewFile();
                    if (!createResult) {
                        CCLogger.error(this.getClass(), null, "failed to create output file.  Does it exist already?");
                    }

                    zis = zipFile.getInputStream(entry);
                    
                    out = new BufferedOutputStream(new FileOutputStream(lfleUnzipedFile), 4096);

                    long currentProgress = 0;
                    
                    while (true)
                    {
                        int size = zis.read(lBuffer);
                        if (size == -1) break;
                        currentProgress += size;

                        // The cap applies to bytes actually read, not the declared size. It is
                        // checked before the chunk is written, so a chunk that crosses 104,857,600
                        // bytes is never written.
                        validateEntrySize(currentProgress);

                        out.write(lBuffer, 0, size);
                        //If the result is too big reporting would slow us down, so we throttle the number of calls to update the UI
                        if (intNumberOfEntires == 1 && entry.getSize() > MIN_FILE_SIZE_FOR_UPDATES && delegate != null && currentProgress % SIXTY_FOUR_K_BYTES == 0)
                        {
                            // Progress fires only when the running total is an exact multiple of
                            // 65,536, which with full 4,096-byte reads is every 16th read. For
                            // example, 65,536 of 2,097,152 bytes gives ceil(3.125) = 4 percent.
                            // Only a single-entry archive with a known size above 1 MB qualifies,
                            // since getSize() returns -1 when the size is unknown.
                            delegate.processDidUpdateToPercentComplete((int)Math.ceil(((float)currentProgress / (float)entry.getSize()) * 100.0f));
                        }
                    }
                    // Each entry's streams are closed here, and the finally block closes the last
                    // ones again.
                    out.flush();
                    out.close();
                    zis.close();

                    intFileCount++;

                    // Only file entries count. The check follows the write, so the 1,025th file is
                    // on disk before the exception.
                    validateEntryCount(intFileCount);

                    if (delegate != null)
                        this.updateDelegate(delegate, intFileCount, intNumberOfEntires);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, including the path, size and count checks, ends the whole extraction,
            // and files already written stay on disk. The delegate receives 100 and then the
            // error, and null is returned.
            String message = String.format("Error - failed to unpack file. fromZipFilePath = %s, toFolderPath = %s, " +
                                           "targetFilename = %s, overwriteExisting = %s, delegate = %s. Error message = %s",
                                           fromZipFilePath, toFolderPath, targetFileName, overwriteExisting, delegate, e.getLocalizedMessage());
            CCLogger.error(TAG, "unzipFilesystemZipArchive", message, e);
            if (delegate != null)
            {
                delegate.processDidUpdateToPercentComplete(100);
                delegate.processDidError(String.format("Error unpacking file %s", fromZipFilePath), e);
            }
            return null;
        }
        finally
        {
            try
            {
                if (out != null)
                    out.close();
                if (zis != null)
                    zis.close();
                if (zipFile != null)
                    zipFile.close();
            }
            catch (IOException e)
            {
                CCLogger.error(TAG, "unzipFilesystemZipArchive", "failed to close InputStream, OutputStream, or ZipFile");
            }
        }

        //Unzipping complete
        if (delegate != null)
        {
            delegate.processDidUpdateToPercentComplete(100);
            delegate.processDidComplete(this);
        }
        return lstrUnzippedFileName;
    }

    private String unzipBundledZipArchive(String fromZipFilePath, String toFolderPath, String targetFileName, boolean overwriteExisting, ILongRunningProcessDelegate delegate)
    {
        if (fromZipFilePath == null || toFolderPath == null)
            return null;

        if (delegate != null)
        {
            delegate.processDidUpdateToPercentComplete(0);
        }

        ZipInputStream zipInputStream = null;
        BufferedOutputStream out = null;
        String lstrUnzippedFileName = null;
        try
        {
            int intFileCount = 0;

            // This repeats the asset check, so the archive here is opened from the bundle.
            zipInputStream = getZipInputStream(fromZipFilePath);

            if (zipInputStream == null)
                return lstrUnzippedFileName;

            ZipEntry zipEntry;

            byte[] lBuffer = new byte[32768];

            // getNextEntry closes the previous entry's data, so one stream is read entry by entry.
            while ( (zipEntry = zipInputStream.getNextEntry()) != null)
            {
                // This comes from the local header and is -1 when not recorded there, which turns
                // off progress updates for that entry.
                long lin64FileSize = zipEntry.getSize();

                String lstrEntryName = zipEntry.getName();
                lstrUnzippedFileName = validateFilenameRelativeToTargetDirectory(
                        lstrEntryName,
                        toFolderPath);

                if (targetFileName != null)
                {
                    // Unlike the filesystem path, the target name replaces every entry's name,
                    // whatever the number of entries.
                    lstrUnzippedFileName = targetFileName;
                }

                File lfleUnzipedFile = new File(toFolderPath, lstrUnzippedFileName);

                //Handle directory entries.
                if (zipEntry.isDirectory())
                {
                    //If that directory does not exist, we create it
                    String lstrDirectoryPath = StringUtility.stringByAddingPathComponent(toFolderPath, lstrUnzippedFileName);
                    File lfleDirectoryPath = new File(lstrDirectoryPath);

                    //If clobbering is ok or the directory doesn't exist yet, great.
                    if ((!lfleDirectoryPath.exists() || overwriteExisting) && !lfleDirectoryPath.isDirectory())
                    {
                        lfleDirectoryPath.mkdirs();
                    }
                }

                //Handle files.
                else
                {
                    //Ensure the directory exists first (may not if zip file created weirdly)
                    lfleUnzipedFile.getParentFile().mkdirs();

                    //If we're going to overwrite, just cut them loose, yo.
                    if (overwriteExisting)
                    {
                        lfleUnzipedFile.delete();
                    }

                    // As in the filesystem path, this is only logged and the file is still opened
                    // for writing.
                    if (!lfleUnzipedFile.createNewFile())
                    {
                        String message = String.format("Error - failed to create output file.  Does it exist already?. outFile = %s", lfleUnzipedFile);
                        CCLogger.error(TAG, "unzipBundledZipArchive", message);
                    }

                    //Open an output stream to the output file, then copy the entry's bytes into it.
                    out = new BufferedOutputStream(new FileOutputStream(lfleUnzipedFile));
                    int read;
                    // An int is enough, since validateEntrySize stops at 104,857,600 bytes.
                    int currentProgress = 0;

                    while ((read = zipInputStream.read(lBuffer)) > 0)
                    {
                        currentProgress += read;

                        validateEntrySize(currentProgress);

                        out.write(lBuffer, 0, read);

                        // If the result is too big reporting would slow us down, so we throttle the number of calls to update the UI
                        if (delegate != null && lin64FileSize > MIN_FILE_SIZE_FOR_UPDATES
                            && (currentProgress % SIXTY_FOUR_K_BYTES == 0) )
                        {
                            // This is the same throttle with a 32,768-byte buffer, so it fires
                            // every second full read. The entry count is not checked here, so each
                            // large entry reports its own run of percentages.
                            delegate.processDidUpdateToPercentComplete((int)Math.ceil(((float)currentProgress / (float)lin64FileSize) * 100.0f));
                        }
                    }

                    out.flush();
                    out.close();

                    intFileCount++;

                    validateEntryCount(intFileCount);
                }
            }

            zipInputStream.close();

            //Unzipping complete
            if (delegate != null)
            {
                delegate.processDidUpdateToPercentComplete(100);
                delegate.processDidComplete(this);
            }
        }
        catch (IOException | IllegalStateException | NullPointerException e)
        {
            // Only these three exception types are caught, so any other runtime exception reaches
            // the caller. Unlike the filesystem path, the delegate hears nothing on failure.
            String message = String.format("Error unzipping file. fromZipFilePath = %s, toFolderPath = %s, outFileName = %s, " +
                                           "targetFilename = %s, overwriteExisting = %s, delegate = %s. Error message = %s",
                                           fromZipFilePath, toFolderPath, lstrUnzippedFileName, targetFileName, overwriteExisting, delegate, e.getLocalizedMessage());
            CCLogger.error(TAG, "unzipBundledZipArchive", message, e);
            // Cleared so a failed extraction returns null even after some entries were written.
            lstrUnzippedFileName = null;
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }

                if (zipInputStream != null)
                {
                    zipInputStream.close();
                }
            }
            catch (IOException e)
            {
                CCLogger.error(TAG, "unzipBundledZipArchive", "Error closing file", e);
            }
        }

        return lstrUnzippedFileName;
    }

    private void updateDelegate(ILongRunningProcessDelegate pobjDelegate, int pintFileCount, int pintNumberOfEntires)
    {
        // For example, 3 of 4 entries gives ceil(75.0) = 75. This runs only after a file was
        // counted, so the entry count is at least 1.
        pobjDelegate.processDidUpdateToPercentComplete((int)Math.ceil(((float)pintFileCount / (float)pintNumberOfEntires) * 100.0f));
    }
    
    
    /**
     * copy a file to new path
     * @param pstrFromFile full path names of the file
     * @param pstrToFile full path name of the destination
     */
     public static boolean copy(String pstrFromFile, String pstrToFile) throws IOException
     {
         // Returns false for a missing source, a directory source or an empty file, since each
         // copies zero bytes.
         return copy(new File(pstrFromFile), new File(pstrToFile)) > 0;
     }
     
     /**
      * copy a file to a given folder with new file name
      * @param pfleFromFile file to be copied
      * @param pfleToFile destination and file name
      * @return number bytes have been copied
      */
     public static int copy(File pfleFromFile, File pfleToFile) throws IOException
     {
          if (pfleFromFile == null || pfleToFile == null)
              return 0;
          if (!pfleFromFile.exists())
              return 0;
          
          InputStream in = null;
          OutputStream out = null;
          int intByteCount = 0;
          
          try
          {
                // The mkdirs and delete pair below creates the destination's parent folders. If a
                // file already exists at the destination, mkdirs leaves it and delete removes it.
                // A non-empty directory there survives the delete.
                String lstrToFolder = pfleToFile.getPath(); 
  
                //Create the destination as a directory, so its parent folders exist.
                pfleToFile.mkdirs();

                //Now let's delete what was just made.
                pfleToFile.delete();

                //If the source is a directory, make it and IMMEDIATELY leave.  We don't want no directories copying nothing.
                if (pfleFromFile.isDirectory())
                {
                    //Either create the directory, or log an error that it won't work.
                    File directory = new File(lstrToFolder);
                    if (!directory.exists() && !directory.mkdirs())
                    {
                        CCLogger.error(TAG, "copy", "FileManager failed to make output path directory");
                    }

                    // A directory source only produces an empty directory at the destination. Its
                    // contents are not copied and 0 is returned.
                    return intByteCount;
                }
                
                out = new BufferedOutputStream(new FileOutputStream(pfleToFile));
                
                try
                {
                    in = new BufferedInputStream(new FileInputStream(pfleFromFile));           
                    byte[] lbytRead = new byte[16384]; //16K
                    int len = 0;
                    
                    while ((len = in.read(lbytRead, 0, lbytRead.length)) > 0)
                    {
                        intByteCount += len;
                        out.write(lbytRead, 0, len);
                    }
                    
                    out.flush();
                    out.close();
                }  
                finally
                {
                   if (in != null)
                   {
                       try
                       {
                           in.close();
                       }
                       catch (IOException ignored)
                       {
                           // closing errors are ignored
                       }
                   }
                }
          }
          catch (IOException e)
          {
              String message = String.format("Error copying file. fromFile = %s, toFile = %s. Error message = %s",
                                             pfleFromFile, pfleToFile, e.getLocalizedMessage());
              CCLogger.error(TAG, "copy", message, e);
              // A partly written destination is removed before the exception is rethrown.
              if (pfleToFile.exists())
              {
                  pfleToFile.delete();
              }
              throw e;
          }
          finally
          {
             try
             {
                 if (out != null) out.close();
                 if (in != null) in.close();
             }
             catch (IOException ignored)
             {
                 // closing errors are ignored
             }
          }     
          
          return intByteCount;
    }
     
     /**
      * copy a file from the bundle to the internal storage
      * 
      * @param pstrPathInBundle path to the file in the bundle. 
      * @param pstrPathInInternalStorage path on the device to copy the file to.
      */
     public static void copyFromBundle(String pstrPathInBundle, String pstrPathInInternalStorage) throws IOException
     {
         Context context = ApplicationDelegate.getContext();
         
         InputStream lstrIn = context.getAssets().open(pstrPathInBundle);
         // FileOutputStream creates no folders, so the destination's parent directory has to
         // exist. An existing file there is replaced.
         OutputStream out = new BufferedOutputStream(new FileOutputStream(pstrPathInInternalStorage));
          
         byte[] lbytRead = new byte[16384]; //16K
         int len = 0;
         
         while ((len = lstrIn.read(lbytRead)) > 0)
         {
             out.write(lbytRead, 0, len);
         }
         
         out.flush();
         out.close();
         lstrIn.close();
     }
     
    public static String getAppInternalStorageRoot()
    {
        return ApplicationDelegate.getContext().getFilesDir().toString();
    }

	/**
	 * assets are stored in /assets of the app's internal storage.
	 * calls getAppAbsoluteStoragePath().
	 *
	 * @return FileManager.getAppAbsoluteStoragePath() + "/assets/"
	 */
	public static String getAssetAbsolutePath()
	{
		return getAppAbsoluteStoragePath() + "/assets/";
	}

	/**
	 * A wrapper method allows for consistency so that you don't have to access getAppInternalStorageRoot()
	 * directly - which is Android-specific nomenclature.
	 * @return getAppInternalStorageRoot method
	 */
	public static String getAppAbsoluteStoragePath()
	{
		return getAppInternalStorageRoot();
	}

	/**
     * Returns the path on the file system where files are cached for a particular event.
     * @param eventOid event oid (path may not exist on the file system)
     * @return String
     */
    public static String getEventAssetAbsolutePath(String eventOid)
    {
        // String concatenation turns a null oid into "events/null/".
        return StringUtility.stringByAddingPathComponent(getAssetAbsolutePath(), "events/" + eventOid + "/");
    }

    public static String getEventAssetAbsolutePath()
    {
        return getEventAssetAbsolutePath(Event.getSelectedEventOid());
    }

    private static File getTempAbsoluteDir()
    {
        return ApplicationDelegate.getContext().getCacheDir();
    }

    /**
     * Returns the absolute path of the /tmp folder inside the app's cache directory.
     *
     * @return temp absolute path
     */
    public static String getTempAbsolutePath()
    {
        // This only builds the path and does not create the folder.
        return getTempAbsoluteDir().getAbsoluteFile() + "/tmp/";
    }

    private static boolean isBundlePath(String path)
    {
        if (path == null)
        {
            return false;
        }

        // Any path not under the app's files directory counts as a bundle path. For example, a
        // path under getTempAbsolutePath() is first tried as an asset.
        return !path.startsWith(FileManager.getAppAbsoluteStoragePath());
    }

    @SuppressWarnings("ConstantConditions")
    private static boolean fileExistsAtBundlePath(String pstrBundlePath)
    {
    	if ( isBundlePath(pstrBundlePath) )
        {
    		boolean lblnReturnValue = false;

    		InputStream istr = null;
		    try
		    {
			    // Opening the asset is the existence test, and the stream is closed in the finally
			    // block.
			    istr = ApplicationDelegate.getContext().getAssets().open(pstrBundlePath);
                lblnReturnValue = true;
		    }
		    catch (IOException e)
		    {
			    CCLogger.warn("FileManager:fileExistsAtBundlePath failed to open " + pstrBundlePath);
		    }
            finally
		    {
                if (istr != null)
                {
                    try
                    {
                        istr.close();
                    }
                    catch (IOException e)
                    {
                        CCLogger.error("FileManager:encountered exception while tyring to close input stream. " + e.getMessage());
                    }
                }
            }

            return lblnReturnValue;
        }
        
    	return false;
    }
    
    /**
     * deletes the specified file or directories. will recursely delete the dir contents.
     * 
     * @param path the file or directory to delete.
     * @return true if the deletion succeeded, otherwise false.
     */
    public static boolean deletePath(String path)
    {
        CCLogger.warn(TAG, "deletePath", "deleting " + path);
        return deletePath( new File(path) );
    }
    
    private static boolean deletePath(File path)
    {
        if (path.isDirectory()) 
        {
            // Children are deleted depth first, and the first failure stops the walk, leaving the
            // rest in place.
            for (String child : path.list()) 
            {
                boolean success = FileManager.deletePath(new File(path, child));
                if (!success) 
                {
                    return false;
                }
            }
        }
        // A directory is deleted only after it has been emptied, since delete removes only empty
        // directories.
        return path.delete();
    }

    public String directoryForFile(String path)
    {
    	if (path == null)
    	{
    		return null;
    	}

	    // Only '/' is treated as a separator. "a.txt" gives null and "/data/x/a.txt" gives
	    // "/data/x".
	    int i = path.lastIndexOf('/');

	    if (i == -1)
	    {
	    	return null;
	    }

    	return path.substring(0, i);
    }

	/**
	 * Automatically creates directories to filename (if they don't exist) for file(s) at storagePath
     * @param path filepath
	 * @return true if the directories already exist or were successfully made, otherwise, returns
	 * false.
	 */
	public boolean ensureDirectoryExistsForFile(String path)
    {
	    //No location, no existence.
	    if (path == null)
	    {
		    return false;
	    }

	    //Take the directory part of the path.
	    String directory = this.directoryForFile(path);
	    File directoryFile = null;
	    if (directory != null)
	    {
		    directoryFile = new File(directory);
	    }
	    
	    //If we've got something at that location, things might be happy enough.
	    boolean existed = directoryFile != null && directoryFile.exists();
	    
	    // Returns true if the directory exists or mkdirs made it, and false for a path with no
	    // '/'.
	    return !existed && (directoryFile != null) ? directoryFile.mkdirs() : existed;
    }
	
	public boolean moveFileSafely(String pstrFrom, String pstrTo)
	{
		if (pstrFrom==null || pstrTo==null )
		{
			return false;
		}
		
		File fromFile = new File(pstrFrom);
		if (!fromFile.exists())
		{
			return false;
		}
		
		File toFile = new File(pstrTo);
		File backupFile = new File(pstrTo + ".bak");
		
		boolean lblnBackedUp = false;
		
		if (toFile.exists())
		{
			// For example, "/a/b.zip" is moved aside to "/a/b.zip.bak" and restored if the move
			// fails.
			lblnBackedUp = toFile.renameTo(backupFile);
		}

        // After the backup rename the destination is gone, so mkdirs creates its parent folders
        // and the destination itself. That leaf is removed just below so the rename can take its
        // name. If the backup rename failed, the destination still exists, mkdirs returns false
        // and nothing is moved.
        if (!toFile.mkdirs())
        {
            return false;
        }
		
		if (toFile.exists() && toFile.isDirectory())
		{
		    // A directory at the destination is removed before renaming.
		    if (!toFile.delete())
		    {
		        CCLogger.error("FileManager:moveFileSafely failed to delete file that was found to be directory");
		    }
		}
		
		boolean lblnResult = fromFile.renameTo(toFile);
		if (!lblnResult)
        {
            CCLogger.error(TAG, "moveFileSafely: ", String.format("failed to move from %s to %s", fromFile, toFile));
		}
		
		if (lblnResult)
		{
			// A backup that is a directory came from a directory destination and is removed
			// recursively.
			if (backupFile.isDirectory())
			{
				deleteDirectory(backupFile);
			}
			else if (lblnBackedUp && !backupFile.delete())
			{
				CCLogger.error("FileManager failed to delete backup file");
			}
		}
		else if (lblnBackedUp)
		{
			if (!backupFile.renameTo(toFile))
			{
				CCLogger.error("FileManager failed to rename backup file");
			}
		}
		
		return lblnResult;
	}
	
	public boolean deleteDirectory(File pfleDir)
	{
		if (pfleDir == null)
		{
			return false;
		}
		
		if (pfleDir.exists())
		{
			File[] files = pfleDir.listFiles();
			
			if (files == null)
			{
				// listFiles returns null for a plain file, so a file is renamed and deleted
				// directly.
				File lfleDel = new File(pfleDir.getAbsolutePath() + System.currentTimeMillis());
				pfleDir.renameTo(lfleDel);
				return lfleDel.delete();
			}
			
			for (File file : files)
			{
				if (file.isDirectory())
				{
					deleteDirectory(file);
				}
				else if (!file.delete())
				{
					CCLogger.error("FileManager failed to delete files in directory at path " + pfleDir.getAbsolutePath());
				}
			}
		}
		
		// The path gets the current millisecond count appended before deleting. The rename result
		// is ignored, so if the rename fails the delete targets a missing path and returns false.
		// Failures on children are only logged and do not change the result.
		File lfleDel = new File(pfleDir.getAbsolutePath() + System.currentTimeMillis());
		pfleDir.renameTo(lfleDel);
		return lfleDel.delete();
	}

    /**
     * Returns whether or not the supplied path has more than 1 MB of free space, counted in whole megabytes.
     * @param pstrPath path to check
     * @return true if the path exists and has enough free space, otherwise false
     */
    public boolean pathHasFreeSpace(String pstrPath)
    {
        File lfleStoragePath = new File(pstrPath);

        if (!lfleStoragePath.exists())
            return false;

        StatFs lobjStats = new StatFs(pstrPath);
        // Casting before multiplying keeps the product in long.
        long lin64AvailableSpace = (long)lobjStats.getBlockSize() * (long)lobjStats.getAvailableBlocks();
        long lin64AvailableMB = lin64AvailableSpace / 1048576;
        // Integer division floors to whole megabytes, so at least 2,097,152 bytes are needed. At
        // 2,097,151 bytes the result is 1, which returns false.
        return lin64AvailableMB > 1;
    }
}
