/*
 * Exposes a read-only view of the station table in a SQLite database opened through
 * DatabaseHelper. getType accepts only the single-segment path "station", and query calls it first
 * to reject any other URI. insert, delete and update change nothing and return null or 0.
 */
package com.renvezo.application;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

import database.DatabaseHelper;

public class ContentProvider extends android.content.ContentProvider
{
    public static final String FIELD_STARRED = "starred";

    public SQLiteOpenHelper databaseHelper;

    @Override
    public String getType(Uri uri)
    {
        List<String> pathSegments = uri.getPathSegments();
        // A path with more than one segment, such as station/5, is rejected. An empty path makes
        // get(0) throw IndexOutOfBoundsException instead.
        if (pathSegments.size() > 1)
            throw new IllegalArgumentException("Unknown uri " + uri);

        final String tableName = pathSegments.get(0);
        if (!"station".equals(tableName))
            throw new IllegalArgumentException("Unknown uri " + uri);
        // For a URI ending in /station this returns "vnd.android.cursor.dir/vdn.station".
        return "vnd.android.cursor.dir" + "/" + "vdn." + tableName;
    }

    @Override
    public boolean onCreate()
    {
        // The helper gets schema version 25 and handles upgrades; the database itself is opened
        // only when query first asks for it.
        databaseHelper = new DatabaseHelper(getContext(), "radiobox.db", null, 25);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        // Validates the uri
        getType(uri);

        Cursor cursor;
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        try
        {
            // The table is always station whatever the URI; projection, selection and sort order
            // pass straight through.
            cursor = database.query("station",
                    projection, selection, selectionArgs, null, null, sortOrder);
        }
        catch(SQLiteException e)
        {
            //fail silently
            cursor = null;
        }
        // Returns null when SQLite fails, so callers must null-check, as the favorites migration
        // in Application does.
        return(cursor);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return(null);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        return(0);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs)
    {
        return(0);
    }

}
