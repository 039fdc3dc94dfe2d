package app.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.mediacodec.f_2;

import g2.s_2;
import g2.t_2;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import logging.Logger;

import n1.d0_2;
import n1.k_2;
import n1.u_2;

import v1.d2_2;
import v1.h2_2;
import v1.i_2;
import v1.l_2;

import vc.x_2;

// TODO P6 Try do not hook before prepare done?
// TODO P5.5 displayCertificate

@SuppressLint({"ObsoleteSdkInt", "SupportAnnotationUsage"})
@SuppressWarnings("deprecation")
public class ExoPlayerImpl
        implements Player, n1.z_2.d_2, g2.a0_2 {

    private static final String TAG = "ExoPlayerImpl";

    public final Context _context;

    public final Handler _handler = new Handler(Looper.myLooper());
    public Player.Listener _listener;
    public String _url;
    public l_2 _player;
    public androidx.media3.exoplayer.audio.g_2 _audioRenderer;

    private static final int _timeoutMillis = 8 * 1000;
    private static final int _retryTimeoutMillis = 60 * 1000;

    public String _userAgent = "TuneStream";
    public int _maxRetries = 25;

    public int _loopCount;
    public boolean _useDefaultHttp;
    public SourceType _state = SourceType.UNKNOWN;

    public int _retryCount;
    public boolean _retrying;

    public final d0_2.c_2 _window = new d0_2.c_2();

    public ExoPlayerImpl(Context context) {

        _context = context;
    }

    public static void log(int prio, String msg) {

        Log.println(prio, TAG, msg);
    }

    public final Runnable _stopRunnable = this::onStopTimeout;
    public final Runnable _retryRunnable = this::onRetryTimeout;

    private d2_2[] createRenderers(
            Handler eventHandler, m2.b_2 videoRendererEventListener,
                    androidx.media3.exoplayer.audio.c_2 audioRendererEventListener,
                    i2.g_2 textOutput, e2.a_2 metadataRendererOutput) {

        d2_2[] arr = new d2_2[] {_audioRenderer};

        return arr;
    }

    private void onStopTimeout() {

        log(Log.VERBOSE, "_stopRunnable");

        releasePlayer();

        if (_listener != null) {
            _listener.onStateChanged(
                    State.STOPPED, 0L, 0L);
        }
    }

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

        _url = url;
        _player = createPlayer(url);
    }

    @Override
    public void F(final PlaybackException error) {

        log(Log.VERBOSE, "onPlayerError: " + error);

        if (error instanceof ExoPlaybackException) {
            ExoPlaybackException exoError =
                    (ExoPlaybackException)error;
            if (exoError.i == 2
                && _player != null && ! _retrying) {
                Log.w(TAG, "onPlayerError: retry",
                        exoError.f());
                Logger.getInstance().recordException(exoError);
                if (retryIfPossible()) {
                    _player = buildPlayer(_url, true, false);
                }
                return;
            }
        }
        releasePlayer();
        if (_listener != null) {
            // TODO pass human error to listener
            _listener.onStateChanged(
                    State.ERROR, 0L, 0L);
        }
    }

    @Override
    public void K(int windowIndex, s_2.b_2 mediaPeriodId,
            g2.m_2 loadEventInfo, g2.p_2 mediaLoadData,
                      IOException error, boolean wasCanceled) {

        log(Log.VERBOSE, "onLoadError: " + error);

        if (_player == null) {
            return;
        }

        _handler.removeCallbacks(_retryRunnable);
        if (_player.T() == 2 // buffering
                && retryIfPossible()) {
            _handler.postDelayed(_retryRunnable, _retryTimeoutMillis);
        }
    }

    @Override
    public void V(boolean playWhenReady, int reason) {

        if (_player != null) {
            handlePlaybackState(
                    playWhenReady, _player.T());
        }
    }

    @Override
    public void seek(long to) {

        if (_player != null && isCurrentWindowLive()) {
            _player.b0(to);
        }
    }

    public static boolean acceptAllHostnames(String hostname, SSLSession session) {

        return true;
    }

    public final l_2 createPlayer(String url) {

        return buildPlayer(url, false, true);
    }

    public final void handlePlaybackState(boolean isPlayWhenReady, int state) {

        log(Log.VERBOSE, "onPlayerStateChanged: " +
                isPlayWhenReady + " / " + state);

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

        if (! isPlayWhenReady) {
            if (_listener != null) {
                _listener.onStateChanged(
                        State.PAUSED, position, duration);
            }
        } else { // isPlayWhenReady
            switch (state) {
                case 3: // ready
                    if (_listener != null) {
                        _listener.onStateChanged(
                                State.PLAYING, position, duration);
                    }
                    break;
                case 2: // buffering
                    // retry if still buffering after a minute
                    _handler.postDelayed(_retryRunnable, _retryTimeoutMillis);
                    if (_listener != null) {
                        _listener.onStateChanged(
                                State.LOADING, position, duration);
                    }
                    break;
                case 4: // ended
                    // TODO check if ended or just finished
                    --_loopCount;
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

        if (state != 2) {
            _retryCount = 0;
        }
    }

    @Override
    public void play() {

        if (_player != null) {
            _handler.removeCallbacks(_stopRunnable);
            _handler.removeCallbacks(_retryRunnable);
            _player.d(true);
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

        if (_player != null) {
            _player.k(_audioRenderer)
                    .n(2)
                    .m(volume)
                    .l();
        }
    }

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

        _handler.removeCallbacks(_retryRunnable);

        _player.d(false);

        if (isCurrentWindowLive())
            return;

        // stop after 10 seconds
        _handler.removeCallbacks(_stopRunnable);
        _handler.postDelayed(_stopRunnable,
                10 * 1000L);
    }

    public void setUseDefaultHttp(boolean useDefault) {

        _useDefaultHttp = useDefault;
    }

    /** Sets how many times the stream is played before it ends
     */
    public void setLoopCount(int c) {

        _loopCount = c;
    }

    public void setMaxRetries(int maxRetries) {

        _maxRetries = maxRetries;
    }

    public void setState(final SourceType state) {
        
        _state = state;
    }

    public void setUserAgent(String userAgent) {

        _userAgent = userAgent;
    }

    @Override
    public void t(d0_2 timeline, int reason) {

        if (_listener != null && _player != null) {
            Pair<Long, Long> pair = getProgress();
            if (pair != null) {
                _listener.onSeek(pair.first, pair.second);
            }
        }
    }

    /// position discontinuity (seek, skip, etc.) listener
    @Override
    public void v(n1.z_2.e_2 oldPosition,
           n1.z_2.e_2 newPosition, int reason) {

        if (_listener != null && _player != null) {
            Pair<Long, Long> pair = getProgress();
            if (pair != null) {
                _listener.onSeek(pair.first, pair.second);
            }
        }
    }

    @Override
    public void x(int state) {

        if (_player != null) {
            handlePlaybackState(
                    _player.l(), state);
        }
    }

    public final x_2 createHttpClient() {

        final x_2.a_2 builder = new x_2.a_2()
                .c(_timeoutMillis, TimeUnit.MILLISECONDS)
                .I(_timeoutMillis, TimeUnit.MILLISECONDS)
                .K(_timeoutMillis, TimeUnit.MILLISECONDS)
                .H(ExoPlayerImpl::acceptAllHostnames);

        // allow other certificates
        final TrustManager[] trustManagers = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }
        };
        try {
            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            // Create an ssl socket factory with our all-trusting manager
            builder.J(sslContext.getSocketFactory(), (X509TrustManager)trustManagers[0]);

        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Log.w(TAG, e);
            Logger.getInstance().recordException(e);;
        }

        return builder.a();
    }

    public final l_2 buildPlayer(String url, boolean retrying, boolean resetRetries) {

        log(Log.VERBOSE, "_createPlayer: " + url);

        // create
        _retrying = retrying;
        if (resetRetries) {
            _retryCount = 0;
        }
        releasePlayer();

        Uri uri = Uri.parse(url); // auto detect type
        n1.s_2 item =
                new n1.s_2.c_2()
                        .c(uri)
                        .a();

        _audioRenderer = new androidx.media3.exoplayer.audio.g_2(_context, f_2.a, _handler, null);

        h2_2 rendererFactory = this::createRenderers;

        // create the player
        j2.o_2 dbProvider = new j2.o_2(_context);

        final k2.h_2 allocator = new k2.h_2(true, 65536, 0);
        final i_2 loadControl = new i_2.a_2()
                .b(allocator)
                .c(50000, 50000, 10000, 20000)
                .a();

        final l_2 player = new l_2.b_2(_context, rendererFactory)
                .o(dbProvider)
                .n(loadControl)
                .g();

        player.d(true); // play when ready
        player.u(this);

        final String userAgent = q1.g0_2
                .s0(_context, _userAgent);

        final s1.d_2.a_2 sourceFactory;
        if (_useDefaultHttp) {
            sourceFactory = new s1.i_2.b_2()
                    .f(userAgent)
                    .d(_timeoutMillis)
                    .e(_timeoutMillis)
                    .c(true);
        } else {
            final x_2 okHttpClient = createHttpClient();

            sourceFactory = new t1.a_2.b_2(okHttpClient)
                    .c(userAgent);
        }

        final s_2 source;
        switch (_state) {
            case HLS:
                source = new HlsMediaSource.Factory(sourceFactory)
                        .b(new androidx.media3.exoplayer.upstream.a_2(_maxRetries))
                        .a(item);
                break;
            case DASH:
                source = new DashMediaSource.Factory(sourceFactory)
                        .b(new androidx.media3.exoplayer.upstream.a_2(_maxRetries))
                        .a(item);
                break;
            default:
                source = new g2.h0_2.b_2(sourceFactory)
                        .d(new androidx.media3.exoplayer.upstream.a_2(_maxRetries))
                        .b(item);
                break;
        }

        source.g(_handler, this);

        player.s(source, true);
        player.Z();
        return player;
    }

    /** @return position and duration [milliseconds], or null if not available */
    public final Pair<Long, Long> getProgress() {

        boolean live = isCurrentWindowLive();
        long duration = _player.getDuration();
        if (! live || duration == -9223372036854775807L) {
            return null;
        }
        long position = _player.getCurrentPosition();
        return Pair.create(position, duration);
    }

    public final boolean isCurrentWindowLive() {

        d0_2 timeline =
                _player.j();
        if (! timeline.q()) {
            timeline.n(
                    _player.r(), _window);
            return _window.h;
        }
        return false;
    }

// region Default Event Listener Implementation

    @Override public void B(k_2 error) { n1.a0_2.d(this, error); }

    @Override public void c(boolean skipSilenceEnabled) { n1.a0_2.q(this, skipSilenceEnabled); }

    @Override public void D(int channelCount, boolean level) { n1.a0_2.e(this, channelCount, level); }

    @Override public void E(int windowIndex, s_2.b_2 mediaPeriodId, g2.m_2 loadEventInfo, g2.p_2 mediaLoadData) { t_2.c(this, windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData); }

    @Override public void G(int windowIndex, s_2.b_2 mediaPeriodId, g2.p_2 mediaLoadData) { t_2.e(this, windowIndex, mediaPeriodId, mediaLoadData); }

    @Override public void H(int width, int height) { n1.a0_2.r(this, width, height); }

    @Override public void J(int repeatMode) { n1.a0_2.p(this, repeatMode); }

    @Override public void L(n1.z_2 player, n1.z_2.c_2 events) { n1.a0_2.f(this, player, events); }

    @Override public void M(boolean loading) { n1.a0_2.g(this, loading); }

    @Override public void N(n1.s_2 mediaItem, int reason) { n1.a0_2.j(this, mediaItem, reason); }

    @Override public void O(int windowIndex, s_2.b_2 mediaPeriodId, g2.m_2 loadEventInfo, g2.p_2 mediaLoadData) { t_2.b(this, windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData); }

    @Override  public void P(int windowIndex, s_2.b_2 mediaPeriodId, g2.p_2 mediaLoadData) { t_2.a(this, windowIndex, mediaPeriodId, mediaLoadData); }

    @Override public void Q(boolean playWhenReady, int reason) { n1.a0_2.o(this, playWhenReady, reason); }

    @Override public void T(u_2 trackGroups) { n1.a0_2.k(this, trackGroups); }

    @Override public void U(PlaybackException error) { n1.a0_2.n(this, error); }

    @Override public void X(int windowIndex, s_2.b_2 mediaPeriodId, g2.m_2 loadEventInfo, g2.p_2 mediaLoadData) { t_2.d(this, windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData); }

    @Override public void Y(n1.z_2.b_2 events) { n1.a0_2.a(this, events); }

    @Override public void a0(boolean loading) { n1.a0_2.h(this, loading); }

    @Override public void h(List cues) { n1.a0_2.b(this, cues); }

    @Override public void m(n1.y_2 mediaMetadata) { n1.a0_2.l(this, mediaMetadata); }

    @Override public void q(p1.b_2 cueGroup) { n1.a0_2.c(this, cueGroup); }

    @Override public void r(int repeatMode) { n1.a0_2.m(this, repeatMode); }

    @Override public void s(boolean shuffleModeEnabled) { n1.a0_2.i(this, shuffleModeEnabled); }

    @Override public void z(n1.h0_2 parameters) { n1.a0_2.s(this, parameters); }

// endregion
}
