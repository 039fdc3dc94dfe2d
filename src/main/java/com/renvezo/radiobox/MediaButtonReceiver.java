/*
 * Receives media button broadcasts, logs each intent at verbose level, and hands the context and
 * intent unchanged to PlayerService for handling.
 */
package com.renvezo.radiobox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renvezo.radiobox.player.PlayerService;

public class MediaButtonReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.v("MediaButtonReceiver", "onReceive: " + intent.toString());

        PlayerService.handleMediaButton(context, intent);
    }
}
