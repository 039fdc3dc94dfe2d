/*
 * Checks the app's two content providers as the content resolver sees them. The station test
 * writes rows straight into the SQLite file, then expects these results: the station path filters
 * those rows, it reports a directory MIME type, other paths and single-row paths are refused, and
 * a selection naming an unknown column gives null. The suggestion test saves a search, polls until
 * the row shows, then reads it back as a suggestion.
 */
package com.renvezo.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    /**
     * These are instance fields, so each test gets the application Robolectric builds for that
     * test, with its own resolver.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void contentProviderAnswersStationQueriesOnly() {
        // The provider made the database when Application queried it at start.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("radiobox.db").getPath(), null, 0);
        // The two rows have opposite starred flags, so the selection starred = 0 must leave only
        // row 8.
        db.execSQL("INSERT INTO station (_id, starred) VALUES (4, 1), (8, 0)");
        db.close();

        Uri base = Uri.parse("content://com.renvezo.radiobox.ContentProvider");
        try (Cursor cursor = resolver.query(base.buildUpon().appendPath("station").build(),
                new String[] {"_id"}, "starred = 0", null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(8, cursor.getInt(0));
        }
        assertEquals("vnd.android.cursor.dir/vdn.station", resolver.getType(base.buildUpon().appendPath("station").build()));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(base.buildUpon().appendPath("country").build(), null, null, null, null));
        // Even the path of a row that exists, station/4, is expected to be refused, so only the
        // whole-table path is served.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(base.buildUpon().appendPath("station").appendPath("4").build(), null, null, null, null));
        // A bad selection is a query error: the provider answers null rather than failing.
        assertNull(resolver.query(base.buildUpon().appendPath("station").build(), null, "nosuchcolumn = 1", null, null));
    }

    @Test
    public void savedSearchComesBackAsSuggestion() throws Exception {
        SuggestionProvider.saveQuery(app, "jazz fm");
        Uri uri = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // The platform saves on a thread of its own.
        for (int i = 0; i < 50 && count(uri) == 0; i++) Thread.sleep(50);
        try (Cursor cursor = resolver.query(uri, null, " ?", new String[] {"jazz"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("jazz fm", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
        }
    }

    /**
     * Runs the same suggestion query as the test and returns the row count. The cursor is closed
     * on every poll, so repeated polling leaves none open.
     */
    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, " ?", new String[] {"jazz"}, null)) {
            return cursor.getCount();
        }
    }
}
