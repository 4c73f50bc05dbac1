package com.pelnenix.bearing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Robolectric host plumbing for the app's services, the part of Android's service manager that Robolectric
 * leaves out: a bound service connects to the app's own service, created from its class; work enqueued with
 * JobIntentService.enqueueWork (Robolectric's JobScheduler only records the job, dropping the work) runs the
 * service's onHandleWork off the main thread, as the job would.
 */
public final class ServiceHost {

    private ServiceHost() {
    }

    /** bindService(intent of this service) connects to a running instance of it. */
    public static <T extends Service> T bind(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.setupService(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
        return service;
    }

    /** Runs the jobs enqueued so far (each on a thread of its own); returns how many were started. */
    public static int runEnqueuedJobs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        int started = 0;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            scheduler.cancel(job.getId());
            Class<? extends Service> serviceClass = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(serviceClass).create().get();
            Method onHandleWork = findOnHandleWork(serviceClass);
            onHandleWork.setAccessible(true);
            new Thread(() -> {
                try {
                    onHandleWork.invoke(service, new Intent(app, serviceClass));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }, "job-" + serviceClass.getSimpleName()).start();
            started++;
        }
        return started;
    }

    /**
     * A new app starts (a new test): JobIntentService forgets the enqueuers it keeps per service in a static map,
     * each with the JobScheduler of the app it first saw, so that this app's work goes to this app's scheduler.
     */
    public static void forgetEarlierApps() {
        try {
            Field field = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            field.setAccessible(true);
            Map<?, ?> enqueuers = (Map<?, ?>) field.get(null);
            synchronized (enqueuers) {
                enqueuers.clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Method findOnHandleWork(Class<?> type) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod("onHandleWork", Intent.class);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(type + ".onHandleWork");
    }
}
