package com.pelnenix.bearing.client.util.file;

import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holder for static file helpers only; it is never instantiated.
 */
public abstract class FilesystemUtil {
    public static final String TAG = "FilesystemUtil";

    /**
     * Convenience method for getting the full local path to a file with a web path.
     * @param webPath The web path for the file.
     * @return The full local path to the file.
     */
    public static String getFullLocalPathFor(String webPath) {
        // Defaults to adding the bucket prefix. The single-argument fileExists defaults to not
        // adding it.
        return getFullLocalPathFor(webPath, true);
    }

    /**
     * Gets the full local path to file, given its web path.
     * @param webPath The full web or bundle path to the file you want.
     * @param checkForBucketPrefix Whether to include the bucket prefix in the path transformation.
     * @return The full local path to the file.
     */
    public static String getFullLocalPathFor(String webPath, boolean checkForBucketPrefix) {
        // Returns the input unchanged if it has a scheme or already contains the asset root, so an
        // already-resolved path is not prefixed a second time.
        if (webPath == null) { //the path is null, nothing we can do
            return null;
        }
        else if (webPath.contains("://")) { //paths with a scheme are returned unchanged
            return webPath;
        }
        else if (webPath.contains(FileManager.getAssetAbsolutePath())) {
            return webPath;
        }

        String truncated = stripIllegalCharacters(webPath);
        // Drops the query before the bucket prefix is applied, e.g. "img/a.png?v=2" becomes
        // "img/a.png".
        truncated = stringByTruncatingQueryStringSuffix(truncated);

        if (checkForBucketPrefix) {
            truncated = BucketUtil.addBucketPrefixIfNeeded(truncated);
        }

        // Every other path ends up under the asset root.
        return StringUtility.stringByAddingPathComponent(FileManager.getAssetAbsolutePath(), truncated);
    }

    /**
     * Queries the local filesystem to determine whether an asset exists locally.
     * @param webPath The web path for that asset whose local availability you want to query.
     * @return boolean indicating whether an asset exists.
     */
    public static boolean fileExists(String webPath) {
        return fileExists(webPath, false);
    }

    /**
     * Resolves the path the same way as getFullLocalPathFor. A null web path gives false rather
     * than throwing.
     */
    public static boolean fileExists(String webPath, boolean checkForBucketPrefix) {

        String localPath = getFullLocalPathFor(webPath, checkForBucketPrefix);
        if (localPath == null) { //something went wrong, avoid crashes
            return false;
        }

        return new File(localPath).exists();
    }

    /**
     * Strips a web path of its "http://", query string, and replaces illegal characters.
     * @param webPath The web path for which you want the equivalent local path.
     * @return The sanitized web path.
     */
    public static String sanitizeWebPath(String webPath) {
        if (webPath == null) { //avoid crashes
            return null;
        }

        String truncated = FilesystemUtil.stripWebIdentifier(webPath);
        truncated = FilesystemUtil.stripIllegalCharacters(truncated);
        truncated = FilesystemUtil.stringByTruncatingQueryStringSuffix(truncated);

        return truncated;
    }

    /**
     * Strips a web path of its "http://"
     * @param webPath The web path for which you want the equivalent local path.
     * @return The possibly stripped web path.
     */
    public static String stripWebIdentifier(String webPath) {
        if (webPath == null) { //avoid crashes
            return null;
        }

        if (webPath.contains("://")) {
            int startIndex = webPath.indexOf("://");
            int truncatePoint = startIndex + "://".length();
            return webPath.substring(truncatePoint);
        }

        return webPath;
    }

    /**
     * Convenience method that strips illegal characters from the given web path. Package private for testing reasons.
     * @param webPath The web path to sanitize.
     * @return The sanitized version of webPath.
     */
    static String stripIllegalCharacters(String webPath) {
        if (webPath == null) { //avoid crashes
            return null;
        }

        // Characters are rewritten only when "://" is present. A plain path keeps any percent
        // signs it has.
        if (webPath.contains("://")) {
            String temp = webPath.replace("://", "/");
            String temp2 = temp.replace("%20", "_"); //replace %20 with underscore
            String temp3 = temp2.replace("%", ""); //remove other percent signs
            return temp3;
        }
        else {
            return webPath;
        }
    }

    /**
     * Convenience method that removes query strings from local and web paths.
     * @param urlOrPath The URL or path from which to remove a query string suffix.
     * @return The urlOrPath string without any query string suffix.
     */
    public static String stringByTruncatingQueryStringSuffix(String urlOrPath) {
        if (urlOrPath == null) { //avoid crashes
            return null;
        }

        // split takes a regex, hence the escaped "?". Everything from the first "?" is dropped,
        // and "?x" gives "".
        String[] parts = urlOrPath.split("\\?");
        if (parts != null && parts.length > 0) {
            return parts[0];
        }
        // Reached only when every piece is empty, e.g. "?" or "??", which are returned unchanged.
        return urlOrPath;
    }

    /**
     * Writes a blob of bytes to a file at a given location.
     * @param fileBytes A byte array representing the file data.
     * @param filePath The filepath where we should write the file.
     * @return A string of the filepath, or null if writing failed.
     */
    public static String saveDataToFile(byte[] fileBytes, String filePath) {
        if (filePath == null || fileBytes == null) {
            return null;
        }

        FileOutputStream outputStream = null;

        try {
            FileManager fileManager = FileManager.getInstance();
            // Parent directories are created first so the file can be created inside them.
            fileManager.ensureDirectoryExistsForFile(filePath);

            File fileToWrite = new File(filePath);

            if (!fileToWrite.exists()) {
                //if we couldn't create the file for some reason, then shout from the rooftops
                if (!fileToWrite.createNewFile()) {
                    CCLogger.error("failed to create file " + fileToWrite.toString());
                }
            }

            // Opening without append mode replaces any existing content.
            outputStream = new FileOutputStream(fileToWrite);
            outputStream.write(fileBytes);

            // The return value is fixed before the finally block closes the stream. A failure
            // during close is swallowed and still returns filePath.
            return filePath;

        }
        catch (IOException | SecurityException ex) {
            // Only IOException and SecurityException are turned into a null result. Other runtime
            // exceptions propagate to the caller.
            CCLogger.warn(FilesystemUtil.class, "saveDataToFile", String.format("encountered %s for file %s: %s", ex.getClass().getSimpleName(), filePath, ex.getMessage()));
        }
        finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (Throwable t) {
                    //don't care
                }
            }
        }

        return null;
    }

    public static byte[] readDataFromFile(String filePath) {
        if (filePath == null) {
            return null;
        }

        FileInputStream inputStream = null;
        byte[] bytes = null;

        try {
            File file = new File(filePath);
            // A missing file gives null, not an empty array.
            if (!file.exists()) {
                return null;
            }

            // The long length is narrowed to int. A length beyond int range can go negative, which
            // makes the allocation below throw, and that is caught as a null result.
            int size = (int) file.length();
            if (size == -1) {
                return null;
            }

            inputStream = new FileInputStream(file);
            bytes = new byte[size];
            inputStream.read(bytes, 0 , size);
        }
        catch (Throwable t) {
            String exceptionName = t.getClass().getSimpleName();
            String errorMessage = t.getMessage();
            CCLogger.warn(FilesystemUtil.class, "readDataFromBundle", "encountered " + exceptionName + " with message " + errorMessage);
            bytes = null;
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Throwable t) {
                    //don't care
                }
            }
        }

        return bytes;
    }

    /**
     * Recursively sums file lengths under folder. A null folder gives 0, and a directory whose
     * listing fails contributes 0.
     */
    public static long getFolderSize(File folder) {
        long length = 0;

        if (folder == null){
            return length;
        }

        if(folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    length += getFolderSize(file);
                }
            }
        } else {
            length = folder.length();
        }

        return length;
    }

    /**
     * Considers direct children only, so the chosen entry can be a subdirectory. Deleting a
     * non-empty directory fails and returns false.
     */
    public static boolean deleteOldest(File directory) {
        if (!directory.isDirectory()) {
            return false;
        }

        File oldestFile = null;
        File[] files = directory.listFiles();
        for (File file : files) {
            // Strict comparison keeps the first entry seen on equal timestamps. listFiles gives no
            // ordering guarantee.
            if (oldestFile == null || file.lastModified() < oldestFile.lastModified()) {
                oldestFile = file;
            }
        }

        // An empty directory has no oldest entry and gives false.
        return oldestFile != null && oldestFile.delete();
    }

}
