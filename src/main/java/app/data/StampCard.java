/*
 * Wraps one membership row in a ContentValues map keyed by column name; getters read a column back
 * and setters put one, so the object works both for a row loaded from the database and for one
 * being built for insert or update. Numeric getters pass their value through orZero, so an absent
 * or null column reads as 0, while the string, byte-array and _id getters return null. The
 * business_ columns hold the business settings copied onto the card, and the local_ columns are
 * read here but, apart from the synced status, have no setter.
 */
package app.data;

import android.content.ContentValues;

/**
 * One row of the membership table: a member's card at one business, with the business's settings
 * copied onto it. The values are kept under the table's column names, so a row read from the
 * database and a row built for saving carry the same keys; a column that was never set is left
 * out of an insert or update.
 */
public class StampCard {

    /**
     * Backing map for every accessor; the package constructor can hand in an existing map, which
     * is then shared rather than copied, so setter calls show up in it too.
     */
    final ContentValues values;

    public StampCard() {
        // An empty map: every numeric getter returns 0 and every string getter null until a setter
        // is called.
        this(new ContentValues());
    }

    StampCard(ContentValues values) {
        // Wraps the given map as is; nothing checks which columns it holds.
        this.values = values;
    }

    public Long getId() {
        // Not passed through orZero, so a card whose map holds no _id returns null here rather
        // than 0, and callers must check before unboxing.
        return values.getAsLong("_id");
    }

    public String getType() {
        // Null when no type was put; strings get no default.
        return values.getAsString("type");
    }

    public Integer getNotificationsLimit() {
        // Example: with no notifications_limit entry, getAsInteger returns null and orZero turns
        // it into 0, so a missing limit and a stored 0 look the same to callers.
        return orZero(values.getAsInteger("notifications_limit"));
    }

    public Integer getPrivateMemberId() {
        // Read as Integer with a 0 default, so a private member id of 0 cannot be told from one
        // never set.
        return orZero(values.getAsInteger("private_member_id"));
    }

    public Integer getMembershipStatusId() {
        return orZero(values.getAsInteger("membership_status_id"));
    }

    public Long getUpdateDate() {
        // Dates are stored as Long; an unset date reads as 0, so code that must tell a missing
        // date from a real one has to treat 0 as unset.
        return orZero(values.getAsLong("update_date"));
    }

    public Integer getBonusRewardPosition() {
        return orZero(values.getAsInteger("bonus_reward_position"));
    }

    public Long getCardExpiryDate() {
        return orZero(values.getAsLong("card_expiry_date"));
    }

    public Long getFeedbackLastDate() {
        return orZero(values.getAsLong("feedback_last_date"));
    }

    public Integer getFeedbackStampsReceived() {
        return orZero(values.getAsInteger("feedback_stamps_received"));
    }

    public Integer getNumberOfStampsOnCard() {
        // The card's own count, kept apart from the business_number_of_stamps_on_card column read
        // further down; the two are separate keys and setting one does not change the other.
        return orZero(values.getAsInteger("number_of_stamps_on_card"));
    }

    public Integer getRewardsBalance() {
        // Balance counters such as rewards, stamps and points never return null; an unset balance
        // reads as 0.
        return orZero(values.getAsInteger("rewards_balance"));
    }

    public Long getStampLastDate() {
        return orZero(values.getAsLong("stamp_last_date"));
    }

    public Integer getStampsReceived() {
        return orZero(values.getAsInteger("stamps_received"));
    }

    public Long getPointsBalance() {
        // Points columns use getAsLong, so a stored Integer widens without loss and an unset
        // column reads as 0L.
        return orZero(values.getAsLong("points_balance"));
    }

    public Long getPointsReceivedAfterLastFeedback() {
        return orZero(values.getAsLong("points_received_after_last_feedback"));
    }

    public Long getTotalPointsReceived() {
        return orZero(values.getAsLong("total_points_received"));
    }

    public Long getBusinessId() {
        // Unlike Stamp and Store, a missing business id reads as 0 here, so 0 rather than null
        // marks a card with no business set.
        return orZero(values.getAsLong("business_id"));
    }

    public String getEndUserId() {
        // String ids such as this one are returned as stored, null when absent.
        return values.getAsString("end_user_id");
    }

    public Long getBonusMembershipRewardStampsId() {
        return orZero(values.getAsLong("bonus_membership_reward_stamps_id"));
    }

    public String getBonusMembershipRewardStampsDescription() {
        // Each description pairs with the reward id read just above it; the description may be
        // null while the id reads as 0, since only numbers get a default.
        return values.getAsString("bonus_membership_reward_stamps_description");
    }

    public Long getMembershipRewardStampsId() {
        return orZero(values.getAsLong("membership_reward_stamps_id"));
    }

    public String getMembershipRewardStampsDescription() {
        return values.getAsString("membership_reward_stamps_description");
    }

    public Long getTotalStampsReceived() {
        // Read as Long although stamps_received above is read as Integer; the two are separate
        // columns.
        return orZero(values.getAsLong("total_stamps_received"));
    }

    public String getBusinessName() {
        // The key here is business_business_name, with the prefix doubled; the setter uses the
        // same key, and a change to one must be matched in the other.
        return values.getAsString("business_business_name");
    }

    public String getBusinessBookingUrl() {
        return values.getAsString("business_booking_url");
    }

    public String getBusinessLogoUrl() {
        return values.getAsString("business_business_logo_url");
    }

    public String getBusinessBackgroundUrl() {
        return values.getAsString("business_business_background_url");
    }

    public String getBusinessDescription() {
        return values.getAsString("business_business_description");
    }

    public String getBusinessMainTextColor() {
        return values.getAsString("business_main_text_color");
    }

    public String getBusinessBackgroundColor() {
        return values.getAsString("business_background_color");
    }

    public String getBusinessSecondaryColor() {
        // Colours are kept as the strings stored; this class neither parses nor checks them.
        return values.getAsString("business_secondary_color");
    }

    public Integer getBusinessActivateFacebook() {
        // Flags are stored as Integer; a missing flag reads as 0, the same as a stored 0.
        return orZero(values.getAsInteger("business_activate_facebook"));
    }

    public Integer getBusinessActivateInstagram() {
        return orZero(values.getAsInteger("business_activate_instagram"));
    }

    public Long getBusinessFeedbackFrequency() {
        // Frequencies, the validity period and reactivation points are Long columns; like the
        // rest, an unset one reads as 0.
        return orZero(values.getAsLong("business_feedback_frequency"));
    }

    public Integer getBusinessFeedbackPoints() {
        return orZero(values.getAsInteger("business_feedback_points"));
    }

    public Long getBusinessFeedbackReactivationPoints() {
        return orZero(values.getAsLong("business_feedback_reactivation_points"));
    }

    public Integer getBusinessPointsPerCurrency() {
        return orZero(values.getAsInteger("business_points_per_currency"));
    }

    public Integer getBusinessPointsToCollectForReferral() {
        return orZero(values.getAsInteger("business_points_to_collect_for_referral"));
    }

    public String getBusinessWhenPointsAreCollected() {
        return values.getAsString("business_when_points_are_collected");
    }

    public Integer getBusinessAvgCurrencyCollectedPerStamp() {
        return orZero(values.getAsInteger("business_avg_currency_collected_per_stamp"));
    }

    public Integer getBusinessBonusRewardPosition() {
        return orZero(values.getAsInteger("business_bonus_reward_position"));
    }

    public Long getBusinessCardValidFor() {
        return orZero(values.getAsLong("business_card_valid_for"));
    }

    public Integer getBusinessFeedbackMaxStamps() {
        return orZero(values.getAsInteger("business_feedback_max_stamps"));
    }

    public Integer getBusinessFeedbackStamps() {
        return orZero(values.getAsInteger("business_feedback_stamps"));
    }

    public String getBusinessStampDescription() {
        return values.getAsString("business_stamp_description");
    }

    public Long getBusinessStampFrequency() {
        return orZero(values.getAsLong("business_stamp_frequency"));
    }

    public Integer getBusinessNumberOfStampsOnCard() {
        return orZero(values.getAsInteger("business_number_of_stamps_on_card"));
    }

    public Integer getBusinessStampsToCollectForReferral() {
        return orZero(values.getAsInteger("business_stamps_to_collect_for_referral"));
    }

    public String getBusinessEchossBrandKey() {
        return values.getAsString("business_echoss_brand_key");
    }

    public Integer getBusinessCategoryId() {
        return orZero(values.getAsInteger("business_business_category_id"));
    }

    public Long getBusinessGroupId() {
        return orZero(values.getAsLong("business_business_group_id"));
    }

    public String getBusinessMembershipRewardReferralDescription() {
        return values.getAsString("business_membership_reward_referral_description");
    }

    public Long getBusinessBonusMembershipRewardStampsId() {
        // The business_ reward ids sit beside the card's own reward ids read above; they are
        // separate keys and reading one never falls back to the other.
        return orZero(values.getAsLong("business_bonus_membership_reward_stamps_id"));
    }

    public String getBusinessBonusMembershipRewardStampsDescription() {
        return values.getAsString("business_bonus_membership_reward_stamps_description");
    }

    public Long getBusinessMembershipRewardStampsId() {
        return orZero(values.getAsLong("business_membership_reward_stamps_id"));
    }

    public String getBusinessMembershipRewardStampsDescription() {
        return values.getAsString("business_membership_reward_stamps_description");
    }

    public String getGroupButtonImgUrl() {
        // Not business_-prefixed: the group button image URL sits directly under
        // group_button_img_url.
        return values.getAsString("group_button_img_url");
    }

    public Integer getLocalSyncedStatus() {
        // Read with a default of 0, so a card that never had a synced status set reads as 0.
        return orZero(values.getAsInteger("local_synced_status"));
    }

    public Long getLocalPointsNotSynced() {
        // The local_ counters, blobs and notification date have no setter in this class, so they
        // reach this object only through the map passed to the package constructor or through
        // direct puts on the package-visible values field.
        return orZero(values.getAsLong("local_points_not_synced"));
    }

    public Integer getLocalStampsNotSynced() {
        return orZero(values.getAsInteger("local_stamps_not_synced"));
    }

    public byte[] getLocalBusinessLogoBlob() {
        // Byte arrays are returned as stored, with no default: null when the column is absent.
        return values.getAsByteArray("local_business_logo_blob");
    }

    public byte[] getLocalBusinessBackgroundBlob() {
        return values.getAsByteArray("local_business_background_blob");
    }

    public byte[] getLocalGroupButtonImgBlob() {
        return values.getAsByteArray("local_group_button_img_blob");
    }

    public Long getLocalRewardExpiredNotificationDate() {
        return orZero(values.getAsLong("local_reward_expired_notification_date"));
    }

    public void setType(String value) {
        // Each setter puts the value under the same key its getter reads; passing null stores a
        // null entry, which the numeric getters then read back as 0.
        values.put("type", value);
    }

    public void setNotificationsLimit(Integer value) {
        values.put("notifications_limit", value);
    }

    public void setPrivateMemberId(Integer value) {
        values.put("private_member_id", value);
    }

    public void setMembershipStatusId(Integer value) {
        values.put("membership_status_id", value);
    }

    public void setUpdateDate(Long value) {
        values.put("update_date", value);
    }

    public void setBonusRewardPosition(Integer value) {
        values.put("bonus_reward_position", value);
    }

    public void setCardExpiryDate(Long value) {
        values.put("card_expiry_date", value);
    }

    public void setFeedbackLastDate(Long value) {
        values.put("feedback_last_date", value);
    }

    public void setFeedbackStampsReceived(Integer value) {
        values.put("feedback_stamps_received", value);
    }

    public void setNumberOfStampsOnCard(Integer value) {
        values.put("number_of_stamps_on_card", value);
    }

    public void setRewardsBalance(Integer value) {
        values.put("rewards_balance", value);
    }

    public void setStampLastDate(Long value) {
        values.put("stamp_last_date", value);
    }

    public void setStampsReceived(Integer value) {
        values.put("stamps_received", value);
    }

    public void setPointsBalance(Long value) {
        values.put("points_balance", value);
    }

    public void setPointsReceivedAfterLastFeedback(Long value) {
        values.put("points_received_after_last_feedback", value);
    }

    public void setTotalPointsReceived(Long value) {
        values.put("total_points_received", value);
    }

    public void setBusinessId(Long value) {
        values.put("business_id", value);
    }

    public void setEndUserId(String value) {
        // String setters store the value as given, including null.
        values.put("end_user_id", value);
    }

    public void setBonusMembershipRewardStampsId(Long value) {
        values.put("bonus_membership_reward_stamps_id", value);
    }

    public void setBonusMembershipRewardStampsDescription(String value) {
        values.put("bonus_membership_reward_stamps_description", value);
    }

    public void setMembershipRewardStampsId(Long value) {
        values.put("membership_reward_stamps_id", value);
    }

    public void setMembershipRewardStampsDescription(String value) {
        values.put("membership_reward_stamps_description", value);
    }

    public void setTotalStampsReceived(Long value) {
        values.put("total_stamps_received", value);
    }

    public void setBusinessName(String value) {
        // Uses the doubled business_business_ prefix, matching getBusinessName; the logo,
        // background, description, category and group setters below do the same.
        values.put("business_business_name", value);
    }

    public void setBusinessBookingUrl(String value) {
        values.put("business_booking_url", value);
    }

    public void setBusinessLogoUrl(String value) {
        values.put("business_business_logo_url", value);
    }

    public void setBusinessBackgroundUrl(String value) {
        values.put("business_business_background_url", value);
    }

    public void setBusinessDescription(String value) {
        values.put("business_business_description", value);
    }

    public void setBusinessMainTextColor(String value) {
        values.put("business_main_text_color", value);
    }

    public void setBusinessBackgroundColor(String value) {
        values.put("business_background_color", value);
    }

    public void setBusinessSecondaryColor(String value) {
        values.put("business_secondary_color", value);
    }

    public void setBusinessActivateFacebook(Integer value) {
        values.put("business_activate_facebook", value);
    }

    public void setBusinessActivateInstagram(Integer value) {
        values.put("business_activate_instagram", value);
    }

    public void setBusinessFeedbackFrequency(Long value) {
        values.put("business_feedback_frequency", value);
    }

    public void setBusinessFeedbackPoints(Integer value) {
        values.put("business_feedback_points", value);
    }

    public void setBusinessFeedbackReactivationPoints(Long value) {
        values.put("business_feedback_reactivation_points", value);
    }

    public void setBusinessPointsPerCurrency(Integer value) {
        values.put("business_points_per_currency", value);
    }

    public void setBusinessPointsToCollectForReferral(Integer value) {
        values.put("business_points_to_collect_for_referral", value);
    }

    public void setBusinessWhenPointsAreCollected(String value) {
        // Kept as text, unlike the numeric business settings around it.
        values.put("business_when_points_are_collected", value);
    }

    public void setBusinessAvgCurrencyCollectedPerStamp(Integer value) {
        values.put("business_avg_currency_collected_per_stamp", value);
    }

    public void setBusinessBonusRewardPosition(Integer value) {
        values.put("business_bonus_reward_position", value);
    }

    public void setBusinessCardValidFor(Long value) {
        values.put("business_card_valid_for", value);
    }

    public void setBusinessFeedbackMaxStamps(Integer value) {
        values.put("business_feedback_max_stamps", value);
    }

    public void setBusinessFeedbackStamps(Integer value) {
        values.put("business_feedback_stamps", value);
    }

    public void setBusinessStampDescription(String value) {
        values.put("business_stamp_description", value);
    }

    public void setBusinessStampFrequency(Long value) {
        values.put("business_stamp_frequency", value);
    }

    public void setBusinessNumberOfStampsOnCard(Integer value) {
        values.put("business_number_of_stamps_on_card", value);
    }

    public void setBusinessStampsToCollectForReferral(Integer value) {
        values.put("business_stamps_to_collect_for_referral", value);
    }

    public void setBusinessEchossBrandKey(String value) {
        values.put("business_echoss_brand_key", value);
    }

    public void setBusinessCategoryId(Integer value) {
        values.put("business_business_category_id", value);
    }

    public void setBusinessGroupId(Long value) {
        values.put("business_business_group_id", value);
    }

    public void setBusinessMembershipRewardReferralDescription(String value) {
        values.put("business_membership_reward_referral_description", value);
    }

    public void setBusinessBonusMembershipRewardStampsId(Long value) {
        values.put("business_bonus_membership_reward_stamps_id", value);
    }

    public void setBusinessBonusMembershipRewardStampsDescription(String value) {
        values.put("business_bonus_membership_reward_stamps_description", value);
    }

    public void setBusinessMembershipRewardStampsId(Long value) {
        values.put("business_membership_reward_stamps_id", value);
    }

    public void setBusinessMembershipRewardStampsDescription(String value) {
        values.put("business_membership_reward_stamps_description", value);
    }

    public void setGroupButtonImgUrl(String value) {
        values.put("group_button_img_url", value);
    }

    public void setLocalSyncedStatus(Integer value) {
        // The only local_ column with a setter here.
        values.put("local_synced_status", value);
    }


    /** A numeric column as the wallet's cursor reads it: an empty column gives 0. */
    private static Long orZero(Long value) {
        return value == null ? 0L : value;
    }

    /**
     * The Integer overload; Java picks between the two by the argument's static type, so
     * getAsInteger callers land here and keep an Integer result, while getAsLong callers get the
     * Long one with 0L.
     */
    private static Integer orZero(Integer value) {
        return value == null ? 0 : value;
    }
}
