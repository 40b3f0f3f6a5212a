/*
 * Collects the columns of one new transaction row in a ContentValues map that has only setters, so
 * it is built for writing and nothing reads it back through this class. The constructor marks the
 * row dirty before any setter runs, and setSynced is the only setter that changes that.
 */
package app.data;

import android.content.ContentValues;

/**
 * One row of the membership_transaction table: stamps or points collected on this device. A new
 * transaction is dirty (not yet sent to the server) until the sync marks it sent.
 */
public class StampTransaction {

    /**
     * A fresh map per object with no constructor taking one in, so a transaction never wraps a row
     * read from the database.
     */
    final ContentValues values = new ContentValues();

    public StampTransaction() {
        values.put("dirty", 1);
    }

    /** The transaction's UUID. */
    public void setId(String value) {
        // Stored as a string; nothing here checks its format.
        values.put("transaction_uuid", value);
    }

    public void setBusinessId(Long value) {
        values.put("business_id", value);
    }

    public void setEndUserId(String value) {
        values.put("end_user_id", value);
    }

    /**
     * Takes a primitive int, so unlike the other setters it cannot store a null status.
     */
    public void setStatus(int value) {
        values.put("membership_transaction_status_id", value);
    }

    /**
     * Stamps and points sit in separate columns; either can be left unset, which leaves it out of
     * the map.
     */
    public void setStampsCount(Integer value) {
        values.put("stamps_collected", value);
    }

    public void setPointsCount(Long value) {
        values.put("points_collected", value);
    }

    public void setCreatedAt(Long value) {
        // The creation time is kept in the update_date column.
        values.put("update_date", value);
    }

    /** 0 leaves the transaction to be sent by the sync; any other value marks it sent. */
    public void setSynced(int value) {
        // Example: setSynced(0) stores dirty 1; setSynced(1) or setSynced(-1) stores dirty 0.
        values.put("dirty", value == 0 ? 1 : 0);
    }

    /** The store whose stamp was collected. */
    public void setStoreId(Long value) {
        values.put("store_id", value);
    }

    /** The card type: Stamps_QR, Points_QR or Stamps_Physical; the sync picks the request by it. */
    public void setType(String value) {
        values.put("type", value);
    }

    /** The reader the code came from, kept with the transaction's extras. */
    public void setSource(String value) {
        values.put("feedback", value);
    }

    /** Echoss stamp data: s, p, c and version, in that order. */
    public void setValue1(String value) {
        values.put("echoss_s", value);
    }

    public void setValue2(String value) {
        values.put("echoss_p", value);
    }

    public void setValue3(String value) {
        values.put("echoss_c", value);
    }

    public void setValue4(String value) {
        values.put("echoss_version", value);
    }

    /** The one-time QR's device id. */
    public void setQrNumber(Long value) {
        values.put("otqr_device_id", value);
    }

    /** The one-time QR's counter. */
    public void setQrId(String value) {
        values.put("otqr_incremental", value);
    }

    /** The one-time QR's signature (HMAC). */
    public void setQrReference(String value) {
        values.put("otqr_hmac", value);
    }
}
