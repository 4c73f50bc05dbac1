package com.pelnenix.bearing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.stub.server.CompassStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Starts the app as Android would, under Robolectric: the Application from the manifest, then the activity of
 * the manifest's MAIN/LAUNCHER filter, with the main looper driven. Prints the texts that the screen shows and
 * saves a screenshot to target/screenshots/. The Compass server stand-in (stubs/) answers on this machine. Run it with
 * the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        CompassStubServer.trustServerCertificate();
        CompassStubServer.startShared(CompassStubServer.DEFAULT_PORT);
        Activity activity = launch();
        runJobs();
        show(activity, "start");
    }

    public static Activity launch() {
        ServiceHost.forgetEarlierApps();
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        main.setComponent(new ComponentName(context, launcher.activityInfo.name));
        Activity activity = Robolectric.buildActivity(activityClass(launcher.activityInfo.name), main).setup().get();
        settle(5000);
        return activity;
    }

    /** Runs the work the app enqueued for its job services, as the device's JobScheduler would, until it is done. */
    public static void runJobs() throws Exception {
        while (ServiceHost.runEnqueuedJobs() > 0) {
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(thread -> thread.getName().startsWith("job-"))) {
                settle(200);
            }
            settle(5000);
        }
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, letting background work post back, until it has been quiet or the time is up. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 10) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Runs the work off the main thread, driving the main looper meanwhile. */
    public static <T> T background(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        thread.start();
        while (thread.isAlive()) {
            settle(100);
        }
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** The texts of the visible views of the activity's window, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts, false);
        return texts;
    }

    /** Collects the texts of the views shown (and, if onScreen, on the screen). */
    private static void collect(View view, List<String> texts, boolean onScreen) {
        if (!view.isShown() || onScreen && !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, onScreen);
            }
        }
    }

    /** The texts the activity shows (views shown and on the screen), in layout order. */
    public static List<String> screen(Activity activity) {
        return screen(activity.getWindow().getDecorView());
    }

    /** The texts shown under the view (within the screen), in layout order. */
    public static List<String> screen(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts, true);
        return texts;
    }

    /** The view on the screen that shows the text, or null. */
    public static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    public static View find(View view, String text) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + name + ")");
        for (String text : texts(activity)) {
            System.out.println("   " + text);
        }
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screenshots/" + name + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot: " + file.getPath());
        }
    }
}
