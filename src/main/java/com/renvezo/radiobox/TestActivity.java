/*
 * Test screen that acts on the "method" string extra of its launching intent: it starts an endless
 * logging task on a thread pool, throws on the main thread during creation, or throws from a new
 * thread after two seconds. The logging task stops only when its thread is interrupted, which
 * onDestroy triggers.
 */
package com.renvezo.radiobox;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TestActivity extends Activity {
    public static final int availableCores = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 cores this gives 9.
     */
    public static final int maxPoolSize = availableCores * 2 + 1;
    public FutureTask<Void> futureTask;

    public static void runLoggingTask() {

        int i = 0;
        // Each pass logs the counter, then sleeps five seconds.
        while (true) {
            Log.v("TestActivity", "futureTask: " + i);
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e){
                Log.w("TestActivity", "futureTask: " + i, e);
                break;
            }
            i++;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        String method = getIntent().getStringExtra("method");
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, maxPoolSize,
                30L, TimeUnit.SECONDS,
                new LinkedBlockingDeque<>());
        executor.allowCoreThreadTimeOut(true);
        // The task is built on every launch, so onDestroy can always cancel it, even if it was
        // never submitted.
        futureTask = new FutureTask<>(TestActivity::runLoggingTask, null);
        if ("startActivity".equals(method)) {
            executor.execute(futureTask);
        }

        if ("crashMethod".equals(method)) {
            triggerMethodCrash();
        }

        if ("crashBackground".equals(method)) {
            new Thread(TestActivity::crashInBackground).start();
        }
    }

    @Override
    public void onDestroy() {
        // Passing true interrupts the running thread, which ends the sleep and breaks the loop.
        futureTask.cancel(true);
        super.onDestroy();
    }

    public final void triggerMethodCrash() {
        throwMethodCrash();
    }

    public final void throwMethodCrash() {
        throw new IllegalStateException("Test crash: Android Method");
    }

    public static void crashInBackground() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            // An interruption during the delay surfaces as this wrapper instead.
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException("Test crash: Android Background");
    }
}
