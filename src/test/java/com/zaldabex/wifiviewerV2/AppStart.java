/*
 * Host.setUp prepares the encoders, microphone and camera before MainActivity is built, and its
 * permission request is answered. The main looper then runs in 10 ms steps until the time from the
 * "seconds" system property, 10 by default, has passed, and finally the view tree is printed and
 * drawn.
 */
package com.zaldabex.wifiviewerV2;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The app's start (README): runs MainActivity in Robolectric with the stand-in camera for a while
 * in real time, prints each toast and what the screen shows, and writes target/screen.png. It
 * starts the app and checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.setUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The permission request, answered "allow" as a person would.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granted on the application as well, so later permission checks pass and not only this
        // callback.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        int toasts = 0;
        // Run with -Dseconds=30 to watch 30 s; the loop polls the wall clock, so the test takes
        // that long in real time.
        for (long end = System.currentTimeMillis() + Long.getLong("seconds", 10) * 1000; System.currentTimeMillis() < end; ) {
            Host.run(10);
            // Only a rising count prints, so each toast prints once; two toasts in one step print
            // only the latest.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        View screen = activity.getWindow().getDecorView();
        print(screen, "");
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // A relative path, so the target directory is resolved from the working directory and must
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of the screen: target/screen.png");
        // Stops the activity's timer and camera stream so they end with the test.
        Host.tearDown(activity);
    }

    /** Prints the views that show, with their ids and words. */
    private static void print(View view, String indent) {
        // Hidden views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Views with no id, whose id is not above 0, print no name.
        String id = view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
