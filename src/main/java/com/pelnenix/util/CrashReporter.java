/*
 * A single instance is made lazily with the application context. Its constructor installs it as
 * the default handler for uncaught exceptions and keeps the handler it replaced, so each crash is
 * written to the file and then passed along that chain.
 */
package com.pelnenix.util;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Keeps a report of the last crash: once created it catches uncaught exceptions, writes their stack trace to
 * a file in the app's files dir, and hands them on to the previous handler.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private static final String REPORT_FILE = "crash_report.txt";
    private static CrashReporter instance;

    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    private CrashReporter(Context context) {
        this.context = context;
        // The old handler is read before the reporter installs itself, so the chain never points
        // back at the reporter.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Synchronized so that concurrent first calls create one reporter and install it once.
     */
    public static synchronized CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter(ApplicationDelegate.getContext());
        }
        return instance;
    }

    public boolean crashReportExists() {
        File report = getReportFile();
        // An empty file counts as no report.
        return report.exists() && report.length() > 0;
    }

    private File getReportFile() {
        return new File(context.getFilesDir(), REPORT_FILE);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // FileWriter truncates the file, so each crash overwrites the one before and only the last
        // is kept.
        try (PrintWriter writer = new PrintWriter(new FileWriter(getReportFile()))) {
            writer.println("Thread: " + thread.getName() + " at " + System.currentTimeMillis());
            throwable.printStackTrace(writer);
        } catch (IOException e) {
            CCLogger.warn(CrashReporter.class, "uncaughtException", "Could not write crash report: " + e.getMessage());
        }
        if (previousHandler != null) {
            // Passing the crash on lets the earlier handler still act on it after the report is
            // written.
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
