/*
 * Keeps a local SQLite store of billing data in two tables. The purchases table is keyed by
 * receipt ID and holds user, status and request ID; the payloads table is keyed by request ID and
 * holds SKU and payload text. Each query and write method first calls openDatabaseIfNeeded, which
 * opens a writable database through GSPayDatabaseHelper and reuses it until closeDatabase closes
 * it. Failed inserts are dropped rather than overwriting, and lookups turn cursor rows into
 * strings or GSPayPurchaseRecord objects. Status changes go through UpdatePurchaseStatus,
 * optionally guarded by the expected current status, and errors inside queries are logged and
 * turned into null, an empty string or false instead of being thrown.
 */
package com.jalnolix.gsservices.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.jalnolix.gsservices.utils.GSLogger;

public class GSPayDatabase {
    /**
     * Order matters because code indexes this array by position, with status at 2 and request_id
     * at 3, and every purchases query returns exactly these four columns.
     */
    private final String purchaseColumns[] = { "receipt_id", "user_id", "status", "request_id" };
    /**
     * Positions 0 to 2 are request_id, sku and payload, and createPayload builds its insert from
     * them in that order.
     */
    private final String payloadColumns[] = { "request_id", "sku", "payload" };
    private final GSPayDatabaseHelper helper;
    /**
     * Null until the first openDatabaseIfNeeded call, and replaced whenever that call finds it
     * closed.
     */
    private SQLiteDatabase database;

    GSPayDatabase(final Context context) {
        GSLogger.d("GSPay [db]: GIPurchaseDatabase: created");
        helper = new GSPayDatabaseHelper(context);
    }

    /**
     * Reads request_id from the cursor's current row; if the column is missing, getColumnIndex
     * gives -1, getString then throws, and the method logs it and returns an empty string.
     */
    private String readRequestID(final Cursor cursor) {
        String result = "";
        try {
            int colunm = cursor.getColumnIndex("request_id");
            result = cursor.getString(colunm);
        } catch (final Exception e) {
            GSLogger.e("GSPay [db]: CursorToRequestID: something went wrong: " + e.getMessage());
        }
        return result;
    }

    /**
     * Same pattern as readRequestID for the sku column: any failure yields an empty string.
     */
    private String readSKU(final Cursor cursor) {
        String result = "";
        try {
            int colunm = cursor.getColumnIndex("sku");
            result = cursor.getString(colunm);
        } catch (final Exception e) {
            GSLogger.e("GSPay [db]: CursorToSKU: something went wrong: " + e.getMessage());
        }
        return result;
    }

    /**
     * Stores status as its toString text, so a null status throws before the insert is tried. Any
     * insert failure, such as a receipt_id already present as primary key, is logged and the new
     * row dropped, so the existing row stays as it was.
     */
    public void CreatePurchase(String receiptID, String userID, GSPayPurchaseRecordStatus status, String requestID) {
        GSLogger.d("GSPay [db]: CreatePurchase:" + "\nreceiptID: " + receiptID + "\nuserID: " + userID + "\nstatus: " + status + "\nrequestID: " + requestID);
        openDatabaseIfNeeded();
        final ContentValues values = new ContentValues();
        values.put(purchaseColumns[0], receiptID);
        values.put(purchaseColumns[1], userID);
        values.put(purchaseColumns[2], status.toString());
        values.put(purchaseColumns[3], requestID);
        try {
            database.insertOrThrow("purchases", null, values);
        } catch (final Exception e) {
            GSLogger.d("GSPay [db]: CreatePurchase: A purchase with given receipt id already exists, simply discard the new purchase record: " + e.getMessage());
        }
    }

    /**
     * Reads the final row that the payloads query returns. On an empty table moveToLast fails and
     * isAfterLast is true, so the result is null; an exception instead leaves result as the empty
     * string.
     */
    public final String GetLastSavedRequestID() {
        GSLogger.d("GSPay [db]: GetLastSavedRequestID");
        openDatabaseIfNeeded();
        String result = "";
        try {
            final Cursor cursor = database.query("payloads", payloadColumns, null, null, null, null, null);
            cursor.moveToLast();
            if(cursor.isAfterLast()) {
                GSLogger.d("GSPay [db]: GetLastSavedRequestID: no record found (no records at all)...");
                cursor.close();
                return null;
            }
            result = readRequestID(cursor);
            cursor.close();
        } catch (final Exception e) {
            GSLogger.e("GSPay [db]: GetLastSavedRequestID: exception, will return empty requestID: " + e.getMessage());
        }
        GSLogger.d("GSPay [db]: GetLastSavedRequestID: record found, requestID: " + result);
        return result;
    }

    /**
     * Same flow as GetLastSavedRequestID but returns the sku column: null for an empty table, an
     * empty string after an exception.
     */
    public final String GetLastSavedSKU() {
        GSLogger.d("GSPay [db]: GetLastSavedSKU");
        openDatabaseIfNeeded();
        String result = "";
        try {
            final Cursor cursor = database.query("payloads", payloadColumns, null, null, null, null, null);
            cursor.moveToLast();
            if(cursor.isAfterLast()) {
                GSLogger.w("GSPay [db]: GetLastSavedSKU: no record found (no records at all)...");
                cursor.close();
                return null;
            }
            result = readSKU(cursor);
            cursor.close();
        } catch (final Exception e) {
            GSLogger.e("GSPay [db]: GetLastSavedSKU: exception, will return empty SKU: " + e.getMessage());
        }
        GSLogger.d("GSPay [db]: GetLastSavedSKU: record found, SKU: " + result);
        return result;
    }

    /**
     * Looks up by receipt_id alone, then checks the owner: a stored user_id that is null or
     * differs from userID, ignoring case, returns null. Example: stored "Ab" with userID "aB"
     * matches, but stored "ab" with userID null does not, since equalsIgnoreCase(null) is false.
     */
    public final GSPayPurchaseRecord GetPurchaseRecord(String receiptID, String userID) {
        GSLogger.d("GSPay [db]: GetPurchaseRecord:" + "\nreceiptID: " + receiptID + "\nuserID: " + userID);
        openDatabaseIfNeeded();
        GSPayPurchaseRecord record = null;
        try {
            final Cursor cursor = database.query("purchases", purchaseColumns, "receipt_id = ?", new String[] { receiptID }, null, null, null);
            cursor.moveToFirst();
            if(cursor.isAfterLast()) {
                GSLogger.d("GSPay [db]: GetPurchaseRecord: no record found...");
                cursor.close();
                return null;
            }
            
            record = readPurchaseRecord(cursor);
            cursor.close();
            
            if(record.GetUserID() == null || !record.GetUserID().equalsIgnoreCase(userID)) {
                GSLogger.d("GSPay [db]: GetPurchaseRecord: userID doesn't match...");
                return null;
            }
            
            GSLogger.d("GSPay [db]: GetPurchaseRecord: record found (status: " + record.GetStatus() + ")");
            return record;
        } catch (final Exception e) {
            GSLogger.e("GSPay [db]: GetPurchaseRecord: exception, return null record: " + e.getMessage());
        }
        // Reached only after an exception; record is still null unless the failure came after
        // readPurchaseRecord had returned.
        return record;
    }

    /**
     * Returns the first purchase whose request_id equals requestID, with no user check, or null
     * when none matches or the read fails.
     */
    public final GSPayPurchaseRecord GetPurchaseRecordWithRequest(String requestID) {
        GSLogger.d("GSPay [db]: GetPurchaseRecordWithRequest: requestID: " + requestID);
        openDatabaseIfNeeded();
        GSPayPurchaseRecord record = null;
        try {
            final Cursor cursor = database.query("purchases", purchaseColumns, "request_id = ?", new String[] { requestID }, null, null, null);
            cursor.moveToFirst();
            if(cursor.isAfterLast()) {
                GSLogger.d("GSPay [db]: GetPurchaseRecordWithRequest: no record found...");
                cursor.close();
                return null;
            }
            record = readPurchaseRecord(cursor);
            cursor.close();
            GSLogger.d("GSPay [db]: GetPurchaseRecordWithRequest: record found (status: " + record.GetStatus() + ", receipt: " + record.GetReceiptID() + ")");
            return record;
        } catch (final Exception e) {
            GSLogger.e("GSPay [db]: GetPurchaseRecordWithRequest: exception, return null record: " + e.getMessage());
        }
        return record;
    }

    /**
     * Returns the sku of the payload row for requestID: null if no row matches, an empty string if
     * the query throws.
     */
    public final String GetSKU(String requestID) {
        GSLogger.d("GSPay [db]: GetSKU: requestID: " + requestID);
        openDatabaseIfNeeded();
        String result = "";
        try {
            final Cursor cursor = database.query("payloads", payloadColumns, "request_id = ?", new String[] { requestID }, null, null, null);
            cursor.moveToFirst();
            if(cursor.isAfterLast()) {
                GSLogger.d("GSPay [db]: GetSKU: no record found...");
                cursor.close();
                return null;
            }
            result = readSKU(cursor);
            cursor.close();
        } catch (final Exception e) {
            GSLogger.d("GSPay [db]: GetSKU: exception, will return empty SKU: " + e.getMessage());
        }
        GSLogger.d("GSPay [db]: GetSKU: record found, SKU: " + result);
        return result;
    }

    /**
     * True when at least one purchase has status VALIDATION_RETRY; only the first match is read,
     * and its receipt ID is used just for the log. An exception returns false.
     */
    public final boolean HasPurchasesToRetryValidation() {
        GSLogger.d("GSPay [db]: HasPurchasesToRetryValidation: started");
        openDatabaseIfNeeded();
        String result = "";
        boolean found = false;
        try {
            final Cursor cursor = database.query("purchases", purchaseColumns, "status = ?", new String[] { GSPayPurchaseRecordStatus.VALIDATION_RETRY.toString() }, null, null, null);
            cursor.moveToFirst();

            if(!cursor.isAfterLast()) {
                GSPayPurchaseRecord record = readPurchaseRecord(cursor);
                result = record.GetReceiptID();
                found = true;
            }

            cursor.close();
        }
        catch (final Exception e) {
            GSLogger.e("GSPay [db]: HasPurchasesToRetryValidation: exception, will return false: " + e.getMessage());
            return false;
        }
        
        GSLogger.d("GSPay [db]: HasPurchasesToRetryValidation: record found, receiptID: " + result);
        return found;
    }

    /**
     * With oldStatus null the update matches on receipt_id alone; otherwise the stored status must
     * also equal oldStatus, so this acts as a compare-and-set. Example: oldStatus X while the row
     * holds Y matches zero rows and returns false. newStatus must be non-null, because its
     * toString runs outside the try.
     */
    public boolean UpdatePurchaseStatus(String receiptID, GSPayPurchaseRecordStatus oldStatus, GSPayPurchaseRecordStatus newStatus) {
        GSLogger.d("GSPay [db]: UpdatePurchaseStatus: try to: " + oldStatus + " -> " + newStatus + " (receiptID: " + receiptID + ")");
        openDatabaseIfNeeded();
        int affected = 0;
        String where = "receipt_id = ?";
        String[] whereArgs = new String[] { receiptID };
        if(oldStatus != null) {
            where += " and " + "status" + " = ?";
            whereArgs = new String[] { receiptID, oldStatus.toString() };
        }

        final ContentValues newValues = new ContentValues();
        newValues.put("status", newStatus.toString());
        try {
            affected = database.update("purchases", newValues, where, whereArgs);
        } catch (final Exception e) {
            GSLogger.e("GSPay [db]: UpdatePurchaseStatus: exception during update: " + e.getMessage());
        }

        GSLogger.d("GSPay [db]: UpdatePurchaseStatus: updated: " + (affected > 0 ? "true" : "no"));
        return affected > 0;
    }

    /**
     * Closes the database the helper opened, so the next openDatabaseIfNeeded sees it closed and
     * opens it again.
     */
    void closeDatabase() {
        GSLogger.d("GSPay [db]: Close database");
        helper.close();
    }

    /**
     * Callers run this before their try blocks, so an SQLException from getWritableDatabase
     * reaches their own callers instead of being logged.
     */
    void openDatabaseIfNeeded() throws SQLException {
        boolean opened = database != null && database.isOpen();
        GSLogger.d("GSPay [db]: Open database if needed (already opened: " + opened + ")");

        if(!opened) {
            // On the first open this also makes the helper run onCreate or onUpgrade as the stored
            // version requires.
            database = helper.getWritableDatabase();
        }
    }

    /**
     * Stores one payload row keyed by request_id; a duplicate request_id or any other insert
     * failure is logged and the new row dropped.
     */
    void createPayload(final String requestID, final String SKU, final String payload) {
        GSLogger.d("GSPay [db]: CreatePayload:" + "\nrequestID: " + requestID + "\nSKU: " + SKU + "\npayload: " + payload);
        openDatabaseIfNeeded();
        final ContentValues values = new ContentValues();
        values.put(payloadColumns[0], requestID);
        values.put(payloadColumns[1], SKU);
        values.put(payloadColumns[2], payload);
        try {
            database.insertOrThrow("payloads", null, values);
        } catch (final Exception e) {
            GSLogger.d("GSPay [db]: CreatePurchaseInfo: A purchase with given request id already exists, simply discard the new purchase record: "
                    + e.getMessage());
        }
    }

    /**
     * Only the status parse is guarded: text that is null or not a constant name of
     * GSPayPurchaseRecordStatus becomes UNKNOWN, while failures reading the other columns
     * propagate to the caller's catch.
     */
    private GSPayPurchaseRecord readPurchaseRecord(final Cursor cursor) {
        final GSPayPurchaseRecord pr = new GSPayPurchaseRecord();
        pr.SetReceiptID(cursor.getString(cursor.getColumnIndex(purchaseColumns[0])));
        pr.SetUserID(cursor.getString(cursor.getColumnIndex(purchaseColumns[1])));
        pr.SetRequestID(cursor.getString(cursor.getColumnIndex(purchaseColumns[3])));
        try {
            final String s = cursor.getString(cursor.getColumnIndex(purchaseColumns[2]));
            pr.SetStatus(GSPayPurchaseRecordStatus.valueOf(s));
        } catch (final Exception e) {
            GSLogger.e("GSPay [db]: CursorToPurchaseRecord: exception: " + e.getMessage());
            pr.SetStatus(GSPayPurchaseRecordStatus.UNKNOWN);
        }
        return pr;
    }

    /**
     * Returns the payload text for requestID: null when no row matches, an empty string when the
     * query throws.
     */
    final String getPayload(String requestID) {
        GSLogger.d("GSPay [db]: GetPayload: requestID: " + requestID);
        openDatabaseIfNeeded();
        String result = "";
        try {
            final Cursor cursor = database.query("payloads", payloadColumns, "request_id = ?", new String[] { requestID }, null, null, null);
            cursor.moveToFirst();
            if(cursor.isAfterLast()) {
                GSLogger.d("GSPay [db]: GetPayload: no record found...");
                cursor.close();
                return null;
            }
            result = readPayload(cursor);
            cursor.close();
        } catch (final Exception e) {
            GSLogger.e("GSPay [db]: GetPayload: exception, will return empty payload: " + e.getMessage());
        }
        GSLogger.d("GSPay [db]: GetPayload: record found, payload: '" + result + "'");
        return result;
    }

    /**
     * Same pattern as readRequestID for the payload column.
     */
    private String readPayload(final Cursor cursor) {
        String result = "";
        try {
            int colunm = cursor.getColumnIndex("payload");
            result = cursor.getString(colunm);
        } catch (final Exception e) {
            GSLogger.e("GSPay [db]: CursorToPayload: something went wrong: " + e.getMessage());
        }
        return result;
    }
}
