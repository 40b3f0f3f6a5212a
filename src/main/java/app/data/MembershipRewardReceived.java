/*
 * Gathers a held voucher's fields under membership_reward_received column names.
 * MembershipDatabase.saveRewardReceived upserts them by server_id, and its voucher lists filter on
 * the end user, business, status and expiry date set here.
 */
package app.data;

import android.content.ContentValues;

/**
 * One row of the membership_reward_received table: a voucher the member holds.
 */
public class MembershipRewardReceived {

    /**
     * Package-private so MembershipDatabase can read and save the map directly.
     */
    final ContentValues values;

    public MembershipRewardReceived() {
        this(new ContentValues());
    }

    /**
     * Wraps the given map without copying it, so the setters change that same map.
     */
    MembershipRewardReceived(ContentValues values) {
        this.values = values;
    }

    public void setServerId(Long value) {
        // saveRewardReceived matches on this value, so it must be set before saving.
        values.put("server_id", value);
    }

    public void setBusinessId(Long value) {
        values.put("business_id", value);
    }

    public void setEndUserId(String value) {
        // Together with the business id, decides which member's voucher lists the row appears in.
        values.put("end_user_id", value);
    }

    public void setRewardId(Long value) {
        values.put("membership_reward_id", value);
    }

    public void setRewardExpiryDate(Long value) {
        // markExpiredRewards compares this with the current time in milliseconds, so it must be in
        // milliseconds; a null date sorts first in getRewardsReceived.
        values.put("reward_expiry_date", value);
    }

    public void setRewardDescription(String value) {
        values.put("reward_description", value);
    }

    public void setCreationDate(Long value) {
        values.put("creation_date", value);
    }

    public void setStatus(Integer value) {
        // MembershipDatabase treats null or 1 as available and writes 2 for used and 3 for
        // expired; any other value keeps the voucher out of the lists.
        values.put("membership_reward_received_status_id", value);
    }

    public void setUpdateDate(Long value) {
        values.put("update_date", value);
    }

    public void setVoucherCode(String value) {
        values.put("voucher_code", value);
    }

    public void setBusinessName(String value) {
        values.put("business_name", value);
    }

    public void setType(String value) {
        // Copied as it is into the wallet rows by getAvailableRewards.
        values.put("type", value);
    }

}
