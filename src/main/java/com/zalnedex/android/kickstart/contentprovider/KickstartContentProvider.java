/*
 * Serves alarm and preset rows from SQLite through a ContentProvider. Each URI is resolved by the
 * manager into a table name, a query handler, and extra values that are added before writes.
 * onCreate builds the manager before the open helper, because the helper asks the manager for
 * table names when it creates the schema. Insert, update and delete notify observers of the URI,
 * and query registers that URI on the returned cursor so observers can react to those
 * notifications.
 */
package com.zalnedex.android.kickstart.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.zalnedex.android.kickstart.contentprovider.domain.QueryHandler;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class KickstartContentProvider extends ContentProvider {

    /**
     * The manager's UriMatcher is registered with this authority, so a URI with any other
     * authority matches no table.
     */
    public static final String AUTHORITY = "com.zalnedex.android.kickstart.contentprovider";
    public static final String CONTENT_URI = "content://" + AUTHORITY;

    private KickstartContentProviderManager contentProviderManager;
    private KickstartDatabaseOpenHelper databaseOpenHelper;

    /**
     * Used by the manager to stamp lastModified. Locale.US keeps the formatted digits and
     * separators independent of the device locale.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = databaseOpenHelper.getWritableDatabase();
        int count = 0;
        // Only the row whose _id equals the last path segment is deleted, and only where the
        // caller's selection also holds with its selectionArgs. Observers are notified even when
        // nothing was deleted.
        String id = uri.getLastPathSegment();
        if(null != id) {
            // concatenateWhere joins the caller's selection and the id filter with AND, and the id
            // is appended after the caller's arguments so the placeholders line up. For example,
            // "enabled = ?" with ["1"] and URI id 5 becomes "(enabled = ?) AND (_id = ?)" with
            // ["1", "5"].
            count = database.delete(contentProviderManager.getTableName(uri),
                    DatabaseUtils.concatenateWhere(selection, "_id = ?"),
                    DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { id }));
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues insertValues) {
        ContentValues contentValues;
        if(null != insertValues) {
            // Copying keeps amendContentValues from changing the caller's ContentValues object.
            contentValues = new ContentValues(insertValues);
        } else {
            contentValues = new ContentValues();
        }
        contentProviderManager.amendContentValues(uri, contentValues);

        SQLiteDatabase database = databaseOpenHelper.getWritableDatabase();
        long rowId = database.insert(contentProviderManager.getTableName(uri), null, contentValues);

        Uri newUri = null;
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert returns null and
        // notifies no one.
        if (rowId > 0) {
            newUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(newUri, null);
        }

        return newUri;
    }

    @Override
    public boolean onCreate() {
        // The database is not opened here; the helper opens it on the first getWritableDatabase or
        // getReadableDatabase call.
        contentProviderManager = new KickstartContentProviderManager(AUTHORITY);
        databaseOpenHelper = new KickstartDatabaseOpenHelper(getContext(), contentProviderManager);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(contentProviderManager.getTableName(uri));

        // The manager throws IllegalArgumentException for an unknown URI. It returns an instance
        // handler when the last segment is numeric and a collection handler otherwise. The handler
        // builds the projection map, the WHERE clause and its arguments.
        QueryHandler queryHandler = contentProviderManager.getQueryHandler(uri);
        qb.setProjectionMap(queryHandler.getProjectionMap(projection, selection, selectionArgs));
        String where = queryHandler.getWhere(projection, selection, selectionArgs);
        String[] params = queryHandler.getWhereArgs(uri, projection, selection, selectionArgs);

        SQLiteDatabase database = databaseOpenHelper.getReadableDatabase();
        // Queries are never grouped.
        Cursor cursor = qb.query(database, projection, where, params, null, null, sortOrder);
        // Ties the cursor to the URI, so a later notifyChange on that URI from insert, update or
        // delete reaches whoever observes this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues updatedValues, String selection,
                      String[] selectionArgs) {
        // Only URIs ending in a numeric id may be updated. A collection URI throws instead of
        // updating many rows.
        if(!contentProviderManager.updateAllowed(uri)) {
            throw new RuntimeException("Update not allowed for " + (uri == null?"":uri.toString()));
        }

        ContentValues contentValues;
        if(null != updatedValues) {
            contentValues = new ContentValues(updatedValues);
        } else {
            contentValues = new ContentValues();
        }
        contentProviderManager.amendContentValues(uri, contentValues);

        SQLiteDatabase database = databaseOpenHelper.getWritableDatabase();
        // The caller's selection and selectionArgs are not used; the single row is chosen only by
        // the id in the URI.
        int rows = database.update(contentProviderManager.getTableName(uri), contentValues, "_id = ?", new String[] {
                uri.getLastPathSegment()});

        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }
}
