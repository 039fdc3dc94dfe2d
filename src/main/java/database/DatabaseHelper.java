package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that the older version of the app kept its stations in. Its station table
 * keeps its rows: nothing here drops or rewrites them.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Holds only what the favorites migration reads: the station id and its starred flag.
        db.execSQL("CREATE TABLE station (_id INTEGER PRIMARY KEY, starred INTEGER NOT NULL DEFAULT 0)");
    }

    /**
     * Version changes leave the table as it is, so the older rows stay readable.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
