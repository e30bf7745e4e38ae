package com.zalnedex.android.kickstart.contentprovider.domain;

import android.net.Uri;

/**
 * Utility class to handle a SQL query against an instance in a table.
 */
public class InstanceQueryHandler extends QueryHandlerImpl implements QueryHandler {

    /**
     * Public constructor.
     * @param domainClass java Class on which to operate
     */
    public InstanceQueryHandler(Class<?> domainClass) {
        super(domainClass);
    }

    @Override
    public String getWhere(String[] projection, String selection, String[] selectionArgs) {
        // This restricts the query to one row and ignores the caller's selection and arguments.
        return "_id = ?";
    }

    @Override
    public String[] getWhereArgs(Uri uri, String[] projection, String selection, String[] selectionArgs) {
        // The last URI path segment is bound as the _id, so ".../Alarm/7" binds "7".
        return new String[]{uri.getLastPathSegment()};
    }

}
