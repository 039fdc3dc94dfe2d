package app.playback;

import android.app.Service;

/**
 * Told by ServiceManager when the service starts, pauses or stops, and by PlayerMediaSession when
 * the session's state or metadata changed.
 */
public interface ServiceLifecycle {
    void onServiceStarted(Service service);
    void onServicePaused(Service service);
    void onServiceStopped(Service service);
    /**
     * Carries no Service, unlike the three service callbacks.
     */
    void onSessionChanged();
}
