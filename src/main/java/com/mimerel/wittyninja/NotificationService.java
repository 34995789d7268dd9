/*
 * Polls a notification endpoint from a background thread every eight hours and posts an Android
 * notification when the returned id is higher than the last one stored. onStart starts one thread,
 * guarded by the static polling flag. Each cycle checkForNotifications posts the app name and
 * version code with a synchronous client, and a JSON reply flows into handleNotification. The last
 * seen id is kept as text in the private file "notId", and the first reply only records its id.
 * Tapping a notification opens MainActivity with its url and id as extras.
 */
package com.mimerel.wittyninja;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

import org.json.JSONObject;

public class NotificationService extends Service {
    /**
     * Static so it outlives service instances in the process; it is only ever set to true, so
     * later starts never add another thread.
     */
    private static boolean polling;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is started with startService.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startid) {
        if (polling) {
            return;
        }
        polling = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isRunning = true;
                // Called once, before the loop, since a second prepare on the same thread throws.
                Looper.prepare();
                while (isRunning) {
                    checkForNotifications();
                    // 28,800,000 ms is eight hours; the first check runs at once when the thread
                    // starts.
                    SystemClock.sleep(28800000);
                }
            }
        }).start();
    }

    private void checkForNotifications() {
        // SyncHttpClient makes post block until the handler runs, so handleNotification finishes
        // on this thread before the sleep.
        AsyncHttpClient client = new SyncHttpClient();
        HashMap<String, String> paramsMap = new HashMap<>();
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // If package info can't be read, this cycle sends nothing and the loop sleeps until
            // the next one.
            return;
        }
        paramsMap.put("appName", "wn");
        paramsMap.put("version", "" + pInfo.versionCode);
        RequestParams params = new RequestParams(paramsMap);
        client.post("http://notify.example/notifications", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only a JSONObject success reply is handled; other replies and failures produce
                // no notification.
                handleNotification(response);
            }
        });
    }

    private void handleNotification(JSONObject input) {
        final Notification notification =  new Notification(input);
        if (notification.url == null) {
            return; // the answer lacked a field
        }
        // The first id seen only becomes the baseline. With "5" stored, a reply with id 7 notifies
        // and stores 7, while id 5 or 4 does nothing.
        if (getLastNotificationId() == null) {
            writeLastNotificationId(notification.id);
        } else if (notification.id > Integer.parseInt(getLastNotificationId())) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(notification.title)
                    .setContentText(notification.body)
                    .setSound(alarmSound)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setLights(0xFF363644, 1000, 500);

            Intent nIntent = new Intent(this, MainActivity.class);
            nIntent.putExtra("notificationUrl", notification.url);
            nIntent.putExtra("notificationId", notification.id);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Builds the back stack from MainActivity's declared parent, so back from the opened
            // page leads there.
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(nIntent);
            // Using the id as request code gives each notification its own PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes the extras when one with that id exists.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notification.id, PendingIntent.FLAG_UPDATE_CURRENT);
            nBuilder.setContentIntent(resultPendingIntent);
            NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted under the same id that goes into the extras, so MainActivity can cancel it.
            nManager.notify(notification.id, nBuilder.build());

            writeLastNotificationId(notification.id);
        }
    }

    private String getLastNotificationId() {
        String retVal = null;
        try {
            // A missing file throws FileNotFoundException, which is caught, so null is returned on
            // the first run.
            InputStream inputStream = openFileInput("notId");
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // Lines are joined without separators; the file holds the single number that
                // writeLastNotificationId wrote.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                retVal = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }
        return retVal;
    }

    private void writeLastNotificationId(int id) {
        try {
            // MODE_PRIVATE replaces the file's contents, so only the latest id is kept.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("notId", MODE_PRIVATE));
            outputStreamWriter.write("" + id);
            outputStreamWriter.close();
        } catch (IOException e) {

        }
    }
}
