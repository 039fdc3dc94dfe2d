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

    @Test
    public void migratesStarredStationsOnce() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The manifest's Application ran its migration over an empty database: flag set, nothing written.
        assertTrue(prefs.getBoolean("com.renvezo.radiobox.Application.KEY_FAVORITES_MIGRATED", false));
        assertEquals(null, prefs.getString(KEY_FAVORITES, null));

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("radiobox.db"), null);
        db.execSQL("INSERT INTO station (_id, starred) VALUES (3, 1), (5, 0), (7, 1)");
        db.close();

        prefs.edit().remove("com.renvezo.radiobox.Application.KEY_FAVORITES_MIGRATED").commit();
        app.migrateFavorites();
        assertEquals("3,7", prefs.getString(KEY_FAVORITES, null));

        prefs.edit().putString(KEY_FAVORITES, "9").commit();
        app.migrateFavorites();
        assertEquals("9", prefs.getString(KEY_FAVORITES, null));
    }
}
