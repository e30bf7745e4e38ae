/*
 * Maps content URIs to the Alarm and Preset domain classes. Each class's BASE_PATH and BASE_PATH/#
 * are registered with a UriMatcher, using the class's index in domainClasses as the match code, so
 * a match result indexes straight back into that list. Table names come from the class's Table or
 * View annotation. Maps from a URI column to its id column are built lazily from Column
 * annotations by reflection and then cached per class. The provider calls this class to pick
 * tables and query handlers, to decide whether an update is allowed, and to fill derived values
 * before writes.
 */
package com.zalnedex.android.kickstart.contentprovider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;

import com.zalnedex.android.kickstart.contentprovider.domain.Column;
import com.zalnedex.android.kickstart.contentprovider.domain.ContentQueryHandler;
import com.zalnedex.android.kickstart.contentprovider.domain.DataType;
import com.zalnedex.android.kickstart.contentprovider.domain.InstanceQueryHandler;
import com.zalnedex.android.kickstart.contentprovider.domain.QueryHandler;
import com.zalnedex.android.kickstart.contentprovider.domain.Table;
import com.zalnedex.android.kickstart.model.Alarm;
import com.zalnedex.android.kickstart.model.Preset;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KickstartContentProviderManager {

    /**
     * List order matters: the index of each class is its UriMatcher code. Classes must be added
     * before initializeUriMatcher runs.
     */
    private List<Class> domainClasses = new ArrayList<>();

    /**
     * A per-class cache of URI column name to id column name, filled on first use by getUriIdMap.
     */
    private Map<Class, Map<String, String>> uriIdMaps;
    private UriMatcher uriMatcher;

    public KickstartContentProviderManager(String authority) {
        domainClasses.add(Alarm.class);
        domainClasses.add(Preset.class);

        initializeUriMatcher(authority);

        uriIdMaps = new HashMap<Class, Map<String, String>>();
    }

    public void amendContentValues(Uri uri, ContentValues contentValues) {
        // Every write gets a lastModified stamp, even when the URI matches no domain class.
        contentValues.put("lastModified", KickstartContentProvider.dateFormat.format(new Date()));
        int position = uriMatcher.match(uri);
        if(position >= 0) {
            Class domainClass = domainClasses.get(position);

            Map<String, String> uriIdMap = getUriIdMap(domainClass);
            for(String uriColumn : uriIdMap.keySet()) {
                contentValues.put(uriIdMap.get(uriColumn), idFromUri(contentValues.getAsString(uriColumn)));
            }
        }


    }

    /**
     * Only fields with a Column annotation of type URI_STRING and a non-empty idColumn are mapped.
     * Each field is read with get(null), so its static value, the column name, becomes the key. A
     * field that cannot be read that way throws, and that field is skipped.
     */
    protected void initializeUriIdMap(Class domainClass) {
        Field[] fields = domainClass.getDeclaredFields();
        // Initial capacity only; the map grows if needed
        Map<String, String> uriMap = new HashMap<String, String>(10);
        for(int i = 0; i < fields.length; i++) {
            if(fields[i].isAnnotationPresent(Column.class)) {
                Column column = fields[i].getAnnotation(Column.class);
                try {
                    if(column.dataType().equals(DataType.URI_STRING)) {
                        String idColumnName = column.idColumn();
                        if(!"".equals(idColumnName)) {
                            uriMap.put((String)fields[i].get(null), idColumnName);
                        }
                    }
                } catch (Exception e) { // Do not need to do anything
                }
            }
        }

       uriIdMaps.put(domainClass, uriMap);
    }

    protected Map<String, String> getUriIdMap(Class domainClass) {
        if(!uriIdMaps.containsKey(domainClass)) {
            initializeUriIdMap(domainClass);
        }
        return uriIdMaps.get(domainClass);
    }

    /**
     * Reads the public static BASE_PATH field. A class without one yields "", and the empty path
     * is then what gets registered with the matcher.
     */
    protected String getBasePath(Class domainClass) {
        String basePath = "";
        try {
            basePath = domainClass.getField("BASE_PATH").get(null).toString();
        } catch (Exception e) {
            // Do Nothing
        }

        return basePath;
    }

    protected QueryHandler getQueryHandler(Uri uri) {

        int position = uriMatcher.match(uri);
        if(position < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Class domainClass = domainClasses.get(position);
        // A numeric last segment selects the single-row handler; anything else selects the
        // collection handler.
        return (isInstanceUri(uri))? new InstanceQueryHandler(domainClass):new ContentQueryHandler(domainClass);
    }

    protected String getTableName(Class domainClass) {

        String basePath = "";
        try {
            // A Table annotation takes precedence over View. A class with neither gets "" as its
            // name.
            if(domainClass.isAnnotationPresent(Table.class)) {
                Table table = (Table) domainClass.getAnnotation(Table.class);
                basePath = table.value();
            } else if (domainClass.isAnnotationPresent(com.zalnedex.android.kickstart.contentprovider.domain.View.class)) {
                com.zalnedex.android.kickstart.contentprovider.domain.View view =
                        (com.zalnedex.android.kickstart.contentprovider.domain.View) domainClass.getAnnotation(com.zalnedex.android.kickstart.contentprovider.domain.View.class);
                basePath = view.value();
            }
        } catch(Exception e) {
            // Do nothing
        }

        return basePath;
    }

    public String getTableName(Uri uri) {
        int position = uriMatcher.match(uri);
        // Returns null for a URI that matches no registered path.
        return (position >= 0)?getTableName(domainClasses.get(position)):null;
    }

    /**
     * Returns "" for a null string. Otherwise it returns the last path segment of the parsed URI,
     * which is null when the URI has no path.
     */
    public String idFromUri(String uriString) {
        String returnString = "";
        if(null != uriString) {
            Uri uri = Uri.parse(uriString);
            if(null != uri) {
                returnString = uri.getLastPathSegment();
            }
        }
        return returnString;
    }

    private void initializeUriMatcher(String authority) {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        int classCount = domainClasses.size();
        String basePath;
        for(int i = 0; i < classCount; i++) {
            basePath = getBasePath(domainClasses.get(i));
            uriMatcher.addURI(authority, basePath, i);
            // The same code is registered for the collection path and for the path plus "/#",
            // where UriMatcher's # matches one numeric segment. So both resolve to the same class.
            basePath = new StringBuilder(basePath).append("/#").toString();
            uriMatcher.addURI(authority, basePath, i);
        }
    }


    /**
     * Decides by parsing the last segment as an int. "12" gives true, while a text segment or a
     * missing segment gives false because parseInt throws.
     */
    public boolean isInstanceUri(Uri uri) {
        boolean isInstance = false;
        try {
            Integer.parseInt(uri.getLastPathSegment());
            isInstance = true;
        } catch(Exception e) {}
        return isInstance;
    }

    public boolean updateAllowed(Uri uri) {
        return isInstanceUri(uri);
    }

}
