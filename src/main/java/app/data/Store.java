/*
 * Holds one store row as a ContentValues map keyed by column name, read and written through paired
 * getters and setters, so the same object can wrap a loaded row or collect values for saving.
 * Getters return null for an absent column, with no default, and the status, update date and
 * merchant key columns have setters but no getters.
 */
package app.data;

import android.content.ContentValues;

/**
 * One row of the store table: a location of a business, with its contact details and map position.
 */
public class Store {

    /**
     * Shared with the map passed to the package constructor rather than copied.
     */
    final ContentValues values;

    public Store() {
        this(new ContentValues());
    }

    Store(ContentValues values) {
        this.values = values;
    }

    public Long getStoreId() {
        return values.getAsLong("store_id");
    }

    public Long getBusinessKey() {
        // Named a business key but reads business_id, the same column Stamp and StampCard use for
        // a business.
        return values.getAsLong("business_id");
    }

    public String getName() {
        return values.getAsString("name");
    }

    public String getAddress() {
        return values.getAsString("address");
    }

    public String getOpeningTimes() {
        return values.getAsString("open_times");
    }

    public String getPhone() {
        return values.getAsString("phone");
    }

    public String getEmail() {
        return values.getAsString("email");
    }

    public String getWebsite() {
        return values.getAsString("website");
    }

    public String getFacebookPageId() {
        // This getter and the next read columns whose names differ from the method names; the
        // value is whatever that column holds.
        return values.getAsString("facebook_post_url");
    }

    public String getInstagramUsername() {
        return values.getAsString("instagram_tags");
    }

    public Double getLatitude() {
        // Null when no position was stored; unboxing it, for example into a LatLng, throws
        // NullPointerException.
        return values.getAsDouble("latitude");
    }

    public Double getLongitude() {
        return values.getAsDouble("longitude");
    }

    public void setStoreId(Long value) {
        values.put("store_id", value);
    }

    public void setBusinessKey(Long value) {
        values.put("business_id", value);
    }

    public void setName(String value) {
        values.put("name", value);
    }

    public void setAddress(String value) {
        values.put("address", value);
    }

    public void setOpeningTimes(String value) {
        values.put("open_times", value);
    }

    public void setPhone(String value) {
        values.put("phone", value);
    }

    public void setEmail(String value) {
        values.put("email", value);
    }

    public void setWebsite(String value) {
        values.put("website", value);
    }

    public void setFacebookPageId(String value) {
        values.put("facebook_post_url", value);
    }

    public void setInstagramUsername(String value) {
        values.put("instagram_tags", value);
    }

    public void setLatitude(Double value) {
        values.put("latitude", value);
    }

    public void setLongitude(Double value) {
        values.put("longitude", value);
    }

    public void setStatus(Integer value) {
        // Status, update date and merchant key are only written here; no getter in this class
        // reads them back.
        values.put("store_status_id", value);
    }

    public void setUpdateDate(Long value) {
        values.put("update_date", value);
    }

    public void setEchossMerchantKey(String value) {
        values.put("echoss_merchant_key", value);
    }

}
