package com.zalnedex.android.kickstart.contentprovider.domain;

import android.net.Uri;

import java.util.Map;

/**
 * This interface supports providing a
 * {@link android.content.ContentProvider#query ContentProvider.query()}
 * implementation for generic domain classes.
 */
public interface QueryHandler {

    /**
     * Returns a projection map.
     * @param projection passed into the database query
     * @param selection the optional WHERE clause to apply when retrieving data
     * @param selectionArgs a String array of WHERE clause selection arguments
     * @return a projection map used to map columns to result values
     * @see android.database.sqlite.SQLiteQueryBuilder#setProjectionMap
     */
    public Map<String, String> getProjectionMap(String[] projection, String selection, String[] selectionArgs);

    /**
     * Returns the WHERE clause to use in the database query.
     * @param projection passed into the database query
     * @param selection the optional WHERE clause to apply when retrieving data
     * @param selectionArgs a String array of WHERE clause selection arguments
     * @return a where clause
     */
    public String getWhere(String[] projection, String selection, String[] selectionArgs);

    /**
     * Returns the WHERE clause arguments to use in the database query.
     * @param uri passed into {@link android.content.ContentProvider ContentProvider}
     * @param projection passed into the database query
     * @param selection the optional WHERE clause to apply when retrieving data
     * @param selectionArgs a String array of WHERE clause selection arguments
     * @return the where clause arguments
     */
    public String[] getWhereArgs(Uri uri, String[] projection, String selection, String[] selectionArgs);

}
