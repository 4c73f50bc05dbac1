package com.pelnenix.bearing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
    private static Class<? extends Activity> activityClass(String name) {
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

    /** The texts of the visible views of the activity's window, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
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
