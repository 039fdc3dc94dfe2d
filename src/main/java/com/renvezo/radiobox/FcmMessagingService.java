/*
 * Receives FCM data messages and turns those whose "type" is "notification" into a local
 * notification. Tapping the notification opens MainActivity with every message field as an extra.
 * onCreate prepares the notification manager and, on Android O and later, the channel the builder
 * names, so it must run before onMessageReceived. A refreshed token is handed to JobService as
 * queued work, and the other callbacks only log.
 */
package com.renvezo.radiobox;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {

  /**
   * Set in onCreate and used by onMessageReceived to post the notification.
   */
  private NotificationManagerCompat notificationManager;

  @Override
  public void onDeletedMessages() {
    Log.v("FcmMessagingService", "onDeletedMessages");
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();
    // Messages without a data payload carry nothing this service acts on, so they are logged and
    // dropped.
    if (data == null || data.isEmpty()) {
      Log.i("FcmMessagingService", "onMessageReceived: " + remoteMessage.o() + ": empty data");
      return;
    }

    String type = data.get("type");
    if (TextUtils.isEmpty(type)) {
      Log.w("FcmMessagingService", "onMessageReceived: empty message type value");
      return;
    }

    Log.v("FcmMessagingService", "onMessageReceived: " + data.toString());

    // Only the "notification" type is handled; any other type is ignored without logging.
    switch (type) {
      case "notification":
        // The channel id must equal the one created in onCreate; on Android O and later a
        // notification on an unknown channel is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
            "com.renvezo.radiobox.FcmMessagingService.CHANNEL_ID");
        builder.setSmallIcon(R.drawable.ic_notification)
            .setCategory(NotificationCompat.CATEGORY_PROMO)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setWhen(0)
            .setShowWhen(false)
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .setAutoCancel(true)
            .setContentTitle(data.get("title"));

        // Every data entry is copied as a string extra, including type, title and body, so
        // MainActivity gets the whole payload.
        Bundle bundle = new Bundle(data.size());
        for(Map.Entry<String, String> entry : data.entrySet())
          bundle.putString(entry.getKey(), entry.getValue());
        Intent action = new Intent(this, MainActivity.class);
        action.putExtras(bundle);
        action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With request code 0 and FLAG_CANCEL_CURRENT, each new notification cancels the previous
        // PendingIntent, so a tap always carries the latest message's extras.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, action,
            PendingIntent.FLAG_CANCEL_CURRENT));

        String body = data.get("body");
        String text = data.get("text");
        // A non-empty body takes precedence and gets the expanded text style and high priority;
        // text is used only when body is empty, with an optional subtext. If both are empty, no
        // content text is set.
        if (!TextUtils.isEmpty(body)) {
          builder.setContentText(body);
          NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
          style.bigText(body);
          builder.setStyle(style);
          builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        } else if (!TextUtils.isEmpty(text)) {
          builder.setContentText(text);
          String subtext = data.get("subtext");
          if (!TextUtils.isEmpty(subtext))
            builder.setSubText(subtext);
        }

        // The fixed tag "news" and id 15 make each new notification replace the previous one
        // instead of stacking.
        notificationManager.notify("news", 15, builder.build());
        break;
    }
  }

  @Override
  public void onMessageSent(String msgId) {
    Log.v("FcmMessagingService", "onMessageSent: " + msgId);
  }

  @Override
  public void onNewToken(String token) {
    // The token itself is not used here; a job built from Intents.newTokenIntent() is queued
    // instead.
    JobService.enqueue(this, Intents.newTokenIntent());
  }

  @Override
  public void onSendError(String msgId, Exception e) {
    Log.w("FcmMessagingService", "onSendError: " + msgId, e);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    notificationManager = NotificationManagerCompat.from(this);
    // Notification channels exist only from API 26, so older versions skip creating one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel(
          "com.renvezo.radiobox.FcmMessagingService.CHANNEL_ID", "Message",
          NotificationManager.IMPORTANCE_DEFAULT);
      NotificationManager notificationManager =
          getSystemService(NotificationManager.class);
      if (notificationManager != null) {
        notificationManager.createNotificationChannel(notificationChannel);
      }
    }
  }
}
