/*
 * Runs radio playback as a started Android service. Intents from start, notification actions,
 * media buttons and alarm pending intents are dispatched in onStartCommand. A station is fetched
 * off the main thread by StationLoadTask and handed to playStation, which picks a Player
 * implementation, takes audio focus, the Wi-Fi lock and a media session, and starts the stream.
 * The player reports back through the PlayerListener callbacks, which move the service in and out
 * of the foreground and refresh its notification. Focus changes, the becoming-noisy broadcast and
 * a Handler-based timer pause or stop playback, and an alarm whose stream fails falls back to the
 * system alarm tone.
 */
package com.renvezo.radiobox.player;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ae;
import android.support.v4.app.v;
import android.support.v4.app.y;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.a.a.b.d_2;
import com.crashlytics.android.Crashlytics;
import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.DataProvider;
import com.renvezo.radiobox.MediaButtonReceiver;
import com.renvezo.radiobox.R;
import com.renvezo.radiobox.StationPagesActivity;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.parser.PollResultParser;
import com.renvezo.radiobox.util.StreamReader;
import com.renvezo.radiobox.util.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Implements both listener interfaces so the service itself can be passed to requestAudioFocus and
 * to Player.setListener, and all callbacks land in the methods below.
 */
public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, Player.PlayerListener {
    /**
     * The id given to startForeground when playback first reaches PLAYING.
     */
    public static final int PLAYER_SERVICE_NOTIFICATION_ID = 12;
    /**
     * Extra key for the integer station id, read by the play and alarm actions and written into
     * progress broadcasts.
     */
    public static final String KEY_STATION_ID = "com.renvezo.radiobox.player.PlayerService.KEY_STATION_ID";
    public static final String ACTION_PLAY_PAUSE = "com.renvezo.radiobox.player.PlayerService.ACTION_PLAY_PAUSE";
    public static final String ACTION_PLAY_PREV = "com.renvezo.radiobox.player.PlayerService.ACTION_PLAY_PREV";
    public static final String ACTION_PLAY_NEXT = "com.renvezo.radiobox.player.PlayerService.ACTION_PLAY_NEXT";
    public static final String ACTION_PLAY_STOP = "com.renvezo.radiobox.player.PlayerService.ACTION_PLAY_STOP";
    public static final String ACTION_STOP = "com.renvezo.radiobox.player.PlayerService.ACTION_STOP";
    public static final String ACTION_SEEK = "com.renvezo.radiobox.player.PlayerService.ACTION_SEEK";
    public static final String KEY_STATE = "com.renvezo.radiobox.player.PlayerService.KEY_STATE";
    public static final String KEY_TIME = "com.renvezo.radiobox.player.PlayerService.KEY_TIME";
    public static final String KEY_POSITION = "com.renvezo.radiobox.player.PlayerService.KEY_POSITION";
    public static final String KEY_DURATION = "com.renvezo.radiobox.player.PlayerService.KEY_DURATION";
    public static final String ACTION_TIMER = "com.renvezo.radiobox.player.PlayerService.ACTION_TIMER";
    public static final String KEY_SECONDS = "com.renvezo.radiobox.player.PlayerService.KEY_SECONDS";
    public static final String KEY_HOUR = "com.renvezo.radiobox.player.PlayerService.KEY_HOUR";
    public static final String KEY_MINUTE = "com.renvezo.radiobox.player.PlayerService.KEY_MINUTE";
    public static final String KEY_DAY_OF_WEEK = "com.renvezo.radiobox.player.PlayerService.KEY_DAY_OF_WEEK";
    public static final String KEY_REPEAT = "com.renvezo.radiobox.player.PlayerService.KEY_REPEAT";

    static private final String TAG = PlayerService.class.getSimpleName();

    /**
     * States written to the log by logState, which prints only the constant's name. The code
     * values are not in declaration order, so anything that needs them must read code, not
     * ordinal().
     */
    enum PlaybackState {
        LOADING(2), PLAYING(1), ENDED(5), PAUSED(4), STOPPED(0), ERROR(3);

        public final int code;

        PlaybackState(int code) {
            this.code = code;
        }
    }

    /**
     * Copies the caller's intent so its action and extras are kept while the caller's own object
     * is left unchanged, then makes the copy explicit for this service before starting it.
     */
    public static void start(@NonNull Context context, @NonNull Intent intent) {
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClass(context, PlayerService.class);
        context.startService(serviceIntent);
    }

    private static final String NOTIFICATION_CHANNEL_ID = "com.renvezo.radiobox.player.PlayerService.CHANNEL_ID";
    private static final String WAKE_LOG_TAG = "com.renvezo.radiobox.player.PlayerService";
    /**
     * Index 0 is null so the seven alarm actions sit at indices 1 to 7, the same range as
     * Calendar.DAY_OF_WEEK. The loops over alarms start at 1 for this reason.
     */
    private static final String[] alarmActions = {
            null,
            "com.renvezo.radiobox.player.PlayerService.ACTION_ALARM.1",
            "com.renvezo.radiobox.player.PlayerService.ACTION_ALARM.2",
            "com.renvezo.radiobox.player.PlayerService.ACTION_ALARM.3",
            "com.renvezo.radiobox.player.PlayerService.ACTION_ALARM.4",
            "com.renvezo.radiobox.player.PlayerService.ACTION_ALARM.5",
            "com.renvezo.radiobox.player.PlayerService.ACTION_ALARM.6",
            "com.renvezo.radiobox.player.PlayerService.ACTION_ALARM.7"
    };

    /**
     * Matches the system broadcast sent when audio output is about to switch to the speaker, for
     * example when headphones are unplugged.
     */
    private final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * On a noisy-audio broadcast, pauses the current player and gives up audio focus. Nothing
     * happens when no player exists. Registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            log(Log.VERBOSE, "_noisyAudioReceiver: " + intent);
            if (player != null) {
                player.pause();
                abandonAudioFocus();
            }
        }
    };
    private Application application;
    /**
     * Kept from onCreate and used by updateNotification and removeNotification.
     */
    private y notificationManager;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Runs pendingCheck; its pending posts are removed in cancelPendingUpdates.
     */
    private Handler stateHandler;
    private final Runnable pendingCheck = new Runnable() {
        @Override
        public final void run() {
            playerStateUpdate();
        }
    };
    private Handler pollingHandler;
    /**
     * Runs only when the previous polling task has FINISHED. It replaces that task with a copy
     * that keeps the same start position and retry count, so a task that is still running is never
     * duplicated.
     */
    private final Runnable pollingRefresh = new Runnable() {
        @Override
        public final void run() {
            if (pollingTask != null && pollingTask.getStatus() == AsyncTask.Status.FINISHED) {
                pollingTask = pollingTask.cloneWithStartPosition(pollingTask.startPosition);
                pollingTask.onPollResult();
            }
        }
    };
    private AudioManager audioManager;
    private ComponentName mediaButtonReceiver;
    /**
     * True between the first successful playStation and releaseMediaSession. It guards both the
     * MediaSession path and the older media-button-receiver path so registration happens once.
     */
    private boolean mediaSessionRegistered;
    private MediaSession mediaSession;
    private PollingTask pollingTask;
    private Ringtone alarmRingtone;
    private WifiManager.WifiLock wifiLock;
    /**
     * Set when the first PLAYING callback starts polling, and cleared by cancelPendingUpdates, so
     * each play session starts polling only once.
     */
    private boolean pollingStarted;
    /**
     * True while playback was started by an alarm and has not yet reached PLAYING.
     * handlePlaybackError reads it to decide whether to sound the alarm tone.
     */
    private boolean alarmActive;
    /**
     * Set only by a transient focus loss that paused the player. AUDIOFOCUS_GAIN resumes playback
     * only when this is true, and any abandon or new focus request clears it.
     */
    private boolean focusLost;
    private Handler timerHandler;
    /**
     * Fires when the sleep timer expires: clears the end time, stops the player and drops out of
     * the foreground while leaving the notification.
     */
    private final Runnable timerStop = new Runnable() {
        @Override
        public final void run() {
            log(Log.VERBOSE, "Timer: stop");
            timerEndTime = 0;
            stopPlayer();
            demoteForeground();
        }
    };
    /**
     * Only logs and posts itself again every 60 seconds, so it keeps running until startTimer or
     * cancelTimer removes it.
     */
    private final Runnable timerTick = new Runnable() {
        @Override
        public final void run() {
            log(Log.VERBOSE, "Timer: tick");

            timerHandler.postDelayed(timerTick, 60 * 1000L);
        }
    };
    private ConnectivityManager connectivityManager;
    /**
     * Wall-clock end of the sleep timer in milliseconds, or 0 when no timer is set.
     */
    private long timerEndTime;
    private Station currentStation = null;
    private Player player;
    private boolean foregroundActive;
    /**
     * The last position and duration reported by the player, with the time they arrived.
     * stopPlayer resets all three to 0.
     */
    private long position;
    private long duration;
    private long lastUpdateTime;
    private AudioFocusRequest audioFocusRequest;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only in started mode, so binding is refused.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        application = (Application)getApplication();
        notificationManager = y.a(this);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later require a channel before a notification can be posted.
            // IMPORTANCE_LOW shows it without sound.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "Playback", //NON-NLS
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // All three handlers are created on the main thread, so their runnables run there too.
        stateHandler = new Handler();
        pollingHandler = new Handler();
        timerHandler = new Handler();
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

        mediaButtonReceiver = new ComponentName(this, MediaButtonReceiver.class);

        connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();

            WifiManager wifiManager = (WifiManager)application.getSystemService(Context.WIFI_SERVICE);
            // The lock is created only if the active network is Wi-Fi when the service is created.
            // Otherwise wifiLock stays null and acquireWifiLock and releaseWifiLock do nothing.
            if(wifiManager != null && info != null && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_WIFI) {
                wifiLock = wifiManager.createWifiLock(WAKE_LOG_TAG);
                // Not reference counted: one release undoes any number of acquire calls, so
                // repeated acquireWifiLock calls from playStation and focus regain need no
                // matching count.
                wifiLock.setReferenceCounted(false);
            }
        }

        // Registered for the whole service lifetime, paired with the unregister in onDestroy.
        registerReceiver(noisyReceiver, noisyFilter);
    }

    @Override
    public void onDestroy() {
        // Stops playback and releases the session, timer and notification before the receiver is
        // removed.
        shutdown();
        unregisterReceiver(noisyReceiver);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system passes when it restarts a sticky service, so no action
        // is taken.
        if(intent == null) {
            return super.onStartCommand(null, flags, startId);
        }

        String action = intent.getAction();

        log(Log.VERBOSE, "onStartCommand: " + action);

        if(action == null) {
            // Keeps the service sticky so it can be restarted with a null intent, as handled
            // above.
            return START_STICKY;
        }

        switch (action) {
            case ACTION_PLAY_STOP:
                // A user-initiated play clears the alarm flag, so a later error shows only the
                // error toast and no alarm tone.
                alarmActive = false;

                int stationIdStop = intent.getIntExtra(KEY_STATION_ID, 0);
                // Always reloads, even for the current station. A missing extra gives id 0, which
                // is passed on as it stands.
                loadStation(stationIdStop);
                break;

            case ACTION_PLAY_PAUSE:
                alarmActive = false;

                int stationId = intent.getIntExtra(KEY_STATION_ID, 0);
                // Example: current station 12 and request 12 restart it through resume, while
                // request 15 loads station 15. A missing or non-positive id restarts the current
                // station, if any.
                if(stationId > 0) { //station request
                    if(currentStation != null && currentStation._id == stationId) {
                        resume();
                    } else {
                        loadStation(stationId);
                    }
                } else { //play (resume) current
                    resume();
                }

                break;

            case ACTION_PLAY_PREV:
            case ACTION_PLAY_NEXT:
                //switching to a neighbour station is not done
                if(currentStation != null) {
                    ACTION_PLAY_PREV.equals(action);
                }
                break;

            case ACTION_STOP:
                shutdown();
                break;

            case ACTION_TIMER: {
                // Positive seconds start or restart the sleep timer. 0 or a missing extra cancels
                // it.
                int timerSeconds = intent.getIntExtra(KEY_SECONDS, 0);
                if(timerSeconds > 0) {
                    startTimer(timerSeconds);
                } else {
                    cancelTimer();
                }
                break;
            }

            case ACTION_SEEK:
                int offset = intent.getIntExtra(KEY_POSITION, 0);

                break;

            case Intent.ACTION_MEDIA_BUTTON:
                handleMediaButton(intent);
                break;

            default:
                // Alarm actions carry the station, the scheduled hour, minute and weekday, and
                // whether the alarm repeats.
                if(Arrays.asList(alarmActions).contains(action)) {
                    int stationIdAlarm = intent.getIntExtra(KEY_STATION_ID, 0);
                    int hour = intent.getIntExtra(KEY_HOUR, 0);
                    int minute = intent.getIntExtra(KEY_MINUTE, 0);
                    int dayOfWeek = intent.getIntExtra(KEY_DAY_OF_WEEK, 0);

                    boolean repeat = intent.getBooleanExtra(KEY_REPEAT, false);

                    Calendar cal = Calendar.getInstance();
                    int day = cal.get(Calendar.DAY_OF_WEEK);
                    int hourNow = cal.get(Calendar.HOUR_OF_DAY);
                    int minuteNow = cal.get(Calendar.MINUTE);

                    //an inexact alarm may come late; up to 15 minutes it still rings
                    int minutesLate = (hourNow - hour) * 60 + minuteNow - minute;
                    // Example: scheduled 7:00, fired at 7:10 on the same weekday gives 10, so it
                    // rings. At 6:59 it gives -1, and at 7:20 it gives 20. A delivery after
                    // midnight gives a large negative value and a different weekday, so it goes to
                    // the else branch.
                    if (minutesLate >= 0 && minutesLate <= 15 && day == dayOfWeek) {
                        // Set before loading so handlePlaybackError knows to fall back to the
                        // alarm tone. StationLoadTask preserves it across playStation.
                        alarmActive = true;
                        loadStation(stationIdAlarm);

                        // Devices with fixed volume, available to query from Lollipop, skip the
                        // adjustment.
                        boolean assumedVolume = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager.isVolumeFixed();
                        int percent = (int)application.getLongPref("ALARM_VOLUME_PERCENT", null);
                        if(!assumedVolume && percent > 0) {
                            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            // Integer arithmetic. For example 50 percent of a maximum of 15 gives
                            // 7. The volume is only ever raised, never lowered, and a percent of 0
                            // or less leaves it alone.
                            int required = percent * maxVolume / 100;
                            if(required > audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, required, 0);
                            }
                        }

                        // A one-shot alarm probes each of the seven alarm pending intents with
                        // FLAG_NO_CREATE, which finds existing ones without creating any, and logs
                        // which are still scheduled.
                        if (!repeat) {
                            boolean[] weekDays = null;
                            for(int i = 1; i <= 7; i++) { //index 0 is not an alarm action
                                Intent intentAlarm = new Intent(this, PlayerService.class);
                                intentAlarm.setAction(alarmActions[i]);
                                PendingIntent alarmIntent = PendingIntent.getService(this, 0, intentAlarm, PendingIntent.FLAG_NO_CREATE);

                                if (alarmIntent != null) {
                                    if(weekDays == null) {
                                        // Eight entries so weekDays[i] lines up with
                                        // alarmActions[i]. Entry 0 always stays false.
                                        weekDays = new boolean[] {false, false, false, false, false, false, false, false};
                                    }

                                    weekDays[i] = true;
                                }
                            }

                            log(Log.VERBOSE, "getAlarmWeekDays: " + (weekDays != null ? Utils.join("", weekDays) : "null"));
                        }
                    } else {
                        log(Log.VERBOSE, "Rescheduling alarms: false; 0; 0:0");
                        // An alarm outside the 15-minute window or on another weekday cancels
                        // every scheduled alarm.
                        cancelAlarms(this);
                    }
                }
                break;
        }

        // Every non-null intent ends here, so the system restarts the service if it is killed.
        return START_STICKY;
    }

    /**
     * For each of the seven alarm actions, first checks with FLAG_NO_CREATE whether a matching
     * pending intent exists. Only then does it build one with FLAG_CANCEL_CURRENT, which
     * AlarmManager.cancel matches against the scheduled alarm by action and component.
     */
    private static void cancelAlarms(@NonNull Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager == null) {
            return;
        }

        log(Log.VERBOSE, "cancelAlarms");

        for(int i = 1; i <= 7; i++) { //index 0 is not an alarm action
            Intent intent = new Intent(context, PlayerService.class);
            intent.setAction(alarmActions[i]);
            PendingIntent alarmIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
            if(alarmIntent != null) {
                log(Log.VERBOSE, "cancelAlarms: canceled: " + alarmActions[i]);
                alarmManager.cancel(PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
            }
        }

        context.getApplicationContext();
    }

    @Override
    public void onPlayerStateChanged(Player.PlayerState playerState, long position, long duration) {
        // Position, duration and update time are stored for every state, before the switch.
        this.position = position;
        this.duration = duration;
        lastUpdateTime = System.currentTimeMillis();

        switch (playerState) {
            case STOPPED:
                // Stopped, paused and ended all cancel polling, drop the Wi-Fi lock and leave the
                // foreground while keeping the notification.
                cancelPendingUpdates();
                releaseWifiLock();

                logState(PlaybackState.STOPPED);
                demoteForeground();
                break;

            case LOADING:
                logState(PlaybackState.LOADING);
                // Loading refreshes the notification without entering the foreground. That happens
                // only once PLAYING arrives.
                updateNotification();
                break;

            case PLAYING:
                // Once the stream actually plays, the alarm is considered answered, so a later
                // error no longer starts the alarm tone.
                alarmActive = false;

                //player is ready
                if(!pollingStarted) {
                    pendingCheck.run();

                    // The old refresh post and task are removed before a new task is created, so
                    // at most one polling task belongs to the service. The new one starts at
                    // position 0.
                    pollingHandler.removeCallbacks(pollingRefresh);
                    if(pollingTask != null) {
                        pollingTask.cancel(true);
                    }

                    pollingTask = new PollingTask(this, currentStation, 0L);
                    pollingTask.onPollResult();

                    pollingStarted = true;
                }

                logState(PlaybackState.PLAYING);

                // The first PLAYING call promotes the service to the foreground with a freshly
                // built notification. Later calls only refresh it.
                if(!foregroundActive) {
                    foregroundActive = true;

                    startForeground(PLAYER_SERVICE_NOTIFICATION_ID, buildNotification(currentStation));
                } else {
                    updateNotification();
                }

                break;

            case ERROR:
                // Errors from the player go through the same cleanup as a failed start in
                // playStation.
                handlePlaybackError();
                break;

            case PAUSED:
                cancelPendingUpdates();
                releaseWifiLock();

                logState(PlaybackState.PAUSED);
                demoteForeground();
                break;

            case ENDED:
                cancelPendingUpdates();
                releaseWifiLock();
                // Unlike PAUSED, an ended stream also gives up audio focus.
                abandonAudioFocus();

                logState(PlaybackState.ENDED);
                demoteForeground();
                break;

            default:
                break;
        }
    }

    @Override
    public final void onPlayerProgress(long position, long duration) {
        // Same bookkeeping as onPlayerStateChanged, followed by a local broadcast of the progress.
        this.position = position;
        this.duration = duration;
        lastUpdateTime = System.currentTimeMillis();

        if(currentStation != null) {
            // Sent only inside the app through LocalBroadcastManager, with state 0, the send time
            // in milliseconds and the player's position and duration. Nothing is sent while no
            // station is current.
            Intent intent = new Intent(ACTION_SEEK);
            intent.putExtra(KEY_STATION_ID, currentStation._id);
            intent.putExtra(KEY_STATE, 0);
            intent.putExtra(KEY_TIME, System.currentTimeMillis());
            intent.putExtra(KEY_POSITION, position);
            intent.putExtra(KEY_DURATION, duration);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onBufferUpdate(int percentage) {
        // Each buffer update rebuilds and reposts the notification.
        updateNotification();
    }

    private void loadStation(int stationId) {
        // Loads asynchronously. playStation runs later, on the main thread, in
        // StationLoadTask.onPostExecute, and only if the load returned a station.
        StationLoadTask task = new StationLoadTask(this);
        task.execute(stationId);
    }

    private void playStation(Station station) {
        // The previous player is stopped first, even if the new station turns out to have no
        // stream URL. In that case nothing plays and currentStation keeps its old value.
        stopPlayer();

        String streamUrl = application.getStreamUrl(station);
        if(TextUtils.isEmpty(streamUrl)) {
            return;
        }

        // Assigned before the player is chosen, because handlePlaybackError and logState read its
        // id, including on the stream type 4 path.
        currentStation = station;

        // Types 2 and 5 use LegacyPlayer below Jelly Bean and otherwise fall through to the
        // default. Default uses HttpPlayer on Jelly Bean and later, with type 5 in ALTERNATIVE
        // mode, or BasicPlayer on older levels. Type 3 always uses LegacyPlayer, and type 4 is
        // reported as an error.
        switch (station.streamType) {
            case 2:
            case 5:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    player = new LegacyPlayer();
                    break;
                }
                //newer API levels fall through to the HTTP player
            default:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { //HTTP_STREAMING
                    HttpPlayer httpPlayer = new HttpPlayer(this);
                    // An optional user agent from preferences overrides the HttpPlayer default
                    // only when non-empty.
                    String userAgent = application.getStringPref("PLAYER_USER_AGENT", null);
                    if (!TextUtils.isEmpty(userAgent)) {
                        httpPlayer.userAgent = userAgent;
                    }
                    if (station.streamType == 5) {
                        httpPlayer.streamMode = HttpPlayer.StreamMode.ALTERNATIVE;
                    }
                    player = httpPlayer;
                } else {
                    player = new BasicPlayer();
                }
                break;

            case 3: {
                LegacyPlayer legacyPlayerInstance = new LegacyPlayer();
                String userAgent = application.getStringPref("", null);
                if(!TextUtils.isEmpty(userAgent)) {
                    legacyPlayerInstance.setHeader("", userAgent);
                }
                player = legacyPlayerInstance;
                break;
            }

            case 4:
                // Type 4 never creates a player. It goes straight to the error path, which shows
                // the error toast and, during an alarm, the alarm tone.
                handlePlaybackError();
                return;
        }

        int result;
        boolean audioFocused;
        // Android O and later use an AudioFocusRequest, kept in a field because abandonAudioFocus
        // must pass the same object. Older levels register the service directly for STREAM_MUSIC.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes playbackAttributes = new
                    AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            result = audioManager.requestAudioFocus(audioFocusRequest);
            audioFocused = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            audioFocused = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        if (!audioFocused) {
            log(Log.INFO, "requestAudioFocus: error");
        }

        // Any earlier transient loss is forgotten, so a later AUDIOFOCUS_GAIN does not resume on
        // its own.
        focusLost = false;
        if(!audioFocused) { //play is disabled
            // Without focus the stream is not started. The error path runs and a toast is shown,
            // and the new player gets no listener.
            handlePlaybackError();
            Toast.makeText(getBaseContext(), "Audio engine error", Toast.LENGTH_SHORT).show();
            return;
        }

        // The listener is attached only after focus is granted, so callbacks arrive only for a
        // player that is started below.
        player.setListener(this);

        logState(PlaybackState.LOADING);
        // The lock is taken before the stream starts and released on stop, pause, end or error.
        acquireWifiLock();

        // Registered once and kept across station changes until shutdown calls
        // releaseMediaSession. Lollipop and later use a MediaSession that handles buttons and
        // transport controls; older levels register the manifest receiver.
        if(!mediaSessionRegistered) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaSession = new MediaSession(this, WAKE_LOG_TAG);
                mediaSession.setCallback(new MediaSession.Callback() {
                    @Override
                    public boolean onMediaButtonEvent(@NonNull Intent mediaButtonIntent) {
                        // Falls back to the default MediaSession handling when handleMediaButton
                        // does not consume the event.
                        return handleMediaButton(mediaButtonIntent) || super.onMediaButtonEvent(mediaButtonIntent);
                    }
                });
                mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                mediaSession.setActive(true);
            } else {
                audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
            }

            mediaSessionRegistered = true;
        }

        player.start(streamUrl);
    }

    private void shutdown() {
        // Playback is stopped before the session is released, and stopSelf comes last so the
        // notification is already gone.
        stopPlayer();

        releaseMediaSession();

        cancelTimer();
        removeNotification();
        stopSelf();
    }

    //pause, stop, destroy
    private void stopPlayer() {
        // Clears alarmActive every time. This is why StationLoadTask saves and restores the flag
        // around playStation.
        alarmActive = false;
        if(player != null) {
            player.stop();
            // The listener is detached so late callbacks from the stopped player cannot change
            // this service's state.
            player.setListener((Player.PlayerListener)null);
            player = null;
            logState(PlaybackState.STOPPED);
        }
        // Stopping the alarm tone also cancels the timer that startAlarmTone set to end it.
        if(alarmRingtone != null) {
            alarmRingtone.stop();
            alarmRingtone = null;
            cancelTimer();
            logState(PlaybackState.STOPPED);
        }

        cancelPendingUpdates();
        releaseWifiLock();
        abandonAudioFocus();

        // Position, duration and update time are reset even when nothing was playing.
        position = 0;
        duration = 0;
        lastUpdateTime = 0;
    }

    private void resume() {
        // There is no in-place resume: the current station is started again from its stream URL.
        // Nothing happens if no station has been played.
        if(currentStation != null) {
            playStation(currentStation);
        }
    }

    private void startAlarmTone() {
        log(Log.VERBOSE, "_startAlarmTone()");

        // Any player is stopped before the tone starts. A station is required because the state
        // log and the notification both read it.
        stopPlayer();

        if(currentStation == null) {
            return;
        }

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        if (alarmSound == null)
            return;

        alarmRingtone = RingtoneManager.getRingtone(getApplicationContext(), alarmSound);
        if(alarmRingtone != null) {
            log(Log.VERBOSE, "_startAlarmTone(): play");

            alarmRingtone.play();

            // The tone is ended by the sleep timer after 60 seconds, through timerStop.
            startTimer(60);

            logState(PlaybackState.PLAYING);
            updateNotification();
        }
    }

    //----------------------------------------------- Common

    private boolean handleMediaButton(Intent mediaButtonIntent) {
        // Returns true only when the key was consumed. Before a session or receiver is registered,
        // every event is refused.
        if(!mediaSessionRegistered) {
            return false;
        }

        if(!Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {
            return false;
        }

        log(Log.VERBOSE, "_onMediaButton: " + mediaButtonIntent.toString());

        KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        // Only non-canceled key-down events act, so one press does not toggle twice through its
        // down and up events.
        if(keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyEvent.isCanceled()) {
            return false;
        }

        log(Log.VERBOSE, keyEvent.toString());
        int keyCode = keyEvent.getKeyCode();

        // Each accepted key press is reported to both analytics trackers with its key code before
        // it is acted on.
        Bundle firebaseParams = new Bundle();
        firebaseParams.putString("content_type", "onMediaButton"); //NON-NLS
        firebaseParams.putString("item_id", String.valueOf(keyCode));
        application.firebaseAnalytics.logEvent("select_content", firebaseParams);
        com.google.android.gms.analytics.e tracker = application.tracker;
        tracker.a("", "media player");
        tracker.a(new com.google.android.gms.analytics.c.a_2()
                .a("SERVICE").b("event").c("onMediaButton") //NON-NLS
                .a("item_id", String.valueOf(keyCode))
                .a()
        );

        // Headset hook counts as a play/pause key.
        boolean isPlayKey = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK;
        if (isPlayKey) {
            alarmActive = false;
            //pause, or play/pause while playing, stops; play, or play/pause otherwise, starts again
            if(keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode != KeyEvent.KEYCODE_MEDIA_PLAY && foregroundActive) {
                stopPlayer();
                demoteForeground();
            } else {
                resume();
            }
            return true;
        }

        //next, previous, rewind and fast forward are not handled
        boolean isControlKey = keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
        if(isControlKey) {
            alarmActive = false;

            if(currentStation == null) {
                return false;
            }

            return false;
        }

        // STOP keeps the notification but leaves the foreground, the same as timer expiry.
        if(keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            stopPlayer();
            demoteForeground();
            return true;
        }

        return false;
    }

    private void cancelPendingUpdates() {
        // Removes both scheduled runnables and cancels the task so no poll result arrives after
        // playback stops. Clearing pollingStarted lets the next PLAYING start a fresh poll.
        stateHandler.removeCallbacks(pendingCheck);
        pollingHandler.removeCallbacks(pollingRefresh);
        if(pollingTask != null) {
            pollingTask.cancel(true);
            pollingTask = null;
        }

        pollingStarted = false;
    }

    private void acquireWifiLock() {
        // Does nothing when onCreate found no active Wi-Fi network.
        if(wifiLock != null) {
            wifiLock.acquire();
        }
    }

    private void releaseWifiLock() {
        // The isHeld check keeps release from being called on a lock that is not held.
        if(wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private void abandonAudioFocus() {
        // On O and later the stored request is abandoned; if focus was never requested it is null
        // and nothing is called.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(this);
        }

        // After giving up focus, no regain should resume playback.
        focusLost = false;
    }

    private void releaseMediaSession() {
        // Safe to call repeatedly, because the flag is checked and cleared here.
        if(!mediaSessionRegistered) {
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession.release();
            mediaSession = null;
        } else {
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        }

        mediaSessionRegistered = false;
    }

    private void handlePlaybackError() {
        // Reads currentStation's id for analytics, so it must only run after a station has been
        // set, as playStation and the ERROR callback do.
        cancelPendingUpdates();
        releaseWifiLock();
        abandonAudioFocus();
        logState(PlaybackState.ERROR);

        Toast.makeText(getBaseContext(), R.string.stateError, Toast.LENGTH_SHORT).show();
        // The notification is kept, without the foreground, so the user still sees the station
        // after the error.
        demoteForeground();

        Bundle firebaseParams = new Bundle();
        firebaseParams.putString("content_type", "onPlayError"); //NON-NLS
        firebaseParams.putString("item_id", String.valueOf(currentStation._id));
        application.firebaseAnalytics.logEvent("select_content", firebaseParams);
        com.google.android.gms.analytics.e tracker = application.tracker;
        tracker.a("", "media player");
        tracker.a(new com.google.android.gms.analytics.c.a_2()
                .a("SERVICE").b("event").c("onPlayError") //NON-NLS
                .a("item_id", String.valueOf(currentStation._id))
                .a("SDK", String.valueOf(Build.VERSION.SDK_INT)) //NON-NLS
                .a()
        );

        // During an alarm a failed stream sounds the default alarm ringtone instead.
        if(alarmActive) {
            startAlarmTone();
        }
    }

    private void logState(PlaybackState playbackState) {
        // Requires a current station, because its id is read without a null check.
        log(Log.VERBOSE, "_setState: #" + currentStation._id + ": " + playbackState);
    }

    private void updateNotification() {
        // A RuntimeException from building or posting the notification is logged and playback
        // continues.
        try {
            Notification notification = buildNotification(currentStation);
            notificationManager.a(notification);
        } catch (RuntimeException e) {
            Crashlytics.log(Log.WARN, TAG, e.toString());
        }
    }

    private void demoteForeground() {
        // stopForeground(false) keeps the notification, which is then rebuilt so it matches the
        // new state.
        if(foregroundActive) {
            foregroundActive = false;
            stopForeground(false);
        }

        updateNotification();
    }

    private void removeNotification() {
        // In the foreground, stopForeground(true) removes the notification along with the
        // foreground state.
        if(foregroundActive) {
            foregroundActive = false;
            stopForeground(true);
        } else {
            notificationManager.a();
        }
    }

    /**
     * Requires a non-null station, whose name, id and logo are read.
     */
    private Notification buildNotification(Station station) {
        Resources resources = getResources();

        v.d notificationBuilder = new v.d(this, NOTIFICATION_CHANNEL_ID); //NON-NLS

        notificationBuilder.a(R.drawable.ic_notification);
        notificationBuilder.d(resources.getString(R.string.appTitle));
        notificationBuilder.a(Notification.FLAG_ONGOING_EVENT, false);
        notificationBuilder.A = "service"; //NON-NLS

        notificationBuilder.D = Notification.VISIBILITY_PUBLIC;
        notificationBuilder.l = Notification.PRIORITY_HIGH;
        notificationBuilder.C = ContextCompat.getColor(this, R.color.mainBlue);
        notificationBuilder.a();

        notificationBuilder.a(station.name);

        // The content intent opens StationPagesActivity at this station with its parent stack
        // built in, so Back returns through the app.
        Intent stationsIntent = new Intent(this, StationPagesActivity.class);
        stationsIntent.putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID", station._id);
        ae stackBuilder = ae.a(this);
        stackBuilder.a(StationPagesActivity.class);
        stackBuilder.a(stationsIntent);
        notificationBuilder.f = stackBuilder.a();

        String subText = null;
        // Sub-text is added only when this station is the selected one and some text is present.
        if(application.selectedStationId == station._id && !TextUtils.isEmpty(subText)) {
            notificationBuilder.b(subText);
        }

        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(ACTION_PLAY_PAUSE);
        // Both service intents use request code 0 but different actions, so the system keeps two
        // distinct pending intents.
        PendingIntent piPlayPause = PendingIntent.getService(this, 0, playIntent, 0);
        notificationBuilder.a(android.R.drawable.ic_media_play, resources.getString(R.string.startPlay), piPlayPause);

        Intent stopIntent = new Intent(this, PlayerService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent piStop = PendingIntent.getService(this, 0, stopIntent, 0);
        notificationBuilder.a(R.drawable.ic_close_notifocation, resources.getString(R.string.closePlay), piStop);

        // The first bitmap for the station logo URL is used, but only if it exists and has not
        // been recycled. An empty list leaves the notification without a large icon.
        List<Bitmap> bitmaps = com.a.a.c.d.a(application.getLogoUrl(station), d_2.a().b());
        if(!bitmaps.isEmpty()) {
            Bitmap bitmap = bitmaps.get(0);
            if (bitmap != null && !bitmap.isRecycled()) {
                notificationBuilder.a(bitmap);
            }
        }

        // Media style with the play and close actions in the compact view, and the stop intent
        // also set on the style and on the builder.
        android.support.v4.media.a.a_2.a_3 notificationStyle = new android.support.v4.media.a.a_2.a_3();
        notificationStyle.a = new int[] {0, 1}; // play and close actions in the compact view
        notificationStyle.c();
        notificationStyle.h = piStop;
        notificationBuilder.a(notificationStyle);
        notificationBuilder.a(piStop);
        notificationBuilder.a(0L);
        notificationBuilder.m = false;

        return notificationBuilder.d();
    }

    private void startTimer(int seconds) {
        // Both runnables are removed first, so calling again restarts the timer instead of
        // stacking it.
        timerHandler.removeCallbacks(timerStop);
        timerHandler.removeCallbacks(timerTick);

        // Example: 1800 seconds posts timerStop after 1,800,000 ms, and timerEndTime becomes the
        // current time plus that amount.
        timerHandler.postDelayed(timerStop, 1000 * seconds);
        timerHandler.postDelayed(timerTick, 1000 * 60);
        timerEndTime = System.currentTimeMillis() + 1000 * seconds;
    }

    private void cancelTimer() {
        // Removes both runnables and marks that no timer is running.
        timerHandler.removeCallbacks(timerStop);
        timerHandler.removeCallbacks(timerTick);
        timerEndTime = 0;
    }

    private static void log(int priority, String msg) {
        // All messages go to the Crashlytics log under this class's tag.
        Crashlytics.log(priority, TAG, msg);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch(focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_LOSS");

                // A permanent loss stops and releases the player, so a later gain has nothing to
                // resume.
                stopPlayer();
                demoteForeground();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                // Pauses without giving up the Wi-Fi lock or the foreground here. focusLost is set
                // only if a player existed.
                if(player != null) {
                    player.pause();
                    focusLost = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_GAIN");
                if(player != null) {
                    // Full volume is restored on every gain that finds a player, whether or not it
                    // had been paused.
                    player.setVolume(1.0f); // VOLUME_NORMAL

                    if(focusLost) {
                        // The lock is taken again before resuming, in case a pause callback
                        // released it.
                        acquireWifiLock();
                        player.resume();
                    }
                }
                focusLost = false;
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_GAIN_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE");
                break;
            default:
                log(Log.VERBOSE, "UNKNOWN AudioManager.AUDIOFOCUS_* " + focusChange);
                break;
        }
    }

    //no-op, always reports that nothing was updated
    static boolean playerStateUpdate() {
        return false;
    }

    /**
     * Loads one station by id in the background and starts it on the main thread. It holds the
     * service weakly so a pending load does not keep a destroyed service in memory.
     */
    static final class StationLoadTask extends AsyncTask<Integer, Void, Station> {

        //At a class level, keep a WeakReference to members of the parent thread
        private final WeakReference<PlayerService> serviceRef;

        public StationLoadTask(PlayerService playerService) {
            super();
            this.serviceRef = new WeakReference<>(playerService);
        }

        @Override
        protected final Station doInBackground(Integer... integers) {
            // Returns null once the service is gone, which onPostExecute then ignores.
            PlayerService service = serviceRef.get();
            if(service == null) {
                return null;
            }

            DataProvider client = DataProvider.getInstance();
            Class<Station> type = Station.class;

            // integers[0] is the station id; only the first argument is used.
            return client.load(DataProvider.buildQuery("station", integers[0]), type, service);
        }

        @Override
        protected final void onPostExecute(Station station) {
            PlayerService service = serviceRef.get();
            if(station != null && service != null) {
                // playStation calls stopPlayer, which clears alarmActive, so the flag is saved and
                // restored to keep the alarm fallback working.
                boolean keepAlarm = service.alarmActive;
                service.playStation(station);
                service.alarmActive = keepAlarm;
            }
        }
    }

    /**
     * A poll for station information tied to one station. It holds the service weakly and carries
     * a start position and retry count that cloneWithStartPosition copies into its replacement.
     */
    static final class PollingTask extends BundleTask {
        final WeakReference<PlayerService> serviceRef;
        final Station station;
        int retries = 0;
        long startPosition;

        @Override
        protected final Bundle doInBackground(URL... urls) {
            // The request runs on the background thread and does not touch service state.
            return fetchStationInfo(urls);
        }

        @Override
        protected final void onPostExecute(Bundle data) {
            // The base class handles the data first, and then the result is checked against the
            // current station.
            super.onPostExecute(data);
            onPollResult();
        }

        final boolean onPollResult() {
            // Acts only when the service still exists and this task's station is still the current
            // one. It returns false in every case.
            PlayerService service = serviceRef.get();
            if(service != null && station._id == service.currentStation._id) {
                playerStateUpdate();
            }

            return false;
        }

        public PollingTask(@NonNull PlayerService service, @NonNull Station station, long startPosition) {
            serviceRef = new WeakReference<>(service);
            this.station = station;
            this.startPosition = startPosition;
        }

        //returns null once the service is gone
        PollingTask cloneWithStartPosition(long startPosition) {
            PlayerService service = serviceRef.get();
            if(service == null) {
                return null;
            }

            PollingTask task = new PollingTask(service, station, startPosition);
            task.retries = retries;
            return task;
        }

        /**
         * Fetches the first URL. A non-200 response gives Bundle.EMPTY, an I/O or number-format
         * failure gives null, and success gives the parsed bundle, so callers can tell a refused
         * request from a failed one.
         */
        private static Bundle fetchStationInfo(URL... urls) {
            URL url = urls[0];

            log(Log.VERBOSE, "PollingTask.doInBackground: " + url.toString());

            HttpURLConnection urlConnection = null;

            try {
                urlConnection = (HttpURLConnection)url.openConnection();
                // 10 seconds to connect and 5 minutes, 300,000 ms, to read.
                urlConnection.setConnectTimeout(10 * 1000);
                urlConnection.setReadTimeout(5 * 60 * 1000);
                // Redirects are not followed, so a 3xx response is treated like any other non-200
                // code.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setUseCaches(false);

                int response = urlConnection.getResponseCode();
                if (response != HttpURLConnection.HTTP_OK) {
                    log(Log.WARN, response + " " + urlConnection.getResponseMessage());
                    return Bundle.EMPTY;
                }

                InputStream inStream = urlConnection.getInputStream();
                BufferedInputStream bufferedStream = new BufferedInputStream(inStream);
                StreamReader reader = new StreamReader(new InputStreamReader(bufferedStream, "UTF-8"));
                // The reader is closed in this inner finally, and the connection is disconnected
                // in the outer one on every path.
                try {
                    return new PollResultParser().parse(reader);
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                log(Log.VERBOSE, "PollingTask.doInBackground: " + "IOException");
                Log.w(TAG, e);
            } catch (NumberFormatException e) {
                log(Log.VERBOSE, "PollingTask.doInBackground: " + "NumberFormatException");
                Log.w(TAG, e);
            } finally {
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // Reached only after a caught exception.
            return null;
        }
    }
}
