package com.zalnedex.android.kickstart.contentprovider.domain;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The "View" annotation is used to qualify a class as a database view with the given name.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface View {

    /** The name of the view. */
    public String value();
}
