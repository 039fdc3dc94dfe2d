/*
 * Test screen that acts on the "method" intent extra: it starts an endless logging task on a
 * thread pool, throws on the main thread, or throws from a background thread after two seconds.
 * The pool task is kept in the task field so onDestroy can cancel it with interruption, which ends
 * runLoop through its InterruptedException handler.
 */
package com.renvezo.application;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.renvezo.radiobox.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TestActivity extends Activity
{
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * On a 4-core device this gives 9. Because the queue is unbounded, the pool never grows past
     * its single core thread.
     */
    public static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE_SECONDS = 30;

    public FutureTask<Void> task;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        String method = getIntent().getStringExtra("method");
        BlockingQueue<Runnable> queue = new LinkedBlockingDeque<>();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1,
                MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, queue);
        // Lets that single core thread exit after 30 idle seconds.
        executor.allowCoreThreadTimeOut(true);


        // The task is created even when it is not executed, so onDestroy can cancel it without a
        // null check.
        task = new FutureTask<Void>(() -> {
            runLoop();
        }, null);
        if ("startActivity".equals(method))
            executor.execute(task);

        if ("crashMethod".equals(method))
            triggerMethodCrash();

        if ("crashBackground".equals(method))
            new Thread(() -> {
                crashInBackground();
            }).start();
    }

    public static void runLoop()
    {
        // Logs an increasing counter every five seconds until the thread is interrupted.
        for (int i = 0; ; i++)
        {
            Log.v("TestActivity", "futureTask: " + i);
            try
            {
                Thread.sleep(5000);
            }
            catch (InterruptedException e)
            {
                Log.w("TestActivity", "futureTask: " + i, e);
                return;
            }
        }
    }

    public final void triggerMethodCrash()
    {
        throwMethodCrash();
    }

    public final void throwMethodCrash()
    {
        throw new IllegalStateException("Test crash: Android Method");
    }

    public static void crashInBackground()
    {
        try
        {
            Thread.sleep(2000);
        }
        catch (InterruptedException e)
        {
            // An interrupt during the wait still ends in an exception, wrapped as a
            // RuntimeException.
            throw new RuntimeException(e);
        }

        throw new IllegalArgumentException("Test crash: Android Background");
    }

    @Override
    public void onDestroy()
    {
        // cancel(true) interrupts the pool thread if runLoop is running; a task that never ran is
        // only marked cancelled.
        task.cancel(true);
        super.onDestroy();
    }
}
