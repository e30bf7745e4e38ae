/*
 * Creates the SQLite database file for the provider, with one table each for Alarm and Preset,
 * built from the Column annotations that ProjectionMapFactory reports. Table names come from the
 * shared manager, so the provider and the schema agree on them. After its table is created, Preset
 * is seeded with four built-in rows marked with user_created 0. onUpgrade contains no statements.
 */
package com.zalnedex.android.kickstart.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalnedex.android.kickstart.contentprovider.domain.Column;
import com.zalnedex.android.kickstart.contentprovider.domain.DataType;
import com.zalnedex.android.kickstart.contentprovider.domain.ProjectionMapFactory;
import com.zalnedex.android.kickstart.model.Alarm;
import com.zalnedex.android.kickstart.model.Preset;

import java.util.Map;

public class KickstartDatabaseOpenHelper extends SQLiteOpenHelper {

    public static final String TAG = "DatabaseOpenHelper";

    private KickstartContentProviderManager contentProviderManager;

    public KickstartDatabaseOpenHelper(Context context, KickstartContentProviderManager contentProviderManager) {
        // The database name is "kickstart.db" at version 1, and a null factory means default
        // cursors. onCreate runs only when the database file does not yet exist.
        super(context, "kickstart.db", null, 1);
        this.contentProviderManager = contentProviderManager;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(Alarm.class, db);
        createTable(Preset.class, db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    protected void createTable(Class domainClass, SQLiteDatabase db) {
        String createTableSql = getCreateTableSql(domainClass);
        db.execSQL(createTableSql);


        // Seeding happens only for Preset and only when its table is created. The literal column
        // names must match those produced by Preset's Column annotations. Each insert supplies one
        // value for each of the eight named numeric columns.
        if(domainClass.equals(Preset.class)) {
            db.execSQL("insert into Preset (name, fifty, one_hundred, two_fifty, five_hundred, one_k, five_k, ten_k, sixteen_k, user_created) values ('Kicker EQ', 16, 20, 18, 13, 12, 13, 20, 12, 0)");
            db.execSQL("insert into Preset (name, fifty, one_hundred, two_fifty, five_hundred, one_k, five_k, ten_k, sixteen_k, user_created) values ('Rock | Pop', 18, 22, 16, 12, 12, 16, 18, 19, 0)");
            db.execSQL("insert into Preset (name, fifty, one_hundred, two_fifty, five_hundred, one_k, five_k, ten_k, sixteen_k, user_created) values ('Rap | Hip Hop', 18, 24, 19, 12, 13, 14, 20, 20, 0)");
            db.execSQL("insert into Preset (name, fifty, one_hundred, two_fifty, five_hundred, one_k, five_k, ten_k, sixteen_k, user_created) values ('Classical | Jazz', 16, 16, 15, 18, 18, 15, 20, 16, 0)");
        }
    }

    /**
     * Builds the statement as _id first, then each annotated column in the map's iteration order,
     * then lastModified. For example, columns name (TEXT) and tone (URI_STRING with idColumn
     * toneId) give "create table T (_id INTEGER PRIMARY KEY AUTOINCREMENT, name  TEXT, tone  TEXT,
     * toneId INTEGER , lastModified DATE )".
     */
    protected String getCreateTableSql(Class domainClass) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("create table ");
        stringBuilder.append(contentProviderManager.getTableName(domainClass));
        // need the INTEGER PRIMARY KEY AUTOINCREMENT field for every table
        stringBuilder.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");

        Map<String, Column> columnMap = ProjectionMapFactory.getColumns(domainClass);
        for(String columnName : columnMap.keySet()) {
            stringBuilder.append(", ");
            stringBuilder.append(columnName);
            stringBuilder.append(" ");
            Column column = columnMap.get(columnName);
            DataType columnDataType = column.dataType();
            // Any type not listed here, including URI_STRING, falls through to TEXT.
            if(columnDataType.equals(DataType.DATE)) {
                stringBuilder.append(" DATE");
            } else if(columnDataType.equals(DataType.DOUBLE)) {
                stringBuilder.append(" DOUBLE");
            } else if(columnDataType.equals(DataType.INTEGER)) {
                stringBuilder.append(" INTEGER");
            } else if(columnDataType.equals(DataType.REAL)) {
                stringBuilder.append(" REAL");
            } else {
                stringBuilder.append(" TEXT");
            }

            // A URI_STRING column also gets a companion integer column. amendContentValues fills
            // it with the URI's last path segment on each write.
            if(columnDataType.equals(DataType.URI_STRING)) {
                String idColumnName = column.idColumn();
                if((null != idColumnName) && !"".equals(idColumnName)) {
                    stringBuilder.append(", ");
                    stringBuilder.append(idColumnName);
                    stringBuilder.append(" INTEGER ");
                }

            }
        }

        // Add lastModified field
        stringBuilder.append(", lastModified DATE )");

        return stringBuilder.toString();
    }

}
