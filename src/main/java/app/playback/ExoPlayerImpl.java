/*
 * Wraps a Media3 ExoPlayer for audio stream playback behind the app's Player interface and turns
 * ExoPlayer and media-source callbacks into Listener states. buildPlayer is the one place a player
 * is made: it releases the previous one, then wires an audio-only renderer, a load control, an
 * OkHttp or default HTTP data source and a media source chosen by _sourceType, and prepares it
 * with playWhenReady set. One handler carries renderer and load events and two delayed timers, a
 * retry after a minute of buffering and a release ten seconds into a pause. Settings made through
 * the setters take effect at the next build.
 */
package app.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import androidx.media3.exoplayer.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.media3.common.Timeline;

import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;

import okhttp3.OkHttpClient;

// TODO P6 Try do not hook before prepare done?
// TODO P5.5 displayCertificate

@SuppressLint({"ObsoleteSdkInt", "SupportAnnotationUsage"})
@SuppressWarnings("deprecation")
public class ExoPlayerImpl
        implements Player, androidx.media3.common.Player.Listener, androidx.media3.exoplayer.source.MediaSourceEventListener {

    private static final String TAG = "ExoPlayerImpl";

    public final Context _context;

    // Bound to the looper of the thread that constructs this object, so renderer events,
    // media-source events and both timers run on that thread.
    public final Handler _handler = new Handler(Looper.myLooper());
    public Player.Listener _listener;
    public String _url;
    public ExoPlayer _player;
    public androidx.media3.exoplayer.audio.MediaCodecAudioRenderer _audioRenderer;

    // Connect, read and write timeout for whichever HTTP stack buildPlayer picks.
    private static final int _timeoutMillis = 8 * 1000;
    // How long playback may stay in STATE_BUFFERING before _retryRunnable rebuilds the player.
    private static final int _retryTimeoutMillis = 60 * 1000;

    public String _userAgent = "TuneStream";
    // Caps retryIfPossible and is also passed to every DefaultLoadErrorHandlingPolicy as the
    // loader's own minimum retry count.
    public int _maxRetries = 25;

    // Decremented at each STATE_ENDED, and playback restarts only while it stays positive. With 2,
    // the first end leaves 1 and restarts a non-live stream, and the second end leaves 0 and
    // reports ENDED. The default 0 becomes -1 and ends at once.
    public int _loopCount;
    public boolean _useDefaultHttp;
    public SourceType _sourceType = SourceType.UNKNOWN;

    // Consecutive retries used. handlePlaybackState clears it on any state other than buffering,
    // and createPlayer clears it on a fresh load.
    public int _retryCount;
    // True only for a player built after an unexpected error, so a second unexpected error on that
    // player reports ERROR instead of retrying again.
    public boolean _retrying;

    public final Timeline.Window _window = new Timeline.Window();

    public ExoPlayerImpl(Context context) {

        _context = context;
    }

    public static void log(int prio, String msg) {

        Log.println(prio, TAG, msg);
    }

    // Kept as fields so removeCallbacks gets the same instances that were posted, since a new
    // method reference would never match a pending one.
    public final Runnable _stopRunnable = this::onStopTimeout;
    public final Runnable _retryRunnable = this::onRetryTimeout;

    // Ignores every output it is given and returns only the audio renderer from the latest
    // buildPlayer, so the player has no video, text or metadata renderers. buildPlayer must assign
    // _audioRenderer before the builder calls this.
    private Renderer[] createRenderers(
            Handler eventHandler, androidx.media3.exoplayer.video.VideoRendererEventListener videoRendererEventListener,
                    androidx.media3.exoplayer.audio.AudioRendererEventListener audioRendererEventListener,
                    androidx.media3.exoplayer.text.TextOutput textOutput, androidx.media3.exoplayer.metadata.MetadataOutput metadataRendererOutput) {

        return new Renderer[] {_audioRenderer};
    }

    // Posted by pause for non-live streams. It frees the player and reports STOPPED with zero
    // progress, and a later play() rebuilds from _url.
    private void onStopTimeout() {

        log(Log.VERBOSE, "_stopRunnable");

        releasePlayer();

        if (_listener != null) {
            _listener.onStateChanged(
                    State.STOPPED, 0L, 0L);
        }
    }

    // Fires after a minute in buffering. The rebuild does not reset the count, and when the limit
    // is reached retryIfPossible has already released the player and reported ERROR.
    private void onRetryTimeout() {

        log(Log.VERBOSE, "_retryRunnable");

        if (retryIfPossible()) {
            _player = buildPlayer(_url, false, false);
        }
    }

    /// API
    ///-----------------------------------------------

    @Override
    public void setListener(final Listener listener) {

        _listener = listener;
    }

    @Override
    public void load(String url) {

        // _url is kept for every later rebuild. createPlayer replaces any current player and
        // starts the retry count at zero.
        _url = url;
        _player = createPlayer(url);
    }

    @Override
    public void onPlayerError(final PlaybackException error) {

        log(Log.VERBOSE, "onPlayerError: " + error);

        // Only TYPE_UNEXPECTED, an exception raised inside the player, with a player present and
        // not already on a retry build, gets a rebuild. It is logged and recorded in Crashlytics
        // first.
        if (error instanceof ExoPlaybackException) {
            ExoPlaybackException exoError =
                    (ExoPlaybackException)error;
            if (exoError.type == ExoPlaybackException.TYPE_UNEXPECTED
                && _player != null && ! _retrying) {
                Log.w(TAG, "onPlayerError: retry",
                        exoError.getUnexpectedException());
                FirebaseCrashlytics.getInstance().recordException(exoError);
                // The method returns after this block either way, because a failed retryIfPossible
                // has already released the player and reported ERROR.
                if (retryIfPossible()) {
                    _player = buildPlayer(_url, true, false);
                }
                return;
            }
        }
        // Source, renderer and remote errors, and repeated unexpected ones, end playback with no
        // retry.
        releasePlayer();
        if (_listener != null) {
            // TODO pass human error to listener
            _listener.onStateChanged(
                    State.ERROR, 0L, 0L);
        }
    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
            androidx.media3.exoplayer.source.LoadEventInfo loadEventInfo, androidx.media3.exoplayer.source.MediaLoadData mediaLoadData,
                      IOException error, boolean wasCanceled) {

        log(Log.VERBOSE, "onLoadError: " + error);

        if (_player == null) {
            return;
        }

        // Each load error during buffering re-arms the timer, so the retry fires a minute after
        // the latest error, not the first. In any other state a pending retry is just dropped.
        _handler.removeCallbacks(_retryRunnable);
        // the retry itself counts against the limit, in onRetryTimeout
        if (_player.getPlaybackState() == ExoPlayer.STATE_BUFFERING) {
            _handler.postDelayed(_retryRunnable, _retryTimeoutMillis);
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

        // Passes the current playback state so pause and resume go through the same state mapping
        // as state changes.
        if (_player != null) {
            handlePlaybackState(
                    playWhenReady, _player.getPlaybackState());
        }
    }

    @Override
    public void seek(long to) {

        if (_player != null && isCurrentWindowLive()) {
            _player.seekTo(to);
        }
    }

    // A fresh load: the build is not a retry and the retry count is reset.
    public final ExoPlayer createPlayer(String url) {

        return buildPlayer(url, false, true);
    }

    // Both ExoPlayer callbacks end up here. STATE_IDLE while playWhenReady sends no listener call.
    // Position and duration stay 0 when getProgress returns null.
    public final void handlePlaybackState(boolean isPlayWhenReady, int state) {

        log(Log.VERBOSE, "onPlayerStateChanged: " +
                isPlayWhenReady + " / " + state);

        // Clears any pending retry first, so only a new BUFFERING state arms it again and leaving
        // buffering cancels it.
        _handler.removeCallbacks(_retryRunnable);

        long position = 0;
        long duration = 0;

        if (_listener != null && _player != null) { // TODO check if listener is null - we can skip progress at all
            Pair<Long, Long> pair = getProgress();
            if (pair != null) {
                position = pair.first;
                duration = pair.second;
            }
        }

        // Without playWhenReady the listener hears PAUSED whatever the playback state is,
        // including buffering or ended.
        if (! isPlayWhenReady) {
            if (_listener != null) {
                _listener.onStateChanged(
                        State.PAUSED, position, duration);
            }
        } else { // isPlayWhenReady
            switch (state) {
                case ExoPlayer.STATE_READY:
                    if (_listener != null) {
                        _listener.onStateChanged(
                                State.PLAYING, position, duration);
                    }
                    break;
                case ExoPlayer.STATE_BUFFERING:
                    // retry if still buffering after a minute
                    _handler.postDelayed(_retryRunnable, _retryTimeoutMillis);
                    if (_listener != null) {
                        _listener.onStateChanged(
                                State.LOADING, position, duration);
                    }
                    break;
                case ExoPlayer.STATE_ENDED:
                    // TODO check if ended or just finished
                    --_loopCount;
                    // Short-circuit order matters: once the count reaches 0 no restart is tried,
                    // and a live window or missing player also reports ENDED. A restart swaps
                    // _player for a new one while this call, made for the old one, is still
                    // running.
                    if (_loopCount <= 0 || ! restartIfNotLive()) {
                        if (_listener != null) {
                            _listener.onStateChanged(
                                    State.ENDED, position, duration);
                        }
                    } else { // loop restart
                        log(Log.DEBUG, "onPlayerStateChanged: restarted. _loopCount " + _loopCount);
                    }
                    break;
            }
        }

        // Retries count consecutive stalls only: a READY between two stalls brings the count back
        // to 0.
        if (state != ExoPlayer.STATE_BUFFERING) {
            _retryCount = 0;
        }
    }

    @Override
    public void play() {

        // Resuming an existing player also cancels the pause-stop and retry timers. Without a
        // player, after stop, the stop timer or an error, it rebuilds from _url.
        if (_player != null) {
            _handler.removeCallbacks(_stopRunnable);
            _handler.removeCallbacks(_retryRunnable);
            _player.setPlayWhenReady(true);
        }
        else { // if _url not empty
            if (! TextUtils.isEmpty(_url)) {
                _player = createPlayer(_url);
            }
        }
    }

    /** @return true if another retry is allowed
     */
    public final boolean retryIfPossible() {

        // With _maxRetries 25, calls at counts 0 to 24 succeed and pass that pre-increment count
        // to onLoadRetry, and the 26th call releases the player and reports ERROR. Callers rebuild
        // only on true.
        if (_retryCount >= _maxRetries) {

            releasePlayer();

            if (_listener != null) {
                // TODO pass human error to listener
                _listener.onStateChanged(
                        State.ERROR, 0L, 0L);
            }
            return false;
        } else {
            if (_listener != null) {
                _listener.onLoadRetry(_retryCount);
            }
            ++_retryCount;
            return true;
        }

    }

    // Cancels both timers so a stale runnable cannot act on the next player. It is safe to call
    // repeatedly and leaves _url as it is, so play() can rebuild.
    public final void releasePlayer() {

        _handler.removeCallbacks(_stopRunnable);
        _handler.removeCallbacks(_retryRunnable);
        if (_player != null) {
            _player.release();
            _player = null;
        }
    }

    @Override
    public void setVolume(float volume) {

        // The volume goes as a message to the current audio renderer through the player's message
        // queue. Each buildPlayer makes a new renderer.
        if (_player != null) {
            _player.createMessage(_audioRenderer)
                    .setType(Renderer.MSG_SET_VOLUME)
                    .setPayload(volume)
                    .send();
        }
    }

    // Returns true only when a new player has replaced the old one. Live windows and a missing
    // player return false.
    public final boolean restartIfNotLive() {

        if (_player != null) {
            if (isCurrentWindowLive()) {
                return false;
            }
            else {
                _player = createPlayer(_url);
                return true;
            }
        }
        return false;
    }

    @Override
    public void stop() {

        releasePlayer();
    }

    @Override
    public void pause() {

        if (_player == null) {
            return;
        }

        // Dropping the retry keeps a paused stall from being rebuilt in the background.
        _handler.removeCallbacks(_retryRunnable);

        _player.setPlayWhenReady(false);

        // Live streams just pause. An empty timeline counts as not live here, so a pause before
        // the timeline arrives still arms the stop timer.
        if (isCurrentWindowLive())
            return;

        // stop after 10 seconds
        _handler.removeCallbacks(_stopRunnable);
        // Removing before posting leaves a single pending stop, so each pause restarts the
        // ten-second count.
        _handler.postDelayed(_stopRunnable,
                10 * 1000L);
    }

    // True selects DefaultHttpDataSource with cross-protocol redirects allowed. False selects
    // OkHttp. Read only at the next buildPlayer, like the other setters.
    public void setUseDefaultHttp(boolean useDefault) {

        _useDefaultHttp = useDefault;
    }

    /** Sets how many times the stream is played before it ends
     */
    public void setLoopCount(int loopCount) {

        _loopCount = loopCount;
    }

    public void setMaxRetries(int maxRetries) {

        _maxRetries = maxRetries;
    }

    public void setSourceType(final SourceType sourceType) {
        
        _sourceType = sourceType;
    }

    public void setUserAgent(String userAgent) {

        _userAgent = userAgent;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

        // Reports progress through onSeek only when getProgress gives a pair.
        // onPositionDiscontinuity below does the same.
        if (_listener != null && _player != null) {
            Pair<Long, Long> pair = getProgress();
            if (pair != null) {
                _listener.onSeek(pair.first, pair.second);
            }
        }
    }

    /// position discontinuity (seek, skip, etc.) listener
    @Override
    public void onPositionDiscontinuity(androidx.media3.common.Player.PositionInfo oldPosition,
           androidx.media3.common.Player.PositionInfo newPosition, int reason) {

        if (_listener != null && _player != null) {
            Pair<Long, Long> pair = getProgress();
            if (pair != null) {
                _listener.onSeek(pair.first, pair.second);
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {

        if (_player != null) {
            handlePlaybackState(
                    _player.getPlayWhenReady(), state);
        }
    }

    // A new client is built for each player, with the same timeout for connect, read and write.
    public final OkHttpClient createHttpClient() {

        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(_timeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(_timeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(_timeoutMillis, TimeUnit.MILLISECONDS);

        return builder.build();
    }

    // Sets the retry flags before releasePlayer cancels the old timers, creates the renderer
    // before the factory can ask for it, and registers this as listener before prepare so the
    // first state changes arrive here.
    public final ExoPlayer buildPlayer(String url, boolean retrying, boolean resetRetries) {

        log(Log.VERBOSE, "_createPlayer: " + url);

        // create
        _retrying = retrying;
        if (resetRetries) {
            _retryCount = 0;
        }
        releasePlayer();

        Uri uri = Uri.parse(url); // auto detect type
        androidx.media3.common.MediaItem item =
                new androidx.media3.common.MediaItem.Builder()
                        .setUri(uri)
                        .build();

        // Renderer events go to _handler, and no event listener is given.
        _audioRenderer = new androidx.media3.exoplayer.audio.MediaCodecAudioRenderer(_context, MediaCodecSelector.DEFAULT, _handler, null);

        RenderersFactory rendererFactory = this::createRenderers;

        // create the player
        androidx.media3.exoplayer.trackselection.DefaultTrackSelector trackSelector = new androidx.media3.exoplayer.trackselection.DefaultTrackSelector(_context);

        // Trims memory on reset, uses the default segment size and preallocates nothing.
        final androidx.media3.exoplayer.upstream.DefaultAllocator allocator = new androidx.media3.exoplayer.upstream.DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE, 0);
        // Keeps the default minimum and maximum buffer, and needs 10 s buffered to start playback
        // and 20 s to resume after a rebuffer.
        final DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS, 10000, 20000)
                .build();

        final ExoPlayer player = new ExoPlayer.Builder(_context, rendererFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();

        player.setPlayWhenReady(true); // play when ready
        player.addListener(this);

        // Builds the full User-Agent from _userAgent plus app and platform versions.
        final String userAgent = androidx.media3.common.util.Util
                .getUserAgent(_context, _userAgent);

        final androidx.media3.datasource.DataSource.Factory sourceFactory;
        if (_useDefaultHttp) {
            sourceFactory = new androidx.media3.datasource.DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent)
                    .setConnectTimeoutMs(_timeoutMillis)
                    .setReadTimeoutMs(_timeoutMillis)
                    .setAllowCrossProtocolRedirects(true);
        } else {
            final OkHttpClient okHttpClient = createHttpClient();

            sourceFactory = new androidx.media3.datasource.okhttp.OkHttpDataSource.Factory(okHttpClient)
                    .setUserAgent(userAgent);
        }

        final MediaSource source;
        // The source type comes from _sourceType, not from the URI. UNKNOWN and every other value
        // fall to the progressive source. Each uses _maxRetries for its in-loader retries.
        switch (_sourceType) {
            case HLS:
                source = new HlsMediaSource.Factory(sourceFactory)
                        .setLoadErrorHandlingPolicy(new androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy(_maxRetries))
                        .createMediaSource(item);
                break;
            case DASH:
                source = new DashMediaSource.Factory(sourceFactory)
                        .setLoadErrorHandlingPolicy(new androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy(_maxRetries))
                        .createMediaSource(item);
                break;
            default:
                source = new androidx.media3.exoplayer.source.ProgressiveMediaSource.Factory(sourceFactory)
                        .setLoadErrorHandlingPolicy(new androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy(_maxRetries))
                        .createMediaSource(item);
                break;
        }

        // Load errors from this source reach onLoadError on the handler thread.
        source.addEventListener(_handler, this);

        // Resets the position, so each rebuild starts from the default position.
        player.setMediaSource(source, true);
        player.prepare();
        return player;
    }

    /** @return position and duration [milliseconds], or null if not available */
    public final Pair<Long, Long> getProgress() {

        // Needs a non-null _player, which callers check first. An unset duration yields null.
        boolean live = isCurrentWindowLive();
        long duration = _player.getDuration();
        if (! live || duration == C.TIME_UNSET) {
            return null;
        }
        long position = _player.getCurrentPosition();
        return Pair.create(position, duration);
    }

    // A dynamic window is one whose content can still change. Needs a non-null _player. _window is
    // reused to avoid allocation, which relies on all calls running on one thread.
    public final boolean isCurrentWindowLive() {

        Timeline timeline =
                _player.getCurrentTimeline();
        if (! timeline.isEmpty()) {
            timeline.getWindow(
                    _player.getCurrentMediaItemIndex(), _window);
            return _window.isDynamic;
        }
        return false;
    }

}
