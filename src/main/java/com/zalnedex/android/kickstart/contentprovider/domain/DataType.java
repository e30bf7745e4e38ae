package com.zalnedex.android.kickstart.contentprovider.domain;

/**
 * Data types that a column can have.
 */
public enum DataType {

    /** A date data type. */
    DATE,

    /** An integer data type. */
    INTEGER,

    /** A real data type. */
    REAL,

    /** A text data type. */
    TEXT,

    /** An URI (string) data type. */
    URI_STRING,

    /** A double data type. */
    DOUBLE
}
