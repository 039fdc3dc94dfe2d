/*
 * Schedules, stores and fires a radio alarm, either one-time or repeating on chosen weekdays, that
 * starts playback of a station. scheduleAlarm works out the next trigger time and registers an
 * exact wakeup broadcast for ACTION_ALARM. For repeating alarms it also registers a daily
 * ACTION_ALARM_SCHEDULE broadcast that works out the next trigger again. It then saves the
 * settings to the default shared preferences and tells the UI through a local broadcast. onReceive
 * handles those broadcasts and boot completion, checks that an ACTION_ALARM arrived close to its
 * set time, and passes it to PlaybackService; handleAlarm turns such an intent into a volume
 * change and a play request.
 */
package com.renvezo.radiobox.player;

import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvezo.radiobox.model.Station;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AlarmManager extends BroadcastReceiver {

    private static final String TAG = AlarmManager.class.getSimpleName();
    private static final Class<AlarmManager> alarmClass = AlarmManager.class;
    /**
     * Used in three roles: as the broadcast action, as the preference and bundle key for the
     * enabled flag, and as the action of the local UI-update broadcast.
     */
    private static final String ACTION_ALARM = "com.renvezo.radiobox.player.AlarmManager.ACTION_ALARM";
    private static final String ACTION_ALARM_SCHEDULE = "com.renvezo.radiobox.player.AlarmManager.ACTION_ALARM_SCHEDULE";

    /**
     * Prefix for the station fields that handleAlarm reads with Station.fromBundle; the trailing
     * dot is added there.
     */
    private static final String KEY_STATION = "com.renvezo.radiobox.player.AlarmManager.KEY_STATION";
    private static final String KEY_STATION_ID = "com.renvezo.radiobox.player.AlarmManager.KEY_STATION_ID";
    private static final String KEY_HOUR = "com.renvezo.radiobox.player.AlarmManager.KEY_HOUR";
    private static final String KEY_MINUTE = "com.renvezo.radiobox.player.AlarmManager.KEY_MINUTE";
    /**
     * The day-of-week mask is a boolean array indexed 0 for Sunday through 6 for Saturday; in
     * preferences it is kept as comma-joined text.
     */
    private static final String KEY_DAY_OF_WEEK = "com.renvezo.radiobox.player.AlarmManager.KEY_DAY_OF_WEEK";
    /**
     * Absolute epoch milliseconds of the next computed trigger.
     */
    private static final String KEY_TIME = "com.renvezo.radiobox.player.AlarmManager.KEY_TIME";
    private static final String KEY_VOLUME_PERCENT = "com.renvezo.radiobox.player.AlarmManager.KEY_VOLUME_PERCENT";

    /**
     * Writes each message both to logcat and to the Crashlytics log, so it also shows up with
     * crash reports.
     */
    private static void log(int priority, String message) {
        Log.println(priority, TAG, message);
        FirebaseCrashlytics.getInstance().log(priority + "/" + TAG + ": " + message);
    }

    // returns null if no alarm data
    public static Bundle getState(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return loadAlarmBundle(sharedPreferences);
    }

    // side effect - sanitize the state
    public static Bundle getAndValidateState(Context context) {
        // Matches the intent scheduled in scheduleAlarm by component and action; extras play no
        // part in matching. FLAG_NO_CREATE returns the existing PendingIntent, or null, and never
        // creates one.
        Intent intent = new Intent(context, alarmClass);
        intent.setAction(ACTION_ALARM);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Bundle bundle = loadAlarmBundle(sharedPreferences);

        // Brings the two sources into line. A pending alarm whose stored state is inactive is
        // cancelled. An active stored state with nothing pending is marked disabled, both in
        // preferences and in the returned bundle.
        if (pendingIntent != null) {
            // validate enabled flag
            if (!isAlarmActive(bundle)) {
                log(Log.WARN, "getAndTestState: cancel");
                cancelAlarms(context);
            }
        } else {
            if (isAlarmActive(bundle)) {
                log(Log.WARN, "getAndTestState: clear 'enabled'");
                disableAlarm(context);
                bundle.putBoolean(ACTION_ALARM, false);
            }
        }

        return bundle;
    }

    public static boolean isAlarmActive(Bundle bundle) {
        if (bundle == null) return false;
        // A missing enabled flag counts as enabled, but loadAlarmBundle always writes the flag and
        // defaults it to false.
        if (!bundle.getBoolean(ACTION_ALARM, true)) return false;
        long time = bundle.getLong(KEY_TIME);
        boolean[] dow = bundle.getBooleanArray(KEY_DAY_OF_WEEK);
        // A repeating alarm stays active whatever its time; a one-time alarm is active only while
        // its trigger lies in the future, so a KEY_TIME of 0 is never active.
        return time >= System.currentTimeMillis() || dow != null;
    }

    public static void scheduleAlarm(Context context, int stationId, int hour, int minute, boolean[] dow, int volumePercent) {
        // A non-positive station id or a negative hour or minute is ignored without notice; these
        // are the same sentinels loadAlarmBundle uses.
        if (stationId <= 0 || hour < 0 || minute < 0) return;

        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        // calculate next execution
        // first get next day, if alarm is in the past
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The 5 s margin moves a time that is now, or about to pass, to tomorrow. For example, at
        // 07:29:57 an alarm for 07:30 is only 3 s ahead, so it moves to the next day.
        if (calendar.getTimeInMillis() < System.currentTimeMillis() + 5000) {
            calendar.add(Calendar.DATE, 1);
        }
        // then get different day based on the schedule mask
        if (dow != null) {
            // Steps forward at most seven days to the first enabled weekday. If the candidate is
            // Saturday (index 6) and only Monday is set, two days are added. An all-false mask
            // adds seven days and lands on the same weekday a week later; indexes past the array
            // length count as off.
            for (int i = 0; i < 7; i++) {
                int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;  // 1:SUN, 2:MON... -> 0:SUN, 1:MON ...
                if (dow.length > day && dow[day]) break;
                calendar.add(Calendar.DATE, 1);
            }
        }

        long time = calendar.getTimeInMillis();

        SimpleDateFormat dfTimeReport = new SimpleDateFormat("yyyy.MM.dd HH:mm z (EEE)", Locale.getDefault());
        Date date = new Date(time);
        String report = dfTimeReport.format(date);
        log(Log.VERBOSE, "schedule: #" + stationId + (dow != null? " repeat": " once") + " at " + report);

        // build bundle
        Bundle bundle = new Bundle();
        // The same bundle serves as the intent extras, the preference contents and the payload of
        // the UI broadcast.
        bundle.putInt(KEY_STATION_ID, stationId);
        bundle.putInt(KEY_HOUR, hour);
        bundle.putInt(KEY_MINUTE, minute);
        bundle.putBooleanArray(KEY_DAY_OF_WEEK, dow);
        bundle.putInt(KEY_VOLUME_PERCENT, volumePercent);
        bundle.putLong(KEY_TIME, time);

        // schedule alarm intent
        Intent intent = new Intent(context, alarmClass);
        intent.setAction(ACTION_ALARM);
        intent.putExtras(bundle);

        // FLAG_UPDATE_CURRENT keeps one ACTION_ALARM PendingIntent under request code 0 and
        // replaces the extras of any earlier schedule, so no second alarm is added.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // From KitKat on, setExact is used because plain set may be batched and delayed there;
        // RTC_WAKEUP wakes the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            alarmManager.set(android.app.AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }

        // daily reschedule for repeating alarms
        Intent intentTomorrow = new Intent(context, alarmClass);
        intentTomorrow.setAction(ACTION_ALARM_SCHEDULE);
        if (dow != null) {  // repeat tomorrow
            intentTomorrow.putExtras(bundle);
            PendingIntent pendingIntentTomorrow = PendingIntent.getBroadcast(context, 0, intentTomorrow, PendingIntent.FLAG_UPDATE_CURRENT);
            // Fires 15 s after the alarm and then about once a day, without waking the device.
            // Each tick reaches onReceive, which works out the next trigger again from the hour,
            // minute and mask.
            alarmManager.setInexactRepeating(android.app.AlarmManager.RTC, time + 15000, android.app.AlarmManager.INTERVAL_DAY, pendingIntentTomorrow);
        } else {  // cancel planned next day event (if there were)
            // The action differs from ACTION_ALARM, so this finds only the daily tick and leaves
            // the alarm just scheduled untouched.
            PendingIntent pendingIntentTomorrow = PendingIntent.getBroadcast(context, 0, intentTomorrow, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT);
            if (pendingIntentTomorrow != null) {
                log(Log.VERBOSE, "cancel: " + ACTION_ALARM_SCHEDULE);
                alarmManager.cancel(pendingIntentTomorrow);
            }
        }

        // store bundle into preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        saveToPreferences(sharedPreferences, bundle);

        // Turns on BOOT_COMPLETED handling so the alarm can be restored after a restart, since the
        // system clears AlarmManager alarms on reboot.
        setBootReceiverEnabled(context, true);

        // notify UI
        Intent intentUpdate = new Intent(ACTION_ALARM);
        intentUpdate.putExtras(bundle);
        // UI listeners receive the new settings as extras; disableAlarm and handleAlarm send the
        // same action with no extras.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentUpdate);
    }

    public static void disableAlarm(Context context) {
        cancelAlarms(context);
        // A null bundle removes only the enabled flag and keeps the other settings, which
        // isAlarmActive then reads as inactive.
        saveToPreferences(PreferenceManager.getDefaultSharedPreferences(context), null);
        // notify UI
        Intent intentUpdate = new Intent(ACTION_ALARM);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentUpdate);
    }

    private static Bundle loadAlarmBundle(SharedPreferences sharedPreferences) {
        // Reads the station id from the current key, falls back to a second key and then to 0; a 0
        // makes the method return null.
        int stationId = sharedPreferences.getInt(KEY_STATION_ID, sharedPreferences.getInt("com.renvezo.radiobox.player.AlarmManager.KEY_STATION._id", 0));  // fallback key
        int hour = sharedPreferences.getInt(KEY_HOUR, -1);
        int minute = sharedPreferences.getInt(KEY_MINUTE, -1);
        boolean[] dow = null;
        if (stationId <= 0 || hour < 0 || minute < 0) return null;
        String dows = sharedPreferences.getString(KEY_DAY_OF_WEEK, null);
        // An absent or empty mask string leaves dow null, which marks a one-time alarm.
        if (!TextUtils.isEmpty(dows)) {
            String[] dows_arr = dows.split(",");
            dow = new boolean[dows_arr.length];
            for (int i = 0; i < dows_arr.length; i++) {
                dow[i] = Boolean.parseBoolean(dows_arr[i]);
            }
        }
        Bundle bundle = new Bundle();
        // Defaults to false, so a state whose flag disableAlarm removed loads as inactive.
        bundle.putBoolean(ACTION_ALARM, sharedPreferences.getBoolean(ACTION_ALARM, false));
        bundle.putInt(KEY_STATION_ID, stationId);
        bundle.putInt(KEY_HOUR, hour);
        bundle.putInt(KEY_MINUTE, minute);
        bundle.putBooleanArray(KEY_DAY_OF_WEEK, dow);
        bundle.putLong(KEY_TIME, sharedPreferences.getLong(KEY_TIME, 0L));
        bundle.putInt(KEY_VOLUME_PERCENT, sharedPreferences.getInt(KEY_VOLUME_PERCENT, 0));
        return bundle;
    }

    private static void scheduleFromBundle(Context context, Bundle bundle) {
        // A missing hour or minute becomes -1 and a missing station id becomes 0; scheduleAlarm
        // rejects both.
        scheduleAlarm(context,
                bundle.getInt(KEY_STATION_ID), bundle.getInt(KEY_HOUR, -1), bundle.getInt(KEY_MINUTE, -1), bundle.getBooleanArray(KEY_DAY_OF_WEEK),
                bundle.getInt(KEY_VOLUME_PERCENT));
    }

    // only from scheduleAlarm() and disableAlarm()
    private static void saveToPreferences(SharedPreferences sharedPreferences, Bundle bundle) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // disabled: only the enabled flag is removed
        if (bundle == null) {
            editor.remove(ACTION_ALARM);
            editor.apply();
            return;
        }

        // Saving a schedule always sets the enabled flag back on.
        editor.putBoolean(ACTION_ALARM, true);
        editor.putInt(KEY_STATION_ID, bundle.getInt(KEY_STATION_ID));
        editor.putInt(KEY_HOUR, bundle.getInt(KEY_HOUR, -1));
        editor.putInt(KEY_MINUTE, bundle.getInt(KEY_MINUTE, -1));
        editor.putLong(KEY_TIME, bundle.getLong(KEY_TIME));
        editor.putInt(KEY_VOLUME_PERCENT, bundle.getInt(KEY_VOLUME_PERCENT));
        boolean[] dow = bundle.getBooleanArray(KEY_DAY_OF_WEEK);
        if (dow != null) {
            String[] dows = new String[dow.length];
            for (int i = 0; i < dow.length; i++) {
                dows[i] = String.valueOf(dow[i]);
            }
            // For example, a Monday-to-Friday mask is stored as
            // false,true,true,true,true,true,false.
            editor.putString(KEY_DAY_OF_WEEK, TextUtils.join(",", dows));
        } else {
            editor.remove(KEY_DAY_OF_WEEK);
        }
        editor.apply();
    }

    private static void cancelAlarms(Context context) {
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        log(Log.VERBOSE, "cancel");

        // The one-shot ACTION_ALARM and the daily ACTION_ALARM_SCHEDULE are cancelled separately
        // because their different actions make them different PendingIntents.
        Intent intent = new Intent(context, alarmClass);
        intent.setAction(ACTION_ALARM);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT);
        if (pendingIntent != null) {
            log(Log.VERBOSE, "cancel: " + ACTION_ALARM);
            alarmManager.cancel(pendingIntent);
        }

        Intent intentDaily = new Intent(context, alarmClass);
        intentDaily.setAction(ACTION_ALARM_SCHEDULE);
        PendingIntent pendingIntentDaily = PendingIntent.getBroadcast(context, 0, intentDaily, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT);
        if (pendingIntentDaily != null) {
            log(Log.VERBOSE, "cancel: " + ACTION_ALARM_SCHEDULE);
            alarmManager.cancel(pendingIntentDaily);
        }

        // Boot handling is also turned off here; preferences are left unchanged.
        setBootReceiverEnabled(context, false);
    }

    private static void setBootReceiverEnabled(Context context, boolean enabled) {
        log(Log.VERBOSE, "_enableBootReceiver: " + enabled);
        // Targets this receiver's own component, the one that also receives BOOT_COMPLETED;
        // DONT_KILL_APP keeps the running process alive through the change.
        ComponentName componentName = new ComponentName(context, alarmClass);
        int state = enabled? PackageManager.COMPONENT_ENABLED_STATE_ENABLED: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        PackageManager packageManager = context.getPackageManager();
        packageManager.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
    }

    /**
     * Turns an ACTION_ALARM intent carrying the scheduled bundle into a play request on the
     * callback; other actions, and intents without extras, are ignored.
     */
    public static void handleAlarm(Context context, Intent intent, MediaSessionCompat.Callback callback) {
        if (intent == null) return;

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;

        if (ACTION_ALARM.equals(action)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int stationId = bundle.getInt(KEY_STATION_ID);
                log(Log.VERBOSE, "_alarm: #" + stationId);

                Context applicationContext = context.getApplicationContext();
                AudioManager audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager == null) {
                    log(Log.WARN, "_alarm: AudioManager == null");
                } else {
                    // The volume is left alone on fixed-volume devices; before Lollipop the check
                    // is not available, so the volume is taken as adjustable.
                    boolean volumeFixed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager.isVolumeFixed();
                    int volumePercent = bundle.getInt(KEY_VOLUME_PERCENT, 0);
                    if (!volumeFixed && volumePercent > 0) {
                        // The volume is only ever raised. With a maximum of 15 and 40 percent,
                        // 15*40/100 = 6, which is applied only if the current volume is below 6.
                        // Integer division rounds down, and 0 percent skips the change.
                        int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volumePercent / 100;
                        if (volume > audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                        }
                    }

                    // Copies any station fields under the playback service's prefix so the
                    // callback receives them along with the station id.
                    Station station = Station.fromBundle(bundle, KEY_STATION + ".");
                    if (station != null) {
                        station.saveToBundle(bundle, "com.renvezo.radiobox.player.PlaybackService.KEY_STATION.");
                    }
                    // The media id is the station id as a decimal string, and the whole alarm
                    // bundle goes along as extras.
                    callback.onPlayFromMediaId(String.valueOf(stationId), bundle);

                    // one-time alarm: disable boot receiver
                    boolean[] dow = bundle.getBooleanArray(KEY_DAY_OF_WEEK);
                    // A one-time alarm has now fired, so restoring it at boot is no longer needed,
                    // and the empty broadcast lets the UI refresh. The stored flag stays set, but
                    // isAlarmActive turns false once KEY_TIME has passed.
                    if (dow == null) {
                        setBootReceiverEnabled(context, false);
                        // notify UI
                        Intent intentUpdate = new Intent(ACTION_ALARM);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentUpdate);
                    }
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;
        log(Log.VERBOSE, "onReceive: " + action);
        Bundle bundle = intent.getExtras();

        switch (action) {
            // Daily tick for repeating alarms: it reschedules from the tick's extras, which
            // rewrites the preferences and both PendingIntents.
            case ACTION_ALARM_SCHEDULE:
                if (bundle != null) {
                    scheduleFromBundle(context, bundle);
                }
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // After a reboot the stored state is loaded again; an inactive state turns boot
                // handling off, and an active one gets its next trigger from hour, minute and
                // mask.
                bundle = loadAlarmBundle(sharedPreferences);
                if (!isAlarmActive(bundle)) {
                    setBootReceiverEnabled(context, false);
                } else {  // recalculate next event
                    scheduleFromBundle(context, bundle);
                }
                break;
            case ACTION_ALARM:
                // In car UI mode the alarm is dropped altogether and nothing is rescheduled.
                UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
                boolean isCar = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
                if (isCar) {
                    log(Log.DEBUG, "car: alarm skipped");
                    break;
                }
                if (bundle != null) {
                    int stationId = bundle.getInt(KEY_STATION_ID);
                    int hour = bundle.getInt(KEY_HOUR, -1);
                    int minute = bundle.getInt(KEY_MINUTE, -1);
                    boolean isValid = true;

                    // verify if this is now time (check 1) dow; 2) hour, minute)
                    if (stationId <= 0 || hour < 0 || minute < 0) {
                        log(Log.WARN, "_isValid: stationId/hour/minute < 0");
                        isValid = false;
                    } else {
                        // 1) check dow
                        Calendar now = Calendar.getInstance();
                        boolean[] dow = bundle.getBooleanArray(KEY_DAY_OF_WEEK);
                        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK) - 1;  // 1..7 -> 0..6
                        // Uses the same 0 = Sunday indexing as scheduleAlarm; a null mask, meaning
                        // a one-time alarm, passes this check.
                        if (dow != null && (dow.length <= dayOfWeek || !dow[dayOfWeek])) {
                            log(Log.VERBOSE, "_isValid: skipped: day of week mismatch: " + Arrays.toString(dow));
                            isValid = false;
                        } else {
                            // 2) check time
                            now.set(Calendar.HOUR_OF_DAY, hour);
                            now.set(Calendar.MINUTE, minute);
                            now.set(Calendar.SECOND, 0);
                            now.set(Calendar.MILLISECOND, 0);

                            // Accepts delivery from 1 min early to 15 min late against today's
                            // hour and minute. For an alarm at 07:00, arriving at 07:10 gives
                            // 600000 ms and plays; arriving at 07:20 gives 1200000 ms, which is
                            // over 900000, so it is skipped.
                            long timeDiff = System.currentTimeMillis() - now.getTimeInMillis();
                            // > 15 min, < -1 min
                            if (timeDiff > 15 * 60 * 1000 || timeDiff < -60 * 1000) {
                                log(Log.VERBOSE, "_isValid: skipped: delta " + timeDiff);
                                isValid = false;
                            }
                        }
                    }
                    if (isValid) {
                        // The same intent, with its action and extras, is sent on to
                        // PlaybackService.
                        intent.setClass(context, PlaybackService.class);
                        try {
                            // From Android O a start from the background has to be a foreground
                            // service start; a SecurityException from either call is logged so the
                            // receiver does not crash.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ContextCompat.startForegroundService(context, intent);
                            } else {
                                context.startService(intent);
                            }
                        } catch (SecurityException e) {
                            log(Log.WARN, "onReceive: SecurityException: " + e.getMessage());
                        }
                    }
                }
                break;
        }
    }
}
