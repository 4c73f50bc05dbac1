/*
 * Records one JSON log per sync run for the currently opened event, held in memory and written to
 * a private per-event directory. Calls go logStartTime, then any logResponse or logError, then
 * logEndTime, which is the only step that writes the file. Instances are cached per event id in a
 * static map, and at most five log files are kept per event. getContent reads the logs back newest
 * first and turns each into readable text. Per-event preferences decide whether responses, errors
 * and toast notifications are recorded.
 */
package com.pelnenix.bearing.client.debug.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ThreadSafeToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncLogger {

    private static final String TAG = SyncLogger.class.getSimpleName();

    /**
     * One logger per event oid, created on first request and never removed.
     */
    private static final Map<String, SyncLogger> loggers = new HashMap<>();

    private String eventOid;
    private File syncDir;
    private File syncFile;
    /**
     * JSON for the current run: start, end and duration, plus one key per response URL and per
     * error. It stays null until logStartTime succeeds.
     */
    private JSONObject content;
    private long startTime;
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    private String lastContent;

    private SyncLogger(String eventOid) {
        this.eventOid = eventOid;
        formatter.setTimeZone(TimeZone.getDefault());
        initDir();
    }

    /**
     * Returns null when no event is opened (empty oid), so callers must check for null.
     */
    public static SyncLogger getSyncLogger() {
        String eventOid = new OpenedEvent().getOid();
        if (TextUtils.isEmpty(eventOid)) return null;
        SyncLogger logger = loggers.get(eventOid);
        if (logger == null) {
            logger = new SyncLogger(eventOid);
            loggers.put(eventOid, logger);
        }
        return logger;
    }

    /**
     * The start time is also the file-name suffix. A new content object replaces any earlier run
     * that never reached logEndTime.
     */
    public boolean logStartTime(long start) {
        startTime = start;
        showNotification("Sync started at " + formatter.format(new Date(startTime)));
        syncFile = initFile(start);
        // Null here means both logging preferences are off, the directory is missing, or a file
        // for this start time already exists.
        if (syncFile == null) return false;
        content = new JSONObject();
        try {
            content.put("start", start);
            return true;
        } catch (JSONException e) {
            CCLogger.error(TAG, "logStartTime", "Failed to log start time = " + start, e);
            return false;
        }
    }

    public boolean logResponse(String url, JSONArray response) {
        if (syncFile == null || content == null) return false;
        if (!PreferencesHelper.isSyncLoggingEnabled(eventOid)) return false;
        try {
            // A second response for the same URL replaces the first, since put overwrites the key.
            content.put(url, response);
            return true;
        } catch (JSONException e) {
            CCLogger.error(TAG, "logResponse", "Failed to log url = " + url + ", response = " + response, e);
            return false;
        }
    }

    public boolean logEndTime(long end) {
        // If logStartTime was never called, startTime is 0 and the duration equals end. Example:
        // start 1000 and end 4500 give 3500 ms.
        long duration = end - startTime;
        showNotification("Sync ended at " + formatter.format(new Date(end)) + ", duration = " + duration + " ms");
        if (syncFile == null || content == null) return false;
        try {
            content.put("end", end);
            content.put("duration", duration);
            // Nothing reaches disk before this point, so a run that never ends leaves an empty
            // file.
            writeLog();
            return true;
        } catch (JSONException e) {
            CCLogger.error(TAG, "logEndTime", "Failed to log end time = " + end, e);
        } catch (IOException e) {
            CCLogger.error(TAG, "logEndTime", "Failed to write log.", e);
        }
        return false;
    }

    /**
     * Exactly one exception attaches its stack trace; zero or several log the message only. The
     * event's logger, if any, also records it.
     */
    public static void logError(String tag, String subTag, String message, Exception... errors) {
        if (errors.length == 1) {
            CCLogger.error(tag, subTag, message, errors[0]);
        } else {
            CCLogger.error(tag, subTag, message);
        }
        SyncLogger syncLogger = SyncLogger.getSyncLogger();
        if (syncLogger != null) syncLogger.logError(message, errors);
    }

    void logError(String message, Exception... errors) {
        if (syncFile == null || content == null) return;
        if (!PreferencesHelper.isSyncErrorLoggingEnabled(eventOid)) return;
        if (errors.length == 1) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            errors[0].printStackTrace(printWriter);
            // Only a single exception's stack trace is appended, matching the static overload.
            message += "\n" + stringWriter.toString();
        }
        try {
            // The key joins wall time and nanoTime, so two errors in the same millisecond still
            // get distinct keys.
            content.put("error " + formatter.format(new Date()) + " " + System.nanoTime(), message);
        } catch (JSONException e) {
            CCLogger.error(TAG, "logError", "Failed to log error message = " + message);
        }
    }

    /**
     * Returns null when the log directory could not be created; otherwise files are sorted newest
     * first.
     */
    public File[] getLogs() {
        if (syncDir == null) return null;
        File[] files = syncDir.listFiles();
        Arrays.sort(files, logFileComparator);
        return files;
    }

    /**
     * Each file gets a "Sync log:" header, and files are separated by "======". The joined text is
     * cached for getLastContent.
     */
    public String getContent() throws Exception {
        File[] files = getLogs();
        StringBuilder contentBuilder = new StringBuilder();
        for (int i = 0; files != null && i < files.length; i++) {
            if (i > 0) contentBuilder.append("\n");
            File file = files[i];
            contentBuilder.append("Sync log: ").append(file.getName()).append("\n\n");
            BufferedReader br = new BufferedReader(new FileReader(file));
            StringBuffer content = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                content.append(line).append("\n");
            }
            br.close();
            contentBuilder.append(format(content.toString()));
            if (i < files.length - 1) contentBuilder.append("======");
        }

        lastContent = contentBuilder.toString();
        return lastContent;
    }

    public String getLastContent() {
        return lastContent;
    }

    /**
     * Expects start, end and duration. If any is missing or the text is not JSON, the
     * JSONException path returns the raw text.
     */
    private String format(String content) {
        try {
            StringBuilder builder = new StringBuilder();
            JSONObject json = new JSONObject(content);
            builder.append("Started at: ").append(getFormattedDate(json.getLong("start"))).append("\n");
            builder.append("Ended at: ").append(getFormattedDate(json.getLong("end"))).append("\n");
            builder.append("Duration: ").append(json.getLong("duration")).append(" ms").append("\n\n");
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!"start".equals(key) && !"end".equals(key) && !"duration".equals(key)) {
                    builder.append(key).append("\n-->\n");
                    String value = json.getString(key);
                    if(!TextUtils.isEmpty(value)){
                        // Undoes the \/ escaping of slashes in the stored JSON text so URLs read
                        // normally.
                        value = value.replace("\\/", "/");
                    }
                    builder.append(value).append("\n\n");
                }
            }
            return builder.toString();
        } catch (JSONException e) {
            return content;
        }
    }

    private void initDir() {
        // Path is the app-private "sync_logs" directory plus the event oid, so each event keeps
        // its own logs.
        String dirPath = ApplicationDelegate.getContext().getDir("sync_logs", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + eventOid;
        File dir = new File(dirPath);
        // syncDir stays null if the directory neither exists nor can be made, which turns off file
        // logging for this logger.
        if ((dir.exists() && dir.isDirectory()) || dir.mkdir()) syncDir = dir;
    }

    private File initFile(long fileId) {
        if (!PreferencesHelper.isSyncLoggingEnabled(eventOid) &&
                !PreferencesHelper.isSyncErrorLoggingEnabled(eventOid)) return null;
        if (syncDir == null) return null;
        // Names look like "sync.log.<start>", which logFileComparator parses back for ordering.
        File file = new File(syncDir, String.format(Locale.getDefault(), "sync.log.%d", fileId));
        try {
            // createNewFile returns false when the name exists, so a repeated start time yields no
            // file.
            if (!file.createNewFile()) return null;
            deleteOldest();
            return file;
        } catch (IOException e) {
            CCLogger.error(TAG, "initFile", "Failed to init sync file = " + file.getName(), e);
            return null;
        }
    }

    private void deleteOldest() {
        File[] files = syncDir.listFiles();
        // Runs after the new file is created, so it counts toward the limit. Example: 7 files
        // sorted newest first delete indexes 6 and 5, leaving the newest 5.
        if (files.length < 5) return;
        Arrays.sort(files, logFileComparator);
        for (int i = files.length; i > 5; i--) {
            files[i - 1].delete();
        }
    }

    // Sorts log files newest first, by the timestamp in the file name
    private Comparator<File> logFileComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            // Arguments are compared in reverse order, which gives a descending sort: newest
            // first.
            return Long.compare(extractTime(rhs.getName()), extractTime(lhs.getName()));
        }

        private long extractTime(String fileName) {
            // Takes the text after the last dot. Names that don't parse count as time 0, so they
            // sort last and are deleted first.
            fileName = fileName.substring(fileName.lastIndexOf(".") + 1);
            try {
                return Long.parseLong(fileName);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    };

    private void showNotification(String message) {
        // Toasts depend only on the notification preference, not on the logging preferences.
        if (!PreferencesHelper.areSyncNotificationsEnabled(eventOid)) return;
        new ThreadSafeToast(message, Toast.LENGTH_LONG).show();
    }

    void writeLog() throws IOException {
        // Overwrites the whole file with the full JSON each time.
        FileWriter out = new FileWriter(syncFile);
        out.write(content.toString());
        out.close();
    }

    private String getFormattedDate(long time) {
        // Appends the default time zone's display name so readers know which zone the times are
        // in.
        return formatter.format(new Date(time)) + " " + TimeZone.getDefault().getDisplayName();
    }
}
