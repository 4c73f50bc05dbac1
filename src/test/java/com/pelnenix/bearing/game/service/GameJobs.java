package com.pelnenix.bearing.game.service;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.pelnenix.bearing.ServiceHost;
import com.pelnenix.bearing.StartApp;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The system's job scheduler for the tests (Robolectric's drops the work of enqueued jobs): keeps the work enqueued
 * for the app's JobIntentServices (GameService, FetchSocialWallDataIntentService...) and runs it in the service, off
 * the main thread, as the system would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class GameJobs extends ServiceHost.EnqueuedWork {
    private static final List<Intent> WORK = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (WORK) {
            WORK.add(new Intent(work.getIntent()).setComponent(job.getService()));
        }
        return super.enqueue(job, work);
    }

    public static void reset() {
        synchronized (WORK) {
            WORK.clear();
        }
    }

    /** Waits (driving the main looper) for the given number of works enqueued for GameService, then runs them in order. */
    public static void runWork(int count) throws InterruptedException {
        runWork(GameService.class, count);
    }

    /** Waits (driving the main looper) for the given number of works enqueued for the service, then runs them in order. */
    public static void runWork(Class<? extends JobIntentService> type, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (size(type) < count && System.currentTimeMillis() < end) {
            StartApp.settle(200);
        }
        final JobIntentService service = Robolectric.buildService(type).create().get();
        final Method onHandleWork;
        try {
            onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        onHandleWork.setAccessible(true);
        Intent next;
        while ((next = next(type)) != null) {
            final Intent work = next;
            Thread thread = new Thread(() -> {
                try {
                    onHandleWork.invoke(service, work);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            thread.start();
            while (thread.isAlive()) {
                StartApp.settle(100);
            }
        }
        StartApp.settle(500);
    }

    private static Intent next(Class<?> type) {
        synchronized (WORK) {
            for (Intent work : WORK) {
                if (type.getName().equals(work.getComponent().getClassName())) {
                    WORK.remove(work);
                    return work;
                }
            }
            return null;
        }
    }

    private static int size(Class<?> type) {
        synchronized (WORK) {
            int size = 0;
            for (Intent work : WORK) {
                size += type.getName().equals(work.getComponent().getClassName()) ? 1 : 0;
            }
            return size;
        }
    }
}
