/*
 * Reads typed values from Firebase Remote Config's default instance; getInt narrows the stored
 * long, so values beyond the int range wrap.
 */
package app.playback;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class PreferenceReader {
    public String getString(String key) {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    public int getInt(String key) {
        return (int) FirebaseRemoteConfig.getInstance().getLong(key);
    }

    public boolean getBoolean(String key) {
        return FirebaseRemoteConfig.getInstance().getBoolean(key);
    }
}
