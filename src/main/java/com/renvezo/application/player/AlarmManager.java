/*
 * Receiver that passes every broadcast to one shared AlarmHelper. getController creates that
 * helper on first use from the application context, and PlaybackService reaches the same helper
 * through getController.
 */
package com.renvezo.application.player;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.playback.AlarmHelper;

public class AlarmManager extends BroadcastReceiver
{
    @SuppressLint("StaticFieldLeak")
    public static AlarmHelper controller;

    /**
     * Synchronized, so concurrent first calls cannot create two helpers.
     */
    public static synchronized AlarmHelper getController(Context context) {
        if (controller == null)
            controller = new AlarmHelper(context.getApplicationContext());

        return controller;
    }

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, @SuppressLint("UnsafeIntentLaunch") Intent intent) {
        getController(context).handleBroadcast(intent);
    }
}
