package com.zalnedex.android.kickstart.contentprovider.domain;

import android.provider.BaseColumns;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A simple factory class used to provide convenient access to a projection map
 * for a single entity.
 */
public class ProjectionMapFactory {

    public final static String TAG = "ProjectionMapFactory";

    /**
     * This caches one projection map per domain class. It is filled lazily by getProjectionMap and
     * written only inside the synchronized initializeMaps; getProjectionMap reads it under the same
     * lock.
     */
    private static Map<Class<?>, Map<String, String>> domainProjectionMaps = new HashMap<Class<?>, Map<String, String>>();

    /**
     * Returns a set of the column names for the table or view.
     *
     * @param clazz
     *            the Java Class object that has an @Table or @View annotation
     * @return a set names for the columns
     */
    public static Set<String> getAttributes(Class<?> clazz) {
        // Two fields that hold the same column name collapse into one key.
        return getColumns(clazz).keySet();
    }

    /**
     * Returns a map of the columns for a Java Class object that is annotated as
     * either @Table or @View.
     *
     * @param clazz
     *            the Java Class object that has an @Table or @View annotation
     * @return the Map key is the column name and the value is the Column
     *         annotation
     */
    public static Map<String, Column> getColumns(Class<?> clazz) {
        Field[] fields = clazz.getDeclaredFields();
        // The capacity is twice the field count, so the map never resizes at the default load
        // factor.
        Map<String, Column> typedAttributes = new HashMap<String, Column>(
                fields.length * 2);
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].isAnnotationPresent(Column.class)) {
                Column column = fields[i].getAnnotation(Column.class);
                try {
                    // Passing null to get reads a static field. The key is the field's value, not
                    // its name, so NAME = "name" gives the key "name". Instance fields, non-String
                    // values and inaccessible fields throw here and are skipped.
                    String columnName = (String) fields[i].get(null);
                    typedAttributes.put(columnName, column);
                } catch (Exception e) {
                    // fields whose value can't be read are skipped
                }
            }
        }
        return typedAttributes;
    }

    /**
     * Initializes the projection map for a domain class.
     */
    protected synchronized static void initializeMaps(Class<?> domainClass) {
        Set<String> attributes = ProjectionMapFactory
                .getAttributes(domainClass);

        // create the projection map
        Map<String, String> projectionMap = new HashMap<String, String>(
                attributes.size() * 2);

        // add the _ID columns based on annotations
        if (domainClass.getAnnotation(Table.class) != null) {
            // The _id column is never declared as a @Column field. It is added for any class
            // marked @Table or @View.
            projectionMap.put(BaseColumns._ID, BaseColumns._ID);
        }
        if (domainClass.getAnnotation(View.class) != null) {
            projectionMap.put(BaseColumns._ID, BaseColumns._ID);
        }

        // remaining attributes
        for (String attributeName : attributes) {
            // Each column maps to itself, so only the listed names can be projected.
            projectionMap.put(attributeName, attributeName);
        }
        domainProjectionMaps.put(domainClass, projectionMap);
    }

    /**
     * Returns the projection map for a single domain class.
     * @param domainClass domain class object
     * @return projection map that maps field names to columns
     */
    public synchronized static Map<String, String> getProjectionMap(Class<?> domainClass) {
        // The map is built on the first request for a class, and later calls return the cached
        // map.
        if (!domainProjectionMaps.containsKey(domainClass)) {
            initializeMaps(domainClass);
        }
        return domainProjectionMaps.get(domainClass);
    }
}
