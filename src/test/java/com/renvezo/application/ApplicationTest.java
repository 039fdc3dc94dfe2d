package com.renvezo.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    static final String KEY_FAVORITES = "com.renvezo.radiobox.player.PlayerControls.KEY_FAVORITES";

    /** Starts the app again over the same data, as a new process would. */
    static void start(Application app) {
        // A fresh Application over the same base context reruns onCreate, and with it the
        // migration, on the same preferences and database.
        Application started = new Application();
        started.attachBaseContext(app.getBaseContext());
        started.onCreate();
    }

    @Test
    public void migratesStarredStationsOnce() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The manifest's Application ran its migration over an empty database: flag set, nothing written.
        assertTrue(prefs.getBoolean("com.renvezo.radiobox.Application.KEY_FAVORITES_MIGRATED", false));
        assertEquals(null, prefs.getString(KEY_FAVORITES, null));

        // The older version's database with its starred stations, and preferences from before the migration
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("radiobox.db"), null);
        // Only rows with starred 1 are expected to carry over, in id order: 3 and 7 give "3,7".
        db.execSQL("INSERT INTO station (_id, starred) VALUES (3, 1), (5, 0), (7, 1)");
        db.close();
        // Clearing also drops the migrated flag, so the next start migrates again.
        prefs.edit().clear().commit();

        start(app);
        assertEquals("3,7", prefs.getString(KEY_FAVORITES, null));

        // With the flag now set, a later start must leave favorites the user changed alone.
        prefs.edit().putString(KEY_FAVORITES, "9").commit();
        start(app);
        assertEquals("9", prefs.getString(KEY_FAVORITES, null));
    }
}
