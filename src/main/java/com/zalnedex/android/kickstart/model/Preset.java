/*
 * Preset table schema, with content URI and MIME types. Its @Column static fields name the columns
 * that ProjectionMapFactory turns into an identity projection map, plus _id because of @Table.
 */
package com.zalnedex.android.kickstart.model;

import android.content.ContentResolver;
import android.net.Uri;

import com.zalnedex.android.kickstart.contentprovider.domain.Column;
import com.zalnedex.android.kickstart.contentprovider.domain.DataType;
import com.zalnedex.android.kickstart.contentprovider.domain.Table;

/**
 * Domain class to map to the Preset table.
 */
@Table(Preset.BASE_PATH)
public class Preset {

    public static final String BASE_PATH = "Preset";

    public static final Uri CONTENT_URI = Uri.parse("content://" +
            "com.zalnedex.android.kickstart.contentprovider" + "/" + BASE_PATH);

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.wg.preset";

    public static final String ITEM_CONTENT_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.wg.preset";

    @Column(dataType=DataType.URI_STRING)
    public static final String NAME = "name";
    /**
     * This and the following columns through USER_CREATED are typed INTEGER; only NAME is
     * URI_STRING.
     */
    @Column(dataType=DataType.INTEGER)
    public static final String FIFTY = "fifty";
    @Column(dataType=DataType.INTEGER)
    public static final String ONE_HUNDRED = "one_hundred";
    @Column(dataType=DataType.INTEGER)
    public static final String TWO_FIFTY = "two_fifty";
    @Column(dataType=DataType.INTEGER)
    public static final String FIVE_HUNDRED = "five_hundred";
    @Column(dataType=DataType.INTEGER)
    public static final String ONE_K = "one_k";
    @Column(dataType=DataType.INTEGER)
    public static final String FIVE_K = "five_k";
    @Column(dataType=DataType.INTEGER)
    public static final String TEN_K = "ten_k";
    @Column(dataType=DataType.INTEGER)
    public static final String SIXTEEN_K = "sixteen_k";
    @Column(dataType=DataType.INTEGER)
    public static final String USER_CREATED = "user_created";
}
