/*
 * Handles audio focus and the becoming-noisy broadcast during playback and passes both on to a
 * PlayerControls listener. focusRequest asks for full media focus and uses this object as its
 * change listener. focusState keeps the last request result or focus change, so requestAudioFocus
 * skips the system call while focus is held. setPlaybackListener must be called before focus is
 * requested or the noisy receiver is registered, because both paths call the listener without a
 * null check.
 */
package app.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import androidx.media.AudioAttributesCompat;
import androidx.media.AudioFocusRequestCompat;
import androidx.media.AudioManagerCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AudioServiceManager implements AudioManager.OnAudioFocusChangeListener {
    public final Context context;
    public final AudioManager audioManager;
    public PlayerControls playbackListener;

    public final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Fires when output is about to switch to the speaker, e.g. when headphones are unplugged, and
     * stops playback.
     */
    public final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log(Log.VERBOSE, "_noisyAudioReceiver");
            playbackListener.stopPlayback();
        }
    };
    /**
     * Guards registration so that each register is paired with exactly one unregister.
     */
    public boolean noisyReceiverRegistered;

    /**
     * Holds either a request result or a focus change code. AUDIOFOCUS_REQUEST_GRANTED shares the
     * value 1 with AUDIOFOCUS_GAIN, which is what requestAudioFocus relies on.
     */
    public int focusState = AudioManager.AUDIOFOCUS_NONE;
    public final AudioFocusRequestCompat focusRequest;

    public static void log(int priority, String text) {
        Log.println(priority, "AudioServiceManager", text);
        FirebaseCrashlytics.getInstance().log("[" + priority + "] [AudioServiceManager] " + text);
    }

    public AudioServiceManager(Context context) {
        this.context = context;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        AudioAttributesCompat attributes = new AudioAttributesCompat
                .Builder()
                .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                .build();
        focusRequest = new AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(this)
                .build();
    }

    /**
     * The system request is abandoned even when focusState is already NONE; only the reset and the
     * log depend on it.
     */
    public void abandonAudioFocus() {
        if (focusState != AudioManager.AUDIOFOCUS_NONE) {
            focusState = AudioManager.AUDIOFOCUS_NONE;
            log(Log.VERBOSE, "abandonAudioFocus");
        }
        AudioManagerCompat.abandonAudioFocusRequest(audioManager, focusRequest);
    }

    public void registerNoisyReceiver() {
        if (!noisyReceiverRegistered) {
            noisyReceiverRegistered = true;
            log(Log.VERBOSE, "registerNoisyReceiver");
            context.registerReceiver(noisyReceiver, noisyFilter);
        }
    }

    public boolean requestAudioFocus() {
        if (focusState == AudioManager.AUDIOFOCUS_GAIN) return true;

        log(Log.VERBOSE, "requestAudioFocus");
        focusState = AudioManagerCompat.requestAudioFocus(audioManager, focusRequest);
        return focusState == AudioManager.AUDIOFOCUS_GAIN;
    }

    public void setPlaybackListener(PlayerControls playbackListener) {
        this.playbackListener = playbackListener;
    }

    public void unregisterNoisyReceiver() {
        if (noisyReceiverRegistered) {
            noisyReceiverRegistered = false;
            log(Log.VERBOSE, "unregisterNoisyReceiver");
            context.unregisterReceiver(noisyReceiver);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Stored before dispatch, so after any loss the next requestAudioFocus asks the system
        // again.
        focusState = focusChange;
        switch (focusState) {
            case AudioManager.AUDIOFOCUS_GAIN:
                log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_GAIN");
                playbackListener.unpause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_LOSS");
                playbackListener.stopAndClearPause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                playbackListener.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                log(Log.VERBOSE, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                playbackListener.lowerVolume();
                break;
            default:
                log(Log.INFO, "Unsupported AudioManager.AUDIOFOCUS_* " + focusChange);
        }
    }
}
