/*
 * Creates and versions the SQLite file receipts.db used by GSPayDatabase. A new install runs
 * onCreate to build both tables at version 2, while a version 1 file is brought up to date in
 * onUpgrade by adding request_id to purchases.
 */
package com.jalnolix.gsservices.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnolix.gsservices.utils.GSLogger;

class GSPayDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open.
     */
    private static final int DATABASE_VERSION = 2;
    private final String createPurchasesSql = "create table purchases(" + "receipt_id text primary key not null, " + "user_id text not null, "
            + "status text not null, " + "request_id text not null );";
    private final String createPayloadsSql = "create table payloads(" + "request_id text primary key not null, " + "sku text not null, "
            + "payload text not null );";
    
    private final String addRequestIdColumnSql = "alter table purchases add column request_id text;";

    GSPayDatabaseHelper(final Context context) {
        super(context, "receipts.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        database.execSQL(createPurchasesSql);
        database.execSQL(createPayloadsSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int currentVersion) {
        GSLogger.d("GSPay [db helper]: onUpgrade: from version " + oldVersion + " to " + currentVersion);
        switch(oldVersion)
        {
            // No break, so each older case falls through and every later step also runs; version 2
            // needs nothing.
            case 1:
                database.execSQL(addRequestIdColumnSql);
            case 2:
                break;
        }
    }
}
