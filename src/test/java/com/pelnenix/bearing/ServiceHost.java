package com.pelnenix.bearing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Robolectric host plumbing for the app's services, the part of Android's service manager that Robolectric
 * leaves out: a bound service connects to the app's own service, created from its class; work enqueued with
 * JobIntentService.enqueueWork (Robolectric's JobScheduler only records the job, dropping the work: EnqueuedWork keeps
 * it) runs in the service's onHandleWork, with the intents enqueued, off the main thread, as the job would.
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

    /** Runs the jobs enqueued so far (each on a thread of its own, its work in turn); returns how many were started. */
    public static int runEnqueuedJobs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        EnqueuedWork enqueued = EnqueuedWork.of(app);
        int started = 0;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            scheduler.cancel(job.getId());
            List<Intent> work = enqueued.take(job.getService().getClassName());
            Class<? extends Service> serviceClass = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(serviceClass).create().get();
            Method onHandleWork = findOnHandleWork(serviceClass);
            onHandleWork.setAccessible(true);
            new Thread(() -> {
                try {
                    for (Intent intent : work) {
                        onHandleWork.invoke(service, intent);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }, "job-" + serviceClass.getSimpleName()).start();
            started++;
        }
        return started;
    }

    /** The device's job scheduler: Robolectric's drops the work enqueued for a JobIntentService; this one keeps it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class EnqueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        private final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            synchronized (work) {
                work.add(new Intent(item.getIntent()).setComponent(job.getService()));
            }
            return super.enqueue(job, item);
        }

        /** The app's scheduler's work. */
        public static EnqueuedWork of(Context app) {
            return Shadow.extract(app.getSystemService(JobScheduler.class));
        }

        /** How much work is enqueued for the service (its class name). */
        public int count(String service) {
            synchronized (work) {
                int count = 0;
                for (Intent intent : work) {
                    count += service.equals(intent.getComponent().getClassName()) ? 1 : 0;
                }
                return count;
            }
        }

        /** The work enqueued for the service (its class name) so far, in order, taken from it. */
        public List<Intent> take(String service) {
            synchronized (work) {
                List<Intent> taken = new ArrayList<>();
                for (Intent intent : work) {
                    if (service.equals(intent.getComponent().getClassName())) {
                        taken.add(intent);
                    }
                }
                work.removeAll(taken);
                return taken;
            }
        }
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
