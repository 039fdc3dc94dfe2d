/*
 * Runs background requests built by Intents, one at a time, on the IntentService worker thread.
 * Callers use startWork, which addresses the given intent to this service and starts it as a
 * foreground service on Android 8 and later. onCreate then posts the foreground notification that
 * this requires, and onHandleIntent hands each intent to one Intents helper created in onCreate.
 */
package com.renvezo.radiobox;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class WorkService extends IntentService {
    private Intents worker;

    public WorkService() {
        super("WorkService");
    }

    public static void startWork(Context context, Intent intent) {
        // Overwrites the intent's target component, so the caller's intent object itself is
        // changed.
        intent.setClass(context, WorkService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent);
            else
                context.startService(intent);
        } catch (SecurityException ex) {
            // A refused start is only logged; the request is dropped and the caller is not told.
            Log.w("WorkService", ex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new Intents(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // start foreground
            final NotificationChannel channel =
                    new NotificationChannel("com.renvezo.radiobox.WorkService.CHANNEL_ID", "Service",
                            NotificationManager.IMPORTANCE_NONE);
            channel.setShowBadge(false);
            final NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);

            final Notification notification = new NotificationCompat.Builder(this, "com.renvezo.radiobox.WorkService.CHANNEL_ID")
                    .build();
            // Must run soon after startForegroundService, or the system stops the service.
            startForeground(1, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        worker.handleIntent(intent);
    }
}
