/*
 * Runs two kinds of background work for the current station: a repeating ping that logs an
 * analytics event and requests a ping URL, and a polling loop that fetches now-playing track data
 * and hands it to the media session. start builds both URLs from the station id and launches each
 * one whose URL is non-empty, the ping on a single-thread scheduler and the poll on a small worker
 * pool. stop cancels both with interruption. The poll runs on a worker thread and posts each
 * metadata update through a Handler bound to the constructing thread's looper, so the session is
 * only touched on that thread.
 */
package app.playback;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import loader.ImageLoader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class BackgroundTaskManager
{
    /**
     * Sends each message to logcat and also to the Crashlytics breadcrumb log, prefixed with
     * priority and tag, so it shows up in crash reports.
     */
    public static void log(int priority, String s) {
        Log.println(priority, "BackgroundTaskManager", s);
        FirebaseCrashlytics.getInstance().log("[" + priority + "] [BackgroundTaskManager] " + s);
    }


    // ============================== Fields ======================================================

    public final Context context;
    public final MediaHelper urlProvider;
    public final PlayerMediaSession session;
    public final ThreadPoolExecutor workers;
    public final ScheduledExecutorService scheduler;
    /**
     * Bound to the looper of the thread that builds this object; PollTask posts metadata through
     * it, so session updates run there rather than on a worker.
     */
    public final Handler handler = new Handler(Looper.myLooper());

    /**
     * Makes a second start call before stop do nothing; stop clears it.
     */
    public boolean started;
    public ScheduledFuture<?> pingTask;
    public FutureTask<Void> pollTask;

    // =============================================================================================

    public BackgroundTaskManager(Context context, MediaHelper urlProvider, PlayerMediaSession session) {
        this.context = context;
        this.urlProvider = urlProvider;
        this.session = session;
        scheduler = Executors.newSingleThreadScheduledExecutor();

        int threadCount = 3;
        int keepAlive = 30;     // seconds
        // Three core and three maximum threads over an unbounded queue, so extra polls wait in the
        // queue instead of being rejected.
        workers = new ThreadPoolExecutor(threadCount, threadCount, keepAlive, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
        // Lets even core threads exit after 30 idle seconds, so no worker threads stay alive when
        // nothing is polling.
        workers.allowCoreThreadTimeOut(true);
    }

    public final ScheduledFuture<?> schedulePing(String url, int stationId) {
        // The bundle is built once, and the same instance is logged on every tick.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ping");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(stationId));
        // Five minutes in milliseconds, used as both the initial delay and the gap between runs,
        // so the first ping fires five minutes after start, not at once.
        long period = 5L * 60 * 1000;
        return scheduler.scheduleWithFixedDelay(
            () -> {
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                ImageLoader.ping(url);
            },
            period,
            period,
            TimeUnit.MILLISECONDS);
    }

    public final FutureTask<Void> startPoll(String url) {
        // Wrapping the poll in a FutureTask gives a handle whose cancel(true) interrupts the
        // worker thread, and that interruption is what ends the poll loop.
        FutureTask<Void> pollTask = new FutureTask<>(new PollTask(url, session, handler));
        workers.execute(pollTask);
        return pollTask;
    }

    public void start(int stationId) {
        if (started)
            return;
        started = true;
        log(Log.VERBOSE, "start");

        // A null or empty ping URL skips the ping; the track URL below is checked the same way, so
        // either task can run without the other.
        String url = urlProvider.buildPingUrl(stationId);
        if (!TextUtils.isEmpty(url))
            pingTask = schedulePing(url, stationId);

        url = urlProvider.buildTrackUrl(stationId);
        if (!TextUtils.isEmpty(url))
            pollTask = startPoll(url);
    }

    public void stop() {
        if (started) {
            started = false;
            log(Log.VERBOSE, "stop");
        }
        // Cancels even when started was already false. cancel(true) interrupts a sleeping poll,
        // whose InterruptedException is logged and rethrown inside the FutureTask.
        if (pingTask != null)
            pingTask.cancel(true);
        if (pollTask != null)
            pollTask.cancel(true);
    }

    // =============================================================================================

    public static class PollTask implements Callable<Void>
    {
        public static void log(int priority, String s) {
        }

        public final String url;
        public final PlayerMediaSession session;
        public final Handler handler;
        /**
         * Timestamp from the last good response, sent back with the next request; it is zero on
         * the first request.
         */
        public long lastUpdated;
        /**
         * Consecutive null or empty fetches; any non-empty response resets it.
         */
        public int retryCount;

        public PollTask(String url, PlayerMediaSession session, Handler handler) {
            this.url = url;
            this.session = session;
            this.handler = handler;
        }

        @Override
        public Void call() throws Exception {
            try {
                Thread thread = Thread.currentThread();
                // Each pass fetches, then either posts and sleeps 5 s, retries after 30 s, or
                // breaks. Interruption ends the loop at this check, at the check after the fetch,
                // or by making sleep throw.
                while (!thread.isInterrupted()) {
                    log(Log.VERBOSE, "LOOP");

                    // the last update time is passed as the "l" query parameter
                    BaseBundle track = ImageLoader.fetchBundle(url + "?l=" + lastUpdated);

                    log(Log.VERBOSE, "RESULT " + (track == null ? "NULL" : "not null"));
                    // A cancel that lands during the network fetch ends the loop here without
                    // posting the result.
                    if (thread.isInterrupted())
                        break;

                    if (track != null && !track.isEmpty()) {
                        retryCount = 0;
                        postMetadata(track.getString("title"), track.getString("iName"), track.getString("iArtist"), track.getString("iImg"));

                        // getLong yields 0 when "updated" is absent. A positive value keeps
                        // polling every 5 seconds; zero or a negative value ends the loop after
                        // this one update.
                        lastUpdated = track.getLong("updated");
                        if (lastUpdated > 0) {
                            log(Log.VERBOSE, "SLEEP");
                            Thread.sleep(5000);
                            continue;
                        }
                        else {
                            log(Log.VERBOSE, "UPDATED " + lastUpdated);
                        }
                    }
                    else if (retryCount++ < 5) {
                        // retry
                        log(Log.VERBOSE, "RETRY sleep");
                        // The post-increment lets failures with counts 0 to 4 through, giving five
                        // retries 30 seconds apart. The sixth consecutive failure falls to the
                        // branch below.
                        Thread.sleep(30000);
                        continue;
                    }
                    else {
                        log(Log.VERBOSE, "RETRY limit");
                        // Null fields clear the session's track info once retries are used up; the
                        // loop then breaks.
                        postMetadata(null, null, null, null);
                    }
                    break;
                }
                log(Log.VERBOSE, "ENDED");
            }
            catch (Exception e) {
                log(Log.VERBOSE, "EXCEPTION: " + e);
                throw e;
            }
            return null;
        }

        public final void postMetadata(String title, String iName, String iArtist, String iImg) {
            // Hands the values to the handler's thread; call() itself never touches the session.
            handler.post(() -> publishMetadata(title, iName, iArtist, iImg));
        }

        private void publishMetadata(String title, String iName, String iArtist, String iImg) {
            session.updateTrackInfo(title, iName, iArtist, iImg);
        }
    }
}
