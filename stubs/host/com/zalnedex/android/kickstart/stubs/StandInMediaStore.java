/*
 * Stand-in for the device's media store, which Robolectric does not have: a content provider
 * under the "media" authority that serves a few audio tracks (_id, title) from its own list, for
 * the alarm screen's tone spinner and the alarm receiver's random tone.
 */
package com.zalnedex.android.kickstart.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

public class StandInMediaStore extends ContentProvider {

    public static final Object[][] TRACKS = { { 1L, "Morning Bell" }, { 2L, "Sunrise" }, { 3L, "Birdsong" } };

    public static void install() {
        Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[] { "_id", "title" };
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] track : TRACKS) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = "_id".equals(columns[i]) ? track[0] : "title".equals(columns[i]) ? track[1] : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
