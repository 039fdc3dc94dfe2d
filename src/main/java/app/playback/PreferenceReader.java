package app.playback;

import config.AppContainer;

public class PreferenceReader {
    public String getString(String key) {
        return AppContainer.getInstance().getString(key);
    }

    /**
     * The stored value is a long and is narrowed to int, so values outside the int range wrap
     * around.
     */
    public int getInt(String key) {
        return (int) AppContainer.getInstance().getLong(key);
    }

    public boolean getBoolean(String key) {
        return AppContainer.getInstance().getBoolean(key);
    }
}
