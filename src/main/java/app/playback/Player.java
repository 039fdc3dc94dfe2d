/*
 * Defines the audio player contract: callers drive it through load, play, pause, stop, seek and
 * setVolume, and it reports back through one Listener set with setListener, passing a State plus
 * position and duration in milliseconds.
 */
package app.playback;

/**
 * Интерфейс аудиоплеера.
 */
public interface Player {
    enum State {
        LOADING, PLAYING, ENDED, PAUSED, STOPPED, ERROR, CONNECTING;

        public static State[] getAll() {
            return new State[]{ LOADING, PLAYING, ENDED, PAUSED, STOPPED, ERROR, CONNECTING };
        }
    }

    enum SourceType {
        UNKNOWN(0), MP3(1), M4A(2), _RTMP(3), _EXTERNAL(4), HLS(5), DASH(6);

        public final int code;

        SourceType(int code) {
            this.code = code;
        }

        /**
         * Scans every constant for a matching code; for example 5 gives HLS, while an unmatched
         * code such as 9 falls back to UNKNOWN rather than failing.
         */
        public static SourceType fromCode(int code) {
            for (SourceType type : SourceType.values()) {
                if (code == type.code) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        public static SourceType[] getAll() {
            return new SourceType[]{ UNKNOWN, MP3, M4A, _RTMP, _EXTERNAL, HLS, DASH };
        }
    }

    interface Listener {
        void onLoadRetry(int repeatCount);
        void onStateChanged(State state, long positionMs, long durationMs);
        void onSeek(long positionMs, long durationMs);
    }

    void setListener(Listener listener);
    void load(String url);
    void play();
    void pause();
    void stop();
    void seek(long positionMs);
    void setVolume(float volume);
}
