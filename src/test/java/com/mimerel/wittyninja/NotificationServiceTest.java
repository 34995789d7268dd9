/*
 * Tests NotificationService against the local NotifyServer on port 80. startService captures the
 * service intent that MainActivity sends, and serve rewrites a one-notification data file,
 * starting the server on its first call. The test then polls the notId file and the posted
 * notifications. The data file is shared across steps, and the server is stopped after the test.
 */
package com.mimerel.wittyninja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import notify.NotifyServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The polling thread never ends: job 7 is one test, in a JVM of its own (pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server reads this file on each request, so rewriting it changes the next answer without
     * a restart.
     */
    private final Path data = new File(app.getCacheDir(), "notifications.json").toPath();
    private HttpServer server;

    @After
    public void stopServer() {
        // The server is still null if the test failed before its first serve.
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(String appName, int id) throws Exception {
        // Writes one notification with id N, title "Title N", body "Body N" and URL /news/N, the
        // values asserted later.
        Files.write(data, ("[{\"appName\": \"" + appName + "\", \"id\": " + id + ", \"title\": \"Title " + id
                + "\", \"body\": \"Body " + id + "\", \"url\": \"http://app.example/news/" + id + "\"}]").getBytes());
        // Port 80 can be bound only once, so later calls just rewrite the file.
        if (server == null) {
            server = NotifyServer.start(80, data);
        }
    }

    /* Starts the service as MainActivity asks for it, twice as on a rotation. */
    private void startService() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedService();
        // Start ids 1 and 2 repeat the start as a rotation does; the test then checks that only
        // one polling thread exists.
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1).startCommand(0, 2);
    }

    private List<android.app.Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private String lastId() {
        try {
            return new String(Files.readAllBytes(new File(app.getFilesDir(), "notId").toPath()));
        } catch (IOException e) {
            // A missing file means no id has been recorded yet.
            return null;
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Waits up to 500 × 20 ms = 10 s and returns quietly on timeout, leaving the failure to
        // the following assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void pollingRecordsTheFirstIdThenPostsOnlyNewerOnes() throws Exception {
        startService();
        // No server listens yet, so polls find nothing and no id is recorded.
        Thread.sleep(500);
        assertNull(lastId());
        // Counts threads running the anonymous Runnable's run; two starts must still give exactly
        // one.
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(t -> Arrays.toString(t).contains("NotificationService$1.run")).count());

        // The first id seen, 3, is recorded without a notification; id 2 then is older, so it is
        // neither posted nor recorded.
        serve("wn", 3);
        await(() -> "3".equals(lastId()));
        assertEquals("3", lastId());
        Thread.sleep(500);
        serve("wn", 2);
        Thread.sleep(500);
        assertEquals(0, posted().size());
        assertEquals("3", lastId());

        // Id 4 is newer than 3, so exactly one notification is posted and 4 is recorded.
        serve("wn", 4);
        await(() -> posted().size() > 0);
        assertEquals(1, posted().size());
        android.app.Notification notification = posted().get(0);
        assertEquals("Title 4", shadowOf(notification).getContentTitle().toString());
        assertEquals("Body 4", shadowOf(notification).getContentText().toString());
        // The PendingIntent's saved intent must open MainActivity with the URL and id extras that
        // MainActivityTest sends on a tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://app.example/news/4", tap.getStringExtra("notificationUrl"));
        assertEquals(4, tap.getIntExtra("notificationId", -1));
        assertEquals("4", lastId());
    }
}
