/*
 * Tests the alarm receiver's static helper against Robolectric's alarm manager. It covers the
 * computed trigger time and pending intent, rearming from saved data when a fresh helper is built,
 * and cancelling. It also covers the restricted flag following the exact-alarm permission, and a
 * fired alarm starting its station at the chosen volume. Each test clears the static helper first,
 * so getController builds a new one. The firing test also relies on the inherited service harness
 * for discovery and playback state.
 */
package com.renvezo.application.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.playback.AlarmHelper;
import app.playback.AlarmHelper.AlarmData;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends PlaybackServiceHarness {
    /**
     * The action the test expects on the intent of every scheduled alarm.
     */
    static final String ACTION_ALARM = "com.renvezo.radiobox.player.AlarmManager.ACTION_ALARM";

    Application app;
    ShadowAlarmManager alarms;

    @Before
    public void freshHelper() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Each test starts with exact alarms allowed. The restricted test turns them off itself.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // the helper is a static of the receiver class: as after an app start
        AlarmManager.controller = null;
    }

    /** The "data" map of MainActivity's setAlarm, as Dart sends it. */
    static Map<String, Object> alarmMap(int mediaId, int hour, int minute, List<Boolean> weekDays) {
        // The playlist is the media id followed by 103. The volume of 80 percent is what the
        // firing test checks against.
        Map<String, Object> map = new HashMap<>();
        map.put("mediaId", mediaId);
        map.put("playlist", Arrays.asList(mediaId, 103));
        map.put("hour", hour);
        map.put("minute", minute);
        // In the tests below, a null weekDays list stands for a one-shot alarm.
        map.put("weekDays", weekDays);
        map.put("volumePercent", 80);
        return map;
    }

    @Test
    public void schedulesAtTheComputedTimeRearmsFromPreferencesAndCancels() {
        // Mondays only (Sunday first), at 07:30
        List<Boolean> mondays = Arrays.asList(false, true, false, false, false, false, false);
        AlarmHelper helper = AlarmManager.getController(app);
        assertTrue(helper.schedule(AlarmData.fromMap(alarmMap(101, 7, 30, mondays))));

        // Builds the expected trigger time: today at 07:30:00.000, moved forward a day at a time
        // until it is a Monday at least 5 s ahead. For example, if it is Monday at 07:29:58, today
        // is only 2 s away, so the next Monday is expected.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 7);
        next.set(Calendar.MINUTE, 30);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        while (next.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY || next.getTimeInMillis() < System.currentTimeMillis() + 5000)
            next.add(Calendar.DAY_OF_MONTH, 1);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm must wake the device and be allowed while idle.
        assertEquals(android.app.AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(next.getTimeInMillis(), alarm.triggerAtTime);
        assertTrue(alarm.allowWhileIdle);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ACTION_ALARM, intent.getAction());
        assertEquals(AlarmManager.class.getName(), intent.getComponent().getClassName());
        // The helper's live data carries the same trigger time it scheduled.
        assertEquals(next.getTimeInMillis(), helper.getAlarmData().getValue().time);

        // next start: the helper rearms the saved alarm from the preferences
        alarms.getNextScheduledAlarm();
        // The alarm is removed first, so any alarm found after rebuilding the helper was armed by
        // the new helper from the saved preferences.
        AlarmManager.controller = null;
        AlarmData saved = AlarmManager.getController(app).getAlarmData().getValue();
        // A compareTo of 0 means the reloaded data orders the same as the data that was scheduled.
        assertEquals(0, saved.compareTo(helper.getAlarmData().getValue()));
        assertEquals(next.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);

        // setAlarm without data cancels; nothing is rearmed on the next start
        assertTrue(AlarmManager.getController(app).cancelAlarm());
        // Cancelling removes the pending alarm and stores the data as disabled, so the helper
        // rebuilt below arms nothing.
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(AlarmManager.getController(app).getAlarmData().getValue().enabled);
        AlarmManager.controller = null;
        AlarmManager.getController(app);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void restrictedFollowsTheExactAlarmPermission() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        AlarmHelper helper = AlarmManager.getController(app);
        List<Boolean> restricted = new ArrayList<>();
        // observeForever delivers the current value when it registers, which is why the first
        // recorded value is true.
        helper.getAlarmsRestricted().observeForever(restricted::add);
        // With exact alarms denied, schedule returns false and queues no alarm.
        assertFalse(helper.schedule(AlarmData.fromMap(alarmMap(101, 7, 30, null))));
        assertNull(alarms.peekNextScheduledAlarm());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The helper reacts to the permission-change broadcast, sent to this package only. Idling
        // the main looper delivers it.
        app.sendBroadcast(new Intent(android.app.AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // There are exactly two emissions: restricted while denied, then cleared after the
        // broadcast.
        assertEquals(Arrays.asList(true, false), restricted);
        assertTrue(helper.schedule(AlarmData.fromMap(alarmMap(101, 7, 30, null))));
        assertTrue(alarms.peekNextScheduledAlarm() != null);
    }

    @Test
    public void firingAlarmRaisesTheVolumeAndPlaysItsStation() throws Exception {
        discover("ua");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 1, so raising it to 80 percent of the maximum shows as a change.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // a one-shot alarm for the minute after next, fired by the system alarm manager
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        assertTrue(AlarmManager.getController(app).schedule(AlarmData.fromMap(
                alarmMap(102, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), null))));
        // Fires the alarm now instead of waiting for its time, which sends its pending intent to
        // the receiver.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());

        awaitState(PlaybackStateCompat.STATE_PLAYING);
        MediaMetadataCompat metadata = service.get().sessionManager.metadataBuilder.build();
        assertEquals("102", metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        // The alarm's playlist reaches the session extras in the same order.
        assertArrayEquals(new int[]{102, 103}, service.get().sessionManager.sessionExtras
                .getIntArray("com.renvezo.radiobox.player.MediaSession.KEY_PLAYLIST"));
        // The expected volume uses integer division: with a maximum of 15 it is 15 * 80 / 100 =
        // 12.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 80 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Playback started by the alarm must have put the service in the foreground.
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);
    }
}
