package com.zalnedex.android.kickstart.contentprovider.domain;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The "Table" annotation is used to qualify a class as a table with the given name.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {

    /** The name of the table. */
    public String value();
}
