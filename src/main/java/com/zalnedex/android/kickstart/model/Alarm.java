/*
 * Alarm table schema: the content URI and MIME types, plus @Column-annotated static names that
 * ProjectionMapFactory reads by reflection to build the projection map.
 */
package com.zalnedex.android.kickstart.model;

import android.content.ContentResolver;
import android.net.Uri;

import com.zalnedex.android.kickstart.contentprovider.domain.Column;
import com.zalnedex.android.kickstart.contentprovider.domain.DataType;
import com.zalnedex.android.kickstart.contentprovider.domain.Table;

@Table(Alarm.BASE_PATH)
public class Alarm {

    public static final String BASE_PATH = "Alarm";

    public static final Uri CONTENT_URI = Uri.parse("content://" +
            "com.zalnedex.android.kickstart.contentprovider" + "/" + BASE_PATH);

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.wg.alarm";

    public static final String ITEM_CONTENT_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.wg.alarm";

    public static final String ALARM_ID = "alarm_id";

    /**
     * Name, repeat type and tone are typed URI_STRING.
     */
    @Column(dataType=DataType.URI_STRING)
    public static final String NAME = "name";
    @Column(dataType=DataType.INTEGER)
    public static final String ENABLED = "enabled";
    @Column(dataType=DataType.INTEGER)
    public static final String HOUR = "hour";
    @Column(dataType=DataType.INTEGER)
    public static final String MINUTE = "minute";
    @Column(dataType=DataType.URI_STRING)
    public static final String REPEAT_TYPE = "repeatType";
    @Column(dataType=DataType.URI_STRING)
    public static final String TONE = "tone";
}
