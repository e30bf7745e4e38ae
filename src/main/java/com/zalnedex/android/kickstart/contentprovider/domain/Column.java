package com.zalnedex.android.kickstart.contentprovider.domain;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The "Column" annotation is used to qualify the instance variables for a class.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /** The data type for a column. */
    DataType dataType();

    /** Optional id column name. Empty by default. */
    public String idColumn() default "";

    /** The nullable state of a column. Defaults to true. */
    boolean nullable = true;
}
