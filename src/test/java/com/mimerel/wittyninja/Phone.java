/*
 * Resolves the package's launcher activity from the manifest by reflection and starts it, then
 * starts NotificationService with the intent that activity asked for. Every 200 ms it then drains
 * the main looper and prints the WebView's URL when it changes, plus each notification posted
 * since the last pass.
 */
package com.mimerel.wittyninja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The start (see README), not a test: for -Dseconds (60 if not given) it plays the host, launching the launcher activity
 * and the service it asks for, and prints what the WebView shows and each notification the app posts. */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        // A single startCommand here, unlike the two that the service test sends.
        Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);

        WebView webView = activity.findViewById(R.id.webView);
        String shown = null;
        int printed = 0;
        // Long.getLong reads the seconds system property; the deadline is fixed once, and the 200
        // ms sleep runs as the loop's update step.
        for (long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            // Runs tasks queued on the paused main looper, which would otherwise wait while this
            // thread sleeps.
            shadowOf(Looper.getMainLooper()).idle();
            // shown starts null, so the first pass always prints.
            if (!webView.getUrl().equals(shown)) {
                System.out.println("WebView shows " + (shown = webView.getUrl()));
            }
            List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
            // printed indexes the first notification not yet printed, so each is printed once, in
            // the order it was posted.
            for (; printed < posted.size(); printed++) {
                Notification notification = posted.get(printed);
                System.out.println("Notification: " + shadowOf(notification).getContentTitle() + " | " + shadowOf(notification).getContentText()
                        + " | opens " + shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notificationUrl"));
            }
        }
    }
}
