/*
 * Keeps one radio alarm and drives its whole life cycle. AlarmData holds the station, an optional
 * playlist, the hour, minute, weekday mask, volume and next fire time, and converts to and from
 * preferences, bundles and maps. The constructor loads the saved alarm into alarmLiveData and
 * schedules it. schedule computes the next time, registers an exact wake-up broadcast to
 * receiverClass, saves the data and enables that receiver; cancelAlarm undoes this.
 * handleBroadcast reschedules on time, time zone, power-save and exact-alarm permission changes,
 * and forwards a due alarm to the playback service, while handleAlarmIntent and runAlarm set the
 * volume and start the station.
 */
package app.playback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renvezo.application.player.PlaybackService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util.ArrayUtils;
import app.util.ComparableLiveData;

public class AlarmHelper {
    private static final String TAG = "AlarmHelper";
    private static final String LOG_CLASS = " [" + TAG + "] ";

    /**
     * Serves both as the broadcast action and as the key of the enabled flag in bundles and
     * preferences.
     */
    private static final String ACTION_ALARM = "com.renvezo.radiobox.player.AlarmManager.ACTION_ALARM";
    private static final String KEY_STATION_ID = "com.renvezo.radiobox.player.AlarmManager.KEY_STATION_ID";
    private static final String KEY_PLAYLIST = "com.renvezo.radiobox.player.AlarmManager.KEY_PLAYLIST";
    private static final String KEY_HOUR = "com.renvezo.radiobox.player.AlarmManager.KEY_HOUR";
    private static final String KEY_MINUTE = "com.renvezo.radiobox.player.AlarmManager.KEY_MINUTE";
    private static final String KEY_DAY_OF_WEEK = "com.renvezo.radiobox.player.AlarmManager.KEY_DAY_OF_WEEK";
    private static final String KEY_VOLUME_PERCENT = "com.renvezo.radiobox.player.AlarmManager.KEY_VOLUME_PERCENT";
    /**
     * Holds the computed next fire time in epoch milliseconds.
     */
    private static final String KEY_TIME = "com.renvezo.radiobox.player.AlarmManager.KEY_TIME";

    public final Context context;
    public final android.app.AlarmManager alarmManager;
    /**
     * Null when no valid alarm is saved. setValue is used on it, which LiveData allows only on the
     * main thread, so the constructor, schedule, cancelAlarm and handleBroadcast must run there.
     */
    public final MutableLiveData<AlarmData> alarmLiveData = new MutableLiveData<>();
    /**
     * Stays null below API 28, where updateExactAlarmState sets nothing.
     */
    public final ComparableLiveData<Boolean> alarmsRestricted = new ComparableLiveData<>();
    /**
     * Target of the scheduled PendingIntent and also the component that setBootReceiverEnabled
     * switches on and off.
     */
    public static final Class<com.renvezo.application.player.AlarmManager> receiverClass = com.renvezo.application.player.AlarmManager.class;
    /**
     * Runtime receiver for power-save whitelist changes; it forwards them to handleBroadcast and
     * is registered only while bootReceiverEnabled is true.
     */
    public final BroadcastReceiver alarmReceiver;
    /**
     * Starts false and tracks whether alarmReceiver is registered, so register and unregister
     * happen only on a real change.
     */
    public boolean bootReceiverEnabled;
    /**
     * Null below API 31 or when the alarm service is missing; schedule only refuses on an explicit
     * false, so null counts as allowed.
     */
    public Boolean canScheduleExact;

    @SuppressLint("InlinedApi")
    public static final int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    public static final IntentFilter powerSaveFilter = new IntentFilter("android.os.action.POWER_SAVE_WHITELIST_CHANGED");

    /**
     * Writes to logcat and adds the same line, prefixed with the numeric priority, to the
     * Crashlytics breadcrumb log.
     */
    public static void log(int priority, String text) {
        Log.println(priority, "AlarmHelper", text);
        FirebaseCrashlytics.getInstance().log("[" + priority + "]" + LOG_CLASS + text);
    }

    /**
     * playlist and weekDays may be null. A null weekDays means a one-shot alarm; otherwise index 0
     * is Sunday, as computeNextTime reads it.
     */
    public static class AlarmData implements Comparable<AlarmData> {
        public final int stationId;
        public final int[] playlist;
        public final int hour;
        public final int minute;
        public final boolean[] weekDays;
        public final int volumePercent;
        public long time;
        public boolean enabled;

        /**
         * A missing hour or minute becomes -1 so that isValid rejects it. A missing enabled flag
         * means true, matching toBundle, which writes the flag only when it is false.
         */
        public AlarmData(Bundle bundle) {
            stationId = bundle.getInt(KEY_STATION_ID);
            playlist = bundle.getIntArray(KEY_PLAYLIST);
            hour = bundle.getInt(KEY_HOUR, -1);
            minute = bundle.getInt(KEY_MINUTE, -1);
            weekDays = bundle.getBooleanArray(KEY_DAY_OF_WEEK);
            volumePercent = bundle.getInt(KEY_VOLUME_PERCENT);
            time = bundle.getLong(KEY_TIME);
            enabled = bundle.getBoolean(ACTION_ALARM, true);
        }

        /**
         * The station is read from "mediaId". Values are cast directly, so time must be a Long and
         * the other scalars Integer or Boolean, or the cast throws.
         */
        public AlarmData(Map<String, Object> map) {
            Integer _stationId = (Integer) map.get("mediaId");
            stationId = _stationId != null ? _stationId : 0;
            playlist = ArrayUtils.toIntArray((List) map.get("playlist"));
            Integer _hour = (Integer) map.get("hour");
            hour = _hour != null ? _hour : -1;
            Integer _minute = (Integer) map.get("minute");
            minute = _minute != null ? _minute : -1;
            weekDays = ArrayUtils.toBooleanArray((List) map.get("weekDays"));
            Integer _volumePercent = (Integer) map.get("volumePercent");
            volumePercent = _volumePercent != null ? _volumePercent : 0;
            Long _time = (Long) map.get("time");
            time = _time != null ? _time : 0;
            Boolean _enabled = (Boolean) map.get("enabled");
            enabled = _enabled != null ? _enabled : true;
        }

        /**
         * Unlike the other sources, a missing enabled flag means false, because save removes that
         * key for a disabled alarm. The arrays come from comma-joined strings written by save,
         * e.g. "true,false" gives {true, false}.
         */
        public AlarmData(SharedPreferences pref) {
            stationId = pref.getInt(KEY_STATION_ID, 0);
            String _playlist = pref.getString(KEY_PLAYLIST, null);
            playlist = !TextUtils.isEmpty(_playlist) ? ArrayUtils.splitToInts(",", _playlist) : null;
            hour = pref.getInt(KEY_HOUR, -1);
            minute = pref.getInt(KEY_MINUTE, -1);
            String _weekDaysList = pref.getString(KEY_DAY_OF_WEEK, null);
            if (!TextUtils.isEmpty(_weekDaysList)) {
                String[] _weekDays = _weekDaysList.split(",");
                weekDays = new boolean[_weekDays.length];
                for (int i = 0; i < _weekDays.length; i++)
                    weekDays[i] = Boolean.parseBoolean(_weekDays[i]);
            } else {
                weekDays = null;
            }
            volumePercent = pref.getInt(KEY_VOLUME_PERCENT, 0);
            time = pref.getLong(KEY_TIME, 0);
            enabled = pref.getBoolean(ACTION_ALARM, false);
        }

        /**
         * Each factory returns null unless isValid holds.
         */
        public static AlarmData fromPreferences(SharedPreferences pref) {
            AlarmData alarmData = new AlarmData(pref);
            return alarmData.isValid() ? alarmData : null;
        }

        public static AlarmData fromBundle(Bundle bundle) {
            AlarmData alarmData = new AlarmData(bundle);
            return alarmData.isValid() ? alarmData : null;
        }

        public static AlarmData fromMap(Map<String, Object> map) {
            AlarmData alarmData = new AlarmData(map);
            return alarmData.isValid() ? alarmData : null;
        }

        /**
         * Checks only the station and the clock time; playlist, weekdays, volume and time are not
         * checked.
         */
        public final boolean isValid() {
            return stationId > 0
                    && hour >= 0
                    && minute >= 0;
        }

        /**
         * True when time lies strictly within five minutes (300000 ms) either side of now;
         * handleBroadcast uses it to drop alarms delivered late.
         */
        public boolean isNearTime() {
            long now = System.currentTimeMillis();
            return this.time > now - 5 * 60 * 1000 &&
                    this.time < now + 5 * 60 * 1000;
        }

        /**
         * Compares field by field and returns 0 only when every field matches. Arrays compare by
         * length first, then element by element, and a non-null array sorts after a null one.
         */
        @Override
        public int compareTo(AlarmData o) {
            // stationId first
            int res = Integer.compare(stationId, o.stationId);
            if (res != 0) return res;
            // playlist
            if (playlist != null && o.playlist != null) {
                res = Integer.compare(playlist.length, o.playlist.length);
                if (res != 0) return res;
                for (int i = 0; i < playlist.length; i++) {
                    res = Integer.compare(playlist[i], o.playlist[i]);
                    if (res != 0) return res;
                }
            } else if (playlist != null || o.playlist != null) {
                return playlist != null ? 1 : -1;
            }
            // hour
            res = Integer.compare(hour, o.hour);
            if (res != 0) return res;
            // minute
            res = Integer.compare(minute, o.minute);
            if (res != 0) return res;
            // weekDays
            if (weekDays != null && o.weekDays != null) {
                res = Integer.compare(weekDays.length, o.weekDays.length);
                if (res != 0) return res;
                for (int i = 0; i < weekDays.length; i++) {
                    res = Boolean.compare(weekDays[i], o.weekDays[i]);
                    if (res != 0) return res;
                }
            } else if (weekDays != null || o.weekDays != null) {
                return weekDays != null ? 1 : -1;
            }
            // volumePercent
            res = Integer.compare(volumePercent, o.volumePercent);
            if (res != 0) return res;
            // time
            res = Long.compare(time, o.time);
            if (res != 0) return res;
            // enabled
            res = Boolean.compare(enabled, o.enabled);
            if (res != 0) return res;
            return 0;
        }

        /**
         * Only the enabled key is removed from preferences; the other settings stay saved, so a
         * later load gives an alarm that isActive reports as inactive.
         */
        public void clearEnabled(SharedPreferences pref) {
            this.enabled = false;
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(ACTION_ALARM);
            editor.apply();
        }

        /**
         * Always marks the alarm enabled, then takes today at hour:minute:00, moves it to tomorrow
         * if it is not at least five seconds ahead, and advances to the first allowed weekday.
         * Example: 07:30 requested at 08:00 on a Monday with only Wednesday (index 3) allowed
         * first gives Tuesday 07:30, then Wednesday 07:30.
         */
        public long computeNextTime() {
            enabled = true;

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            if (calendar.getTimeInMillis() < System.currentTimeMillis() + 5 * 1000)
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            if (weekDays != null) {
                // Looks at no more than seven days; dayIndex is DAY_OF_WEEK minus one, so Sunday
                // is 0. If no entry in the array is true, the loop ends seven days ahead on the
                // same weekday.
                for (int i = 0; i < 7; i++) {
                    int dayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                    if (weekDays.length > dayIndex && weekDays[dayIndex])
                        break;
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
            }

            this.time = calendar.getTimeInMillis();
            return time;
        }

        /**
         * A one-shot alarm is active only while its time is in the future; a repeating one stays
         * active for as long as it is enabled.
         */
        public boolean isActive() {
            return enabled && (time > System.currentTimeMillis() || weekDays != null);
        }

        /**
         * volumePercent and enabled are written only when they differ from the defaults that the
         * Bundle constructor applies, so fromBundle reads back the same values.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle(7);
            bundle.putInt(KEY_STATION_ID, stationId);
            bundle.putIntArray(KEY_PLAYLIST, playlist);
            bundle.putInt(KEY_HOUR, hour);
            bundle.putInt(KEY_MINUTE, minute);
            bundle.putBooleanArray(KEY_DAY_OF_WEEK, weekDays);
            if (volumePercent > 0)
                bundle.putInt(KEY_VOLUME_PERCENT, volumePercent);
            bundle.putLong(KEY_TIME, time);
            if (!enabled)
                bundle.putBoolean(ACTION_ALARM, false);
            return bundle;
        }

        /**
         * Uses the keys read by the Map constructor and leaves out default volume and enabled in
         * the same way.
         */
        public Map<String, Object> toMap() {
            HashMap<String, Object> map = new HashMap<>(7);
            map.put("mediaId", stationId);
            map.put("playlist", ArrayUtils.toIntegerList(playlist));
            map.put("hour", hour);
            map.put("minute", minute);
            map.put("weekDays", ArrayUtils.toBooleanList(weekDays));
            if (volumePercent > 0)
                map.put("volumePercent", volumePercent);
            map.put("time", time);
            if (!enabled)
                map.put("enabled", false);
            return map;
        }

        /**
         * Removes the keys for null arrays, zero volume and a disabled alarm, so the preferences
         * constructor reads them back as null, 0 and false. apply writes the change
         * asynchronously.
         */
        public void save(SharedPreferences config) {
            SharedPreferences.Editor editor = config.edit();
            editor.putInt(KEY_STATION_ID, stationId);
            if (playlist != null)
                editor.putString(KEY_PLAYLIST, ArrayUtils.join(",", playlist));
            else
                editor.remove(KEY_PLAYLIST);
            editor.putInt(KEY_HOUR, hour);
            editor.putInt(KEY_MINUTE, minute);
            if (weekDays != null) {
                String[] _weekDays = new String[weekDays.length];
                for (int i = 0; i < weekDays.length; i++)
                    _weekDays[i] = String.valueOf(weekDays[i]);
                editor.putString(KEY_DAY_OF_WEEK, TextUtils.join(",", _weekDays));
            } else
                editor.remove(KEY_DAY_OF_WEEK);
            if (volumePercent > 0)
                editor.putInt(KEY_VOLUME_PERCENT, volumePercent);
            else
                editor.remove(KEY_VOLUME_PERCENT);
            editor.putLong(KEY_TIME, time);
            if (enabled)
                editor.putBoolean(ACTION_ALARM, true);
            else
                editor.remove(ACTION_ALARM);
            editor.apply();
        }
    }

    public AlarmHelper(Context context) {
        this.context = context;
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.alarmManager = alarmManager;
        if (alarmManager == null)
            log(Log.ERROR, "AlarmManager is NULL");

        AlarmData alarmData = AlarmData.fromPreferences(PreferenceManager.getDefaultSharedPreferences(context));
        alarmLiveData.setValue(alarmData);
        // Reads the exact-alarm permission before anything is scheduled, so schedule below already
        // sees canScheduleExact.
        getCanSchedule(); // get canScheduleExact

        alarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBroadcast(intent);
            }
        };

        // If scheduling a saved active alarm fails, the receiver is still enabled, so
        // alarmReceiver listens for whitelist changes and can retry through refreshSchedule.
        if (alarmData != null && alarmData.isActive()) {
            if (!schedule(alarmData))
                setBootReceiverEnabled(true);
        } else
            setBootReceiverEnabled(false);
    }

    @SuppressLint("ObsoleteSdkInt")
    public final boolean runAlarm(Bundle bundle, PlayerControls playerControls) {
        AlarmData alarmData = new AlarmData(bundle);
        if (alarmData.stationId <= 0) {
            log(Log.WARN, "_alarm: mediaId <= 0");
            return false;
        }

        log(Log.VERBOSE, "_alarm: #" + alarmData.stationId);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (alarmData.volumePercent > 0) {
            if (audioManager == null)
                log(Log.WARN, "_alarm: AudioManager is NULL");
            else if (!audioManager.isVolumeFixed()) {
                // Volume is only ever raised. For example, a maximum of 15 at 40 percent gives
                // 15*40/100 = 6 after integer division, which is applied only if the current level
                // is below 6.
                int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * alarmData.volumePercent / 100;
                if (volume > audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
        }
        return playerControls.playStationWithPlaylist(alarmData.stationId, alarmData.playlist);
    }

    /**
     * Builds an intent that matches the one schedule used: same component, same action and request
     * code 0, while extras play no part in matching. With FLAG_NO_CREATE the lookup gives null
     * when nothing is pending, and then nothing is cancelled.
     */
    public final void cancelIntent(String action) {
        Intent intent = new Intent(context, receiverClass);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, pendingFlags|PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_CANCEL_CURRENT);
        if (pendingIntent != null) {
            log(Log.VERBOSE, "_cancelIntent: " + action);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * Sets the manifest component state on every call, but changes the runtime registration only
     * when the flag differs. This way unregisterReceiver is never called without an earlier
     * register.
     */
    public final void setBootReceiverEnabled(boolean enabled) {
        log(Log.VERBOSE, "_enableBootReceiver: " + enabled);
        ComponentName receiver = new ComponentName(context, receiverClass);
        PackageManager packageManager = context.getPackageManager();
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        packageManager.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
        if (enabled != bootReceiverEnabled) {
            if (enabled)
                context.registerReceiver(alarmReceiver, powerSaveFilter);
            else
                context.unregisterReceiver(alarmReceiver);
            bootReceiverEnabled = enabled;
        }
    }

    public final boolean isCarMode() {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * An active alarm is scheduled again, which moves it to its next occurrence; otherwise the
     * receiver is disabled. A false result from schedule is ignored here.
     */
    public final void refreshSchedule() {
        AlarmData alarmData = alarmLiveData.getValue();
        if (alarmData != null && alarmData.isActive())
            schedule(alarmData);
        else
            setBootReceiverEnabled(false);
    }

    /**
     * From API 31 the restriction is the inverse of canScheduleExactAlarms. On API 28 to 30 it is
     * the app's background restriction, and canScheduleExact is left as it was. Below that nothing
     * is set.
     */
    public final void updateExactAlarmState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager != null) {
            canScheduleExact = alarmManager.canScheduleExactAlarms();
            alarmsRestricted.setValue(!canScheduleExact);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null)
                alarmsRestricted.setValue(am.isBackgroundRestricted());
        }
    }

    /**
     * Returns false without registering anything when the alarm service is missing or exact alarms
     * are denied. The cached flag is checked first, then refreshed through getCanSchedule so that
     * a permission revoked since the last check is caught.
     */
    public boolean schedule(AlarmData alarmData) {
        if (alarmManager == null) return false;

        if (Boolean.FALSE.equals(canScheduleExact)) {
            log(Log.DEBUG, "schedule: _canSchedule == FALSE");
            return false;
        }

        if (Boolean.FALSE.equals(getCanSchedule())) {
            log(Log.WARN, "schedule: _canSchedule != canScheduleExactAlarms()");
            return false;
        }

        // computeNextTime changes alarmData itself, so the saved and published data carry the new
        // time and enabled set to true.
        long time = alarmData.computeNextTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm z (EEE)", Locale.getDefault());
        Date date = new Date(time);
        log(Log.VERBOSE, "schedule: #" + alarmData.stationId + (alarmData.weekDays != null ? " repeat" : " once") + " at " + sdf.format(date));

        Bundle bundle = alarmData.toBundle();
        Intent intent = new Intent(context, receiverClass);
        intent.setAction(ACTION_ALARM);
        intent.putExtras(bundle);
        // FLAG_UPDATE_CURRENT replaces the extras of an intent that is already pending, so
        // rescheduling overwrites the alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|pendingFlags);

        // From API 23, setExactAndAllowWhileIdle lets the alarm fire while the device is in Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, time, pendingIntent);
        else
            //noinspection SetExactCompat
            alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, time, pendingIntent);

        alarmData.save(PreferenceManager.getDefaultSharedPreferences(context));
        alarmLiveData.setValue(alarmData);
        setBootReceiverEnabled(true);
        return true;
    }

    /**
     * Keeps the alarm settings but clears enabled, then publishes the same object again so that
     * observers see the change.
     */
    public boolean cancelAlarm() {
        if (alarmManager == null) return false;

        cancelIntent(ACTION_ALARM);
        setBootReceiverEnabled(false);

        AlarmData alarmData = alarmLiveData.getValue();
        if (alarmData != null) {
            alarmData.clearEnabled(PreferenceManager.getDefaultSharedPreferences(context));
            alarmLiveData.setValue(alarmData);
        }

        return true;
    }

    public LiveData<AlarmData> getAlarmData() {
        return alarmLiveData;
    }

    /**
     * Other actions and intents without extras are ignored. serviceManager.onServiceCreate runs
     * before runAlarm, and serviceManager.resume is called only when starting the station fails.
     */
    public void handleAlarmIntent(Intent intent, PlayerControls playerControls, ServiceManager serviceManager) {
        if (ACTION_ALARM.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                serviceManager.onServiceCreate();
                if (!runAlarm(bundle, playerControls))
                    serviceManager.resume();
            }
        }
    }

    public LiveData<Boolean> getAlarmsRestricted() {
        return alarmsRestricted;
    }

    public void handleBroadcast(Intent intent) {
        if (intent == null) return;
        if (alarmManager == null) return;

        String action = intent.getAction();
        log(Log.VERBOSE, "onReceive: " + action);
        if (TextUtils.isEmpty(action))
            return;

        Bundle bundle = intent.getExtras();
        switch (action) {
            case Intent.ACTION_TIMEZONE_CHANGED:
            case Intent.ACTION_TIME_CHANGED:
                refreshSchedule();
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                // nothing to do: the alarm is rescheduled when this helper is created
                break;
            // The exact-alarm state is refreshed before rescheduling, because schedule refuses to
            // run while it is denied.
            case "android.os.action.POWER_SAVE_WHITELIST_CHANGED":
            case android.app.AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED:
                updateExactAlarmState();
                refreshSchedule();
                break;
            // refreshSchedule runs first, so a repeating alarm gets its next occurrence even when
            // this one is then skipped as invalid, late or in car mode.
            case ACTION_ALARM: {
                if (bundle == null) break;
                refreshSchedule();
                AlarmData alarmData = AlarmData.fromBundle(bundle);
                if (alarmData == null) {
                    log(Log.WARN, "alarm: AlarmData is NULL");
                    break;
                }
                if (!alarmData.isNearTime()) {
                    log(Log.INFO, "alarm: too late");
                    break;
                }
                if (isCarMode()) {
                    log(Log.DEBUG, "UI mode is CAR: alarm skipped");
                    break;
                }
                // The same intent, with its action and extras, is sent to the playback service;
                // handleAlarmIntent accepts exactly this action and extras.
                intent.setClass(context, PlaybackService.class);
                try {
                    // ForegroundServiceStartNotAllowedException exists only from API 31, which is
                    // why its catch sits behind the version check. In every case where the service
                    // cannot start, the exception is logged and this alarm is dropped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        try {
                            ContextCompat.startForegroundService(context, intent);
                        } catch (ForegroundServiceStartNotAllowedException e) {
                            Log.w(TAG, e);
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    else
                        ContextCompat.startForegroundService(context, intent);
                } catch (SecurityException e) {
                    Log.w(TAG, e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            }
            default:
                log(Log.DEBUG, "Unsupported action: " + action);
                break;
        }
    }

    /**
     * Returns at once only when restrictions are known to be absent; an unknown (null) state still
     * goes ahead. The receiver is enabled first so that a later whitelist change reaches
     * handleBroadcast.
     */
    public void openAlarmSettings(Activity activity) {
        Boolean restricted = isAlarmsRestricted();
        if (Boolean.FALSE.equals(restricted)) return;

        setBootReceiverEnabled(true);
        // The app details screen is tried first. The more specific screens below are used only
        // when it cannot be opened.
        try { // Try to open system app_settings
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            return;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        Intent intent;
        // Chooses the exact-alarm permission screen when that permission is denied on API 31 or
        // above, the battery optimisation list when restricted on API 23 or above, and otherwise
        // the general settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Boolean.FALSE.equals(canScheduleExact)) {
            intent = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Boolean.TRUE.equals(restricted)) {
            intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        } else {
            intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        }
        activity.startActivity(intent);
    }

    /**
     * Refreshes the state first, so the value returned is current, or null where the platform
     * offers no check.
     */
    public Boolean getCanSchedule() {
        updateExactAlarmState();
        return canScheduleExact;
    }

    public Boolean isAlarmsRestricted() {
        updateExactAlarmState();
        return alarmsRestricted.getValue();
    }
}
