package com.pelnenix.bearing.game.service;

import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.pelnenix.bearing.ServiceHost;
import com.pelnenix.bearing.StartApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * Runs the work the app enqueued for its JobIntentServices (GameService, FetchSocialWallDataIntentService...), kept by
 * the tests' job scheduler (ServiceHost.EnqueuedWork), in the service, off the main thread, as the system would.
 */
public final class GameJobs {

    private GameJobs() {
    }

    /** Waits (driving the main looper) for the given number of works enqueued for GameService, then runs them in order. */
    public static void runWork(int count) throws InterruptedException {
        runWork(GameService.class, count);
    }

    /** Waits (driving the main looper) for the given number of works enqueued for the service, then runs them in order. */
    public static void runWork(Class<? extends JobIntentService> type, int count) throws InterruptedException {
        // After 20 s the method stops waiting and runs whatever has been enqueued, even if that is
        // fewer than count.
        long end = System.currentTimeMillis() + 20000;
        ServiceHost.EnqueuedWork enqueued = ServiceHost.EnqueuedWork.of(RuntimeEnvironment.getApplication());
        while (enqueued.count(type.getName()) < count && System.currentTimeMillis() < end) {
            StartApp.settle(200);
        }
        // One service instance handles every work, as a running JobIntentService would.
        final JobIntentService service = Robolectric.buildService(type).create().get();
        final Method onHandleWork;
        try {
            // onHandleWork is protected. Looking it up on JobIntentService and invoking it on the
            // instance runs the subclass's override.
            onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        onHandleWork.setAccessible(true);
        for (final Intent work : enqueued.take(type.getName())) {
            // Works run one at a time, in order, each on its own thread. The main looper keeps
            // being driven meanwhile, so work that posts to the main thread cannot stall.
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
        // This lets results the works posted to the main thread reach it before the test asserts.
        StartApp.settle(500);
    }
}
