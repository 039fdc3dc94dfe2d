/*
 * Sets up multidex before the app starts. On every process start it then runs a one-time copy of
 * the starred station ids from the app's content provider into a comma-separated preference
 * string.
 */
package com.renvezo.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

public class Application extends android.app.Application
{
    @Override
    public void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);

        // Done in attachBaseContext so classes in secondary dex files are loadable before onCreate
        // runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Migrate existing favorites
        migrateFavorites();

    }

    public final void migrateFavorites()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Once the flag is stored, later starts return here without querying the provider.
        if (preferences.getBoolean("com.renvezo.radiobox.Application.KEY_FAVORITES_MIGRATED", false))
            return;

        Log.v("Application", "_migrateFavorites");

        SharedPreferences.Editor editor = preferences.edit();
        // The flag is committed along with everything else, even when the query returns null or no
        // rows, so an empty or missing table is not retried.
        editor.putBoolean("com.renvezo.radiobox.Application.KEY_FAVORITES_MIGRATED", true);

        Uri baseUri = Uri.parse("content://com.renvezo.radiobox.ContentProvider");
        Cursor cursor = getContentResolver().query(
                baseUri.buildUpon().appendPath("station").build(),
                new String[] {BaseColumns._ID},
                ContentProvider.FIELD_STARRED + " = 1",
                null, null);

        if (cursor != null)
        {
            StringBuilder favorites = new StringBuilder();
            try
            {
                while (cursor.moveToNext())
                {
                    // Every id is followed by a comma, so ids 3 and 7 give "3,7,".
                    favorites.append(cursor.getInt(0)).append(',');
                }
            }
            finally
            {
                cursor.close();
            }

            int len = favorites.length();
            if (len > 0)
            {
                // Drops the trailing comma, turning "3,7," into "3,7". With no starred rows, no
                // favorites string is written.
                favorites.setLength(len - 1);
                editor.putString("com.renvezo.radiobox.player.PlayerControls.KEY_FAVORITES", favorites.toString());
            }
        }

        editor.apply();
    }

}
