/*
 * Base query handler holding a domain class, whose projection map comes from
 * ProjectionMapFactory's per-class cache whatever the query arguments are; subclasses supply the
 * WHERE clause and its arguments.
 */
package com.zalnedex.android.kickstart.contentprovider.domain;

import java.util.Map;

abstract public class QueryHandlerImpl implements QueryHandler {

    protected Class<?> domainClass;

    public QueryHandlerImpl(Class<?> domainClass) {
        this.domainClass = domainClass;
    }

    @Override
    public Map<String, String> getProjectionMap(String[] projection, String selection,
            String[] selectionArgs) {
        return ProjectionMapFactory.getProjectionMap(domainClass);
    }
}
