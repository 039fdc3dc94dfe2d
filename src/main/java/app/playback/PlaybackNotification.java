/*
 * Builds the media-style playback notification from a media session's metadata and playback state.
 * It also moves the playback service into and out of the foreground as ServiceLifecycle callbacks
 * arrive. The constructor creates the channel, the fixed actions, one MediaStyle and one builder.
 * buildNotification resets and refills that shared builder on each call, using the session's
 * available actions to pick buttons, compact-view slots and the elapsed-time display.
 * onServiceStarted promotes the service with the result, onSessionChanged reposts it under the
 * same ID, onServicePaused detaches it and onServiceStopped removes it, while foregroundStarted
 * records which of these last took effect.
 */
package app.playback;

import android.annotation.SuppressLint;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.BaseBundle;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import com.renvezo.application.player.PlaybackService;
import com.renvezo.radiobox.R;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.util.ArrayUtils;

/**
 * PlaybackService notification manager.
 */
public class PlaybackNotification implements ServiceLifecycle {

    /**
     * Log tag for logcat and the prefix inside the Crashlytics breadcrumbs written by log.
     */
    private static final String TAG = "NotificationManager";
    /**
     * Created by createChannel and passed to both notification builders, so on API 26+ everything
     * posted here lands in this one channel.
     */
    private static final String CHANNEL_ID = "com.renvezo.radiobox.player.PlayerService.CHANNEL_ID";
    private static final int REQUEST_CODE = 0;
    /**
     * One fixed ID shared by onServiceStarted, onSessionChanged and onServiceStopped, so all three act on the
     * same notification.
     */
    private static final int NOTIFICATION_ID = 12;
    /**
     * FLAG_IMMUTABLE exists from API 23, so older versions get no flags.
     */
    public static final int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? PendingIntent.FLAG_IMMUTABLE : 0;
    @NonNull
    public final Context context;
    /**
     * Source of the metadata and playback state that buildNotification reads on each call.
     */
    @NonNull
    public final MediaControllerCompat mediaController;
    @NonNull
    public final NotificationManagerCompat notificationManagerCompat;
    /**
     * Starts PlaybackService with the cancel action; it is the delete intent on swipe-away and the
     * MediaStyle cancel button while not playing.
     */
    @NonNull
    public final PendingIntent cancelIntent;
    /**
     * Sends ACTION_STOP; shown only when the session offers that action.
     */
    @NonNull
    public final NotificationCompat.Action closeAction;
    /**
     * Sends the same ACTION_PAUSE media button as pauseAction and differs only in icon and label;
     * buildNotification shows it instead of pause when seeking is unavailable.
     */
    @NonNull
    public final NotificationCompat.Action stopAction;
    @NonNull
    public final NotificationCompat.Action pauseAction;
    @NonNull
    public final NotificationCompat.Action playAction;
    @NonNull
    public final NotificationCompat.Action previousAction;
    @NonNull
    public final NotificationCompat.Action nextAction;
    /**
     * Attached through setStyle, so the compact slots and cancel button that buildNotification
     * sets on it apply to the next build.
     */
    @NonNull
    public final MediaStyle mediaStyle;
    /**
     * Holds the settings that never change; buildNotification clears the per-item fields before
     * refilling them, because values from the previous call would otherwise remain.
     */
    @NonNull
    public final NotificationCompat.Builder notificationBuilder;
    /**
     * Null means foreground was never started or has been stopped. TRUE means it is running in the
     * foreground, and FALSE means it was detached by onServicePaused.
     */
    @Nullable
    public Boolean foregroundStarted;

    public PlaybackNotification(@NonNull Context context, @NonNull MediaSessionCompat mediaSession) {
        this.context = context;
        mediaController = mediaSession.getController();
        notificationManagerCompat = NotificationManagerCompat.from(context);
        // On API 26+ the channel must exist before anything is posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context);
        }

        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("com.renvezo.radiobox.player.PlaybackService.ACTION_CANCEL_NOTIFICATION");
        cancelIntent = PendingIntent.getService(
                context, REQUEST_CODE, intent, pendingIntentFlags);
        PendingIntent pauseIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE);
        closeAction = new NotificationCompat.Action(R.drawable.ic_close_notifocation, context.getString(R.string.actionClose),
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP));
        stopAction = new NotificationCompat.Action(R.drawable.ic_stop_notifocation, context.getString(R.string.actionStop),
                pauseIntent);
        pauseAction = new NotificationCompat.Action(R.drawable.ic_pause_notifocation, context.getString(R.string.actionPause),
                pauseIntent);
        playAction = new NotificationCompat.Action(R.drawable.ic_play_notifocation, context.getString(R.string.actionPlay),
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY));
        previousAction = new NotificationCompat.Action(R.drawable.ic_bkwd_notifocation, context.getString(R.string.actionPrevious),
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        nextAction = new NotificationCompat.Action(R.drawable.ic_fwd_notifocation, context.getString(R.string.actionNext),
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        mediaStyle = new MediaStyle()
                .setMediaSession(mediaSession.getSessionToken());

        // Tapping the notification opens the session activity, and dismissing it fires
        // cancelIntent.
        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker(context.getString(R.string.appTitle))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(ContextCompat.getColor(context, R.color.primaryColor))
                .setColorized(true)
                .setContentIntent(mediaSession.getController().getSessionActivity())
                .setDeleteIntent(cancelIntent)
                .setStyle(mediaStyle);
    }

    /**
     * IMPORTANCE_LOW keeps the channel silent; creating a channel whose ID already exists does not
     * add a second one, so repeated calls do not duplicate it.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createChannel(@NonNull Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "Playback", NotificationManager.IMPORTANCE_LOW);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Writes to logcat and adds a Crashlytics breadcrumb; log(Log.VERBOSE, "update") records "[2]
     * [NotificationManager] update", since Log.VERBOSE is 2.
     */
    public static void log(int priority, @NonNull String message) {
        Log.println(priority, TAG, message);
        FirebaseCrashlytics.getInstance().log("[" + priority + "] [" + TAG + "] " + message);
    }

    /**
     * Returns null only when build throws NullPointerException; onServiceStarted then falls back
     * to an empty notification, and onSessionChanged skips the update.
     */
    @SuppressLint("ObsoleteSdkInt")
    @Nullable
    public final Notification buildNotification() {
        final MediaControllerCompat controller = mediaController;
        MediaMetadataCompat metadata = controller.getMetadata();
        PlaybackStateCompat playbackState = controller.getPlaybackState();
        // With no playback state every action bit is zero, so the notification is not ongoing, has
        // no previous, next or close, and shows the browse button in the middle.
        long actions = playbackState != null ? playbackState.getActions() : 0L;

        // An available ACTION_PAUSE is taken to mean playback is active, and it makes the notification ongoing.
        boolean playing = (actions & PlaybackStateCompat.ACTION_PAUSE) != 0L;
        // Title, text, subtext and large icon are cleared first because the builder is shared, so
        // missing metadata leaves them empty instead of showing the previous item.
        NotificationCompat.Builder builder = notificationBuilder
                .setOngoing(playing)
                .setContentTitle(null)
                .setContentText(null)
                .setSubText(null)
                .setLargeIcon((Bitmap) null);
        if (metadata != null) {
            MediaDescriptionCompat description = metadata.getDescription();
            builder.setContentTitle(description.getTitle());
            // The subtitle goes through getStateText, which may replace it with a status string
            // such as buffering or error.
            CharSequence text = getStateText(playbackState, description.getSubtitle());
            if (!TextUtils.isEmpty(text))
                builder.setContentText(text);
            CharSequence subtitle = description.getDescription();
            if (!TextUtils.isEmpty(subtitle))
                builder.setSubText(subtitle);
            Bitmap bitmap = description.getIconBitmap();
            if (bitmap != null)
                builder.setLargeIcon(bitmap);
        }
        builder.clearActions(); // remove previous actions

        // Indices into the action list, in add order, for the compact view; it holds at most
        // three, the MediaStyle limit, because previous is never included.
        List<Integer> compactActionsPositions = new ArrayList<>(3);
        // prev
        int actionPosition = 0;
        // Previous only shifts the index of the middle button.
        if ((actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0L) {
            builder.addAction(previousAction);
            actionPosition++;
        }
        // play/pause or stop
        if (playing) {
            // pause when seekable, otherwise stop
            if ((actions & PlaybackStateCompat.ACTION_SEEK_TO) != 0L)
                builder.addAction(pauseAction);
            else
                builder.addAction(stopAction);
        } else {
            // When not playing, play appears if the session accepts PLAY or PLAY_PAUSE; otherwise
            // a browse button opens the session activity.
            if ((actions & (PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_PLAY)) != 0L) {
                builder.addAction(playAction);
            } else {
                builder.addAction(new NotificationCompat.Action(R.drawable.ic_popup_notifocation,
                        context.getString(R.string.actionBrowse), controller.getSessionActivity()));
            }
        }
        // The middle button is always added, so its index is always compact: previous, pause, next
        // and close give actions 0 to 3 and slots [1, 2, 3], and without previous the slots are
        // [0, 1, 2].
        compactActionsPositions.add(actionPosition++);
        // next
        if ((actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0L) {
            builder.addAction(nextAction);
            compactActionsPositions.add(actionPosition++);
        }

        // close
        if ((actions & PlaybackStateCompat.ACTION_STOP) != 0L) {
            // close sends ACTION_STOP
            builder.addAction(closeAction);
            compactActionsPositions.add(actionPosition);
        }
        mediaStyle.setShowActionsInCompactView(ArrayUtils.toIntArray(compactActionsPositions));

        // The cancel button is offered only while not playing, the same condition under which the
        // notification is neither ongoing nor FLAG_NO_CLEAR.
        if (!playing) {
            mediaStyle.setShowCancelButton(true);
            mediaStyle.setCancelButtonIntent(cancelIntent);
        } else {
            mediaStyle.setShowCancelButton(false);
            mediaStyle.setCancelButtonIntent(null);
        }

        // A running timer appears only when playing and seekable; otherwise the when time is
        // zeroed and hidden.
        if (!playing || (actions & PlaybackStateCompat.ACTION_SEEK_TO) == 0L) { // disable timer unless pause and seek are available
            builder.setUsesChronometer(false)
                    .setWhen(0L)
                    .setShowWhen(false);
        } else {
            // playbackState cannot be null on this branch, because playing requires non-zero
            // actions.
            long position = playbackState.getPosition();
            long lastUpdateTime = playbackState.getLastPositionUpdateTime();
            // The playback state stamps its last position update on the elapsedRealtime clock, so
            // the stamp's age is measured on that same clock.
            long sinceLastUpdate = SystemClock.elapsedRealtime() - lastUpdateTime;
            // setWhen takes wall-clock time, so the start is back-dated by the age and the
            // position: with position 30000 ms updated 2000 ms ago, when is now minus 32000 ms and
            // the chronometer shows 0:32.
            builder.setUsesChronometer(true)
                    .setWhen(System.currentTimeMillis() - sinceLastUpdate - position)
                    .setShowWhen(true);
        }

        Notification notification;
        try {
            notification = builder.build();
        } catch (NullPointerException e) {
            Log.w(TAG, e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
        // FLAG_NO_CLEAR is added on top of setOngoing so that clear-all cannot remove the
        // notification during playback.
        if (playing) {
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }

        return notification;
    }

    @SuppressLint("SwitchIntDef")
    @Nullable
    public final CharSequence getStateText(@Nullable PlaybackStateCompat playbackState,
                                           @Nullable CharSequence description) {
        // A missing playback state counts as STATE_NONE, so a non-empty description comes back
        // unchanged and an empty one yields null.
        int state = playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE;
        // keep the most priority states
        if (!TextUtils.isEmpty(description) && (state == PlaybackStateCompat.STATE_NONE ||
                state == PlaybackStateCompat.STATE_STOPPED || state == PlaybackStateCompat.STATE_PLAYING ||
                state == PlaybackStateCompat.STATE_PAUSED))
            return description;
        // Reached when the description is empty or the state is connecting, buffering, error or
        // skipping, where the status string replaces the description.
        try {
            // STATE_NONE and any unlisted state, such as rewinding, fall out of the switch and
            // return null, leaving no content text.
            switch (state) {
                case PlaybackStateCompat.STATE_STOPPED:
                    return context.getString(R.string.stateStopped);
                case PlaybackStateCompat.STATE_PLAYING:
                    return context.getString(R.string.statePlaying);
                case PlaybackStateCompat.STATE_PAUSED:
                    return context.getString(R.string.statePaused);
                case PlaybackStateCompat.STATE_CONNECTING:
                    return context.getString(R.string.stateConnecting);
                case PlaybackStateCompat.STATE_BUFFERING:
                    if (playbackState != null) {
                        BaseBundle extras = playbackState.getExtras();
                        // A retry count in the extras turns buffering into the retry message, so a
                        // count of 3 formats stateRetry with 3; without it, the plain loading
                        // string is used.
                        if (extras != null && extras.containsKey("com.renvezo.radiobox.player.MediaSession.KEY_RETRY_COUNT"))
                            return context.getString(R.string.stateRetry,
                                    extras.getInt("com.renvezo.radiobox.player.MediaSession.KEY_RETRY_COUNT"));
                    }
                    return context.getString(R.string.stateLoading);
                case PlaybackStateCompat.STATE_ERROR:
                    return context.getString(R.string.stateError);
                case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                    return context.getString(R.string.stateSkipping);
            }
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    @Override
    public void onServiceStopped(@NonNull Service service) {
        // The flag is reset and logged only if foreground had been started or detached, but
        // stopForeground and cancel run either way.
        if (foregroundStarted != null) {
            foregroundStarted = null;
            log(Log.VERBOSE, "stopForegroundService");
        }
        // REMOVE takes the service out of the foreground and removes its notification.
        ServiceCompat.stopForeground(service,
                ServiceCompat.STOP_FOREGROUND_REMOVE);
        // Cancelling by ID also removes a notification left behind after a detach in
        // onServicePaused.
        notificationManagerCompat.cancel(NOTIFICATION_ID);
    }

    @Override
    public void onServicePaused(@NonNull Service service) {
        // Only a running foreground becomes FALSE, so a repeated pause or a pause before start
        // leaves the flag as it was.
        if (foregroundStarted != null && foregroundStarted) {
            foregroundStarted = Boolean.FALSE;
            log(Log.VERBOSE, "pauseForegroundService");
        }
        // DETACH ends foreground status but keeps the notification posted, no longer tied to the
        // service.
        ServiceCompat.stopForeground(service,
                ServiceCompat.STOP_FOREGROUND_DETACH);
    }

    @Override
    public void onServiceStarted(@NonNull Service service) {
        log(Log.VERBOSE, "startForegroundService");

        // startForeground requires a notification, so a failed build falls back to an empty one on
        // the same channel.
        Notification notification = buildNotification();
        if (notification == null)
            notification = new NotificationCompat.Builder(service, CHANNEL_ID).build();
        try {
            // From API 31 the system may refuse a foreground start; that exception is reported,
            // and foregroundStarted keeps its previous value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    service.startForeground(NOTIFICATION_ID, notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                    foregroundStarted = Boolean.TRUE;
                } catch (ForegroundServiceStartNotAllowedException e) {
                    Log.w(TAG, e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The overload taking a service type exists from API 29; older versions use the
                // two-argument form.
                service.startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                foregroundStarted = Boolean.TRUE;
            } else {
                service.startForeground(NOTIFICATION_ID, notification);
                foregroundStarted = Boolean.TRUE;
            }
        } catch (NullPointerException e) {
            // A NullPointerException from startForeground is reported and also leaves
            // foregroundStarted unchanged.
            Log.w(TAG, e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onSessionChanged() {
        // A failed build skips the update, leaving the last posted notification in place.
        final Notification notification = buildNotification();
        if (notification == null)
            return;
        log(Log.VERBOSE, "update");
        try {
            // Posting under NOTIFICATION_ID replaces the notification in place, including the one
            // shown by startForeground.
            notificationManagerCompat.notify(NOTIFICATION_ID, notification);
        } catch (RuntimeException e) {
            Log.w(TAG, e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

}
