package com.zalnedex.android.kickstart.contentprovider.domain;

import android.net.Uri;

/**
 * Utility class to use to handle a SQL query against a table or view.
 */
public class ContentQueryHandler extends QueryHandlerImpl implements QueryHandler {

    /**
     * Public constructor.
     * @param domainClass java Class on which to operate
     */
    public ContentQueryHandler(Class<?> domainClass) {
        super(domainClass);
    }

    @Override
    public String getWhere(String[] projection, String selection, String[] selectionArgs) {
        // The caller's selection passes through unchanged, so a null selection leaves the query
        // unfiltered and returns every row.
        return selection;
    }

    @Override
    public String[] getWhereArgs(Uri uri, String[] projection, String selection, String[] selectionArgs) {
        // The arguments must match the placeholders in the selection returned by getWhere.
        return selectionArgs;
    }

}
