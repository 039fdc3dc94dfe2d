/*
 * Runs queued work intents in the background by passing each one to an Intents worker created in
 * onCreate. enqueue submits work under job id 47 and logs a SecurityException instead of letting
 * it propagate.
 */
package com.renvezo.radiobox;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renvezo.radiobox.util.WorkJobService;

public class JobService extends WorkJobService {

    private Intents worker;

    public static void enqueue(Context context, Intent work) {
        try {
            enqueueWork(context, JobService.class, 47, work);
        } catch (SecurityException e) {
            String msg = e.getMessage();
            if (msg != null)
                Log.w("JobService", msg);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        worker.handleIntent(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new Intents(this);
    }
}
