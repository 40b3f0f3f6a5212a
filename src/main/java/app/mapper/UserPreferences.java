/*
 * Keeps the user's settings, sync checkpoints and pending-action values in a private
 * SharedPreferences file named "user", reached through one shared instance. initialize must run
 * once with a Context before getInstance is called, or getInstance throws IllegalStateException.
 * After that, every method works on the same static preferences object. Each setter or clear
 * method opens an editor, writes or removes one key and calls apply, and each getter reads one key
 * with a fixed default, so a key never set and a key cleared read the same. Latitude and longitude
 * are kept as their doubles' bit patterns in long entries.
 */
package app.mapper;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPreferences {

    /**
     * Created once by initialize and never replaced; getInstance hands out this object.
     */
    private static UserPreferences instance = null;
    /**
     * Static and assigned only together with instance in initialize, so it stays null until then;
     * getInstance refuses to return an instance before that.
     */
    private static SharedPreferences preferences;

    /**
     * Synchronized on the class together with getInstance, so two threads cannot both create an
     * instance. Only the first call has any effect, and a later call with another Context is
     * ignored. Only the returned SharedPreferences is kept, not the Context.
     */
    public static synchronized void initialize(Context context) {
        if(instance == null) {
            instance = new UserPreferences();
            preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        }
    }

    /**
     * Only checks and returns; it never creates the instance itself, so initialize has to have run
     * on some earlier path.
     */
    public static synchronized UserPreferences getInstance() {
        if (instance == null) {
            throw new IllegalStateException(UserPreferences.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * apply updates the in-memory map at once, so a getter on the next line sees the new value.
     * The file is written in the background with no failure reported, so a process killed before
     * that write can lose the value.
     */
    public void setMembershipStoreSyncedTimestamp(long timestamp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("membership_store_synced_timestamp", timestamp);
        editor.apply();
    }

    /**
     * Same effect as removeApprovedPointsTotal.
     */
    public void clearApprovedPointsTotal() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("approved_points_total");
        editor.apply();
    }

    /**
     * Ids and timestamps are stored as long. Writing 0 reads back the same as a cleared key, since
     * the getters default to 0.
     */
    public void setMembershipSyncedId(long id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("membership_synced_id", id);
        editor.apply();
    }

    /**
     * Removes the key outright, so any reader of ask_ble gets the default it passes.
     */
    public void clearAskBle() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("ask_ble");
        editor.apply();
    }

    public void setMembershipSyncedTimestamp(long timestamp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("membership_synced_timestamp", timestamp);
        editor.apply();
    }

    public void clearClaimSyncedTimestamp() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("claim_synced_timestamp");
        editor.apply();
    }

    /**
     * The key messages_last_messageID is mixed case and must match exactly here, in
     * getMessagesLastMessageId and in clearMessagesLastMessageId.
     */
    public void setMessagesLastMessageId(long messageId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("messages_last_messageID", messageId);
        editor.apply();
    }

    public void clearDeepLinkUrl() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("deep_link_url");
        editor.apply();
    }

    /**
     * The Long is unboxed for putLong, so a null argument throws NullPointerException and nothing
     * is written; clearProcessingBusiness is the way to drop the value.
     */
    public void setProcessingBusiness(Long processingBusiness) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("processing_business", processingBusiness);
        editor.apply();
    }

    public void clearEmail() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("email");
        editor.apply();
    }

    /**
     * Passing null to putString removes the key, so getProcessingQr then returns its default, the
     * same as after clearProcessingQr.
     */
    public void setProcessingQr(String qrText) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("processing_qr", qrText);
        editor.apply();
    }

    public void clearEngagementSyncedTimestamp() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("engagement_synced_timestamp");
        editor.apply();
    }

    /**
     * Stored as an int; getReferralState gives 0 when it is unset, so a stored 0 cannot be told
     * apart from no state.
     */
    public void setReferralState(int state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("referral_state", state);
        editor.apply();
    }

    public void clearFirebaseMessagingId() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("firebase_messaging_id");
        editor.apply();
    }

    /**
     * Writing true and clearing the key read the same, since getShowIntro defaults to true.
     */
    public void setShowIntro(boolean show) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("show_intro", show);
        editor.apply();
    }

    public void clearMembershipsLastMembershipRewardId() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("memberships_last_membership_rewardID");
        editor.apply();
    }

    /**
     * Kept apart from forced_logout_time; clearForcedLogout removes only this flag and leaves the
     * time in place.
     */
    public void setForcedLogout(boolean logout) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("forced_logout", logout);
        editor.apply();
    }

    /**
     * The key is spelled latidude here, as in setLatitude and getLatitude; all three must use the
     * same string, or the stored value survives the clear.
     */
    public void clearLatitude() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("latidude");
        editor.apply();
    }

    public void clearLongitude() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("longitude");
        editor.apply();
    }

    public void clearMembershipBalanceSyncedTimestamp() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("membership_balance_synced_timestamp");
        editor.apply();
    }

    /**
     * Each clear of a synced id or timestamp that has a getter makes that getter return 0, the
     * same value it gave before the first write.
     */
    public void clearPointSystemMembershipRewardsSyncedId() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("point_system_membership_rewards_synced_id");
        editor.apply();
    }

    public void clearPointSystemMembershipRewardsSyncedTimestamp() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("point_system_membership_rewards_synced_timestamp");
        editor.apply();
    }

    public void clearMembershipReferralPointSystemRewardsSyncedTimestamp() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("membership_referral_point_system_rewards_synced_timestamp");
        editor.apply();
    }

    public void clearMembershipReferralRewardsSyncedId() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("membership_referral_rewards_synced_id");
        editor.apply();
    }

    public void clearMembershipReferralRewardsSyncedTimestamp() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("membership_referral_rewards_synced_timestamp");
        editor.apply();
    }

    public void clearMembershipRewardsReceivedSyncedId() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("membership_rewards_received_synced_id");
        editor.apply();
    }

    public void clearMembershipRewardsSyncedTimestamp() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("membership_rewards_synced_timestamp");
        editor.apply();
    }

    public void clearMembershipStampSyncedId() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("membership_stamp_synced_id");
        editor.apply();
    }

    public void clearMembershipStampSyncedTimestamp() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("membership_stamp_synced_timestamp");
        editor.apply();
    }

    public void clearMembershipStoreSyncedId() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("membership_store_synced_id");
        editor.apply();
    }

    public void clearMembershipStoreSyncedTimestamp() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("membership_store_synced_timestamp");
        editor.apply();
    }

    /**
     * Removes only the id; the membership timestamp is a separate key, cleared by
     * clearMembershipSyncedTimestamp.
     */
    public void clearMembershipSyncedId() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("membership_synced_id");
        editor.apply();
    }

    public void clearMembershipSyncedTimestamp() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("membership_synced_timestamp");
        editor.apply();
    }

    public void clearMembershipTransactionSyncedTimestamp() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("membership_transaction_synced_timestamp");
        editor.apply();
    }

    public void clearMessagesLastMessageId() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("messages_last_messageID");
        editor.apply();
    }

    public void clearName() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("name");
        editor.apply();
    }

    public void clearUserProfile() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("user_profile");
        editor.apply();
    }

    public void removeApprovedPointsTotal() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("approved_points_total");
        editor.apply();
    }

    public void clearPhotoStored() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("photo_stored");
        editor.apply();
    }

    public void clearPhotoUrl() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("photo_url");
        editor.apply();
    }

    public void clearProcessingBusiness() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("processing_business");
        editor.apply();
    }

    public void clearProcessingQr() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("processing_qr");
        editor.apply();
    }

    public void clearRewardSyncedTimestamp() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("reward_synced_timestamp");
        editor.apply();
    }

    /**
     * After removal getShowIntro reads true again, not false.
     */
    public void clearShowIntro() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("show_intro");
        editor.apply();
    }

    public void clearForcedLogout() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("forced_logout");
        editor.apply();
    }

    /**
     * A null url removes the key, and getDeepLinkUrl then returns its default, the same as after
     * clearDeepLinkUrl.
     */
    public void setDeepLinkUrl(String deepLinkUrl) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("deep_link_url", deepLinkUrl);
        editor.apply();
    }

    public void setFirebaseMessagingId(String firebaseMessagingId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("firebase_messaging_id", firebaseMessagingId);
        editor.apply();
    }

    /**
     * getForcedLogoutTime returns 0 when this was never written.
     */
    public void setForcedLogoutTime(long forcedLogoutTime) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("forced_logout_time", forcedLogoutTime);
        editor.apply();
    }

    public void setReferralBusinessId(String referralBusinessId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("referral_business_id", referralBusinessId);
        editor.apply();
    }

    public void setReferralUserKey(String referralUserKey) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("referral_user_key", referralUserKey);
        editor.apply();
    }

    /**
     * SharedPreferences has no double type and a float would lose precision, so the double's 64
     * bits are stored unchanged as a long. For example, 1.5 is kept as 0x3FF8000000000000 and read
     * back as exactly 1.5.
     */
    public void setLatitude(double latitude) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("latidude", Double.doubleToRawLongBits(latitude));
        editor.apply();
    }

    /**
     * Uses the same bit encoding as setLatitude, under the key longitude.
     */
    public void setLongitude(double longitude) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("longitude", Double.doubleToRawLongBits(longitude));
        editor.apply();
    }

    public void setPointSystemMembershipRewardsSyncedId(long pointSystemMembershipRewardsSyncedId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("point_system_membership_rewards_synced_id", pointSystemMembershipRewardsSyncedId);
        editor.apply();
    }

    public void setPointSystemMembershipRewardsSyncedTimestamp(long pointSystemMembershipRewardsSyncedTimestamp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("point_system_membership_rewards_synced_timestamp", pointSystemMembershipRewardsSyncedTimestamp);
        editor.apply();
    }

    /**
     * Writes the referral rewards key, the one read by getMembershipReferralRewardsSyncedId and
     * removed by clearMembershipReferralRewardsSyncedId.
     */
    public void setMembershipReferralRewardsSyncedId(long membershipRewardsSyncedId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("membership_referral_rewards_synced_id", membershipRewardsSyncedId);
        editor.apply();
    }

    public void setMembershipReferralRewardsSyncedTimestamp(long membershipRewardsSyncedTimestamp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("membership_referral_rewards_synced_timestamp", membershipRewardsSyncedTimestamp);
        editor.apply();
    }

    public void setMembershipRewardsReceivedSyncedId(long membershipRewardsReceivedSyncedId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("membership_rewards_received_synced_id", membershipRewardsReceivedSyncedId);
        editor.apply();
    }

    public void setMembershipRewardsSyncedTimestamp(long membershipRewardsSyncedTimestamp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("membership_rewards_synced_timestamp", membershipRewardsSyncedTimestamp);
        editor.apply();
    }

    public void setMembershipStampSyncedId(long membershipStampSyncedId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("membership_stamp_synced_id", membershipStampSyncedId);
        editor.apply();
    }

    public void setMembershipStampSyncedTimestamp(long membershipStampSyncedTimestamp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("membership_stamp_synced_timestamp", membershipStampSyncedTimestamp);
        editor.apply();
    }

    public void setMembershipStoreSyncedId(long membershipStoreSyncedId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("membership_store_synced_id", membershipStoreSyncedId);
        editor.apply();
    }

    /**
     * Returns the default when the key is absent. The stored value is never null, since putString
     * with null removes the key instead.
     */
    public String getDeepLinkUrl() {
        return preferences.getString("deep_link_url", "");
    }

    public String getFirebaseMessagingId() {
        return preferences.getString("firebase_messaging_id", "");
    }

    public long getForcedLogoutTime() {
        return preferences.getLong("forced_logout_time", 0l);
    }

    /**
     * Unlike the other string getters, this one and getReferralUserKey give "0" for an absent key,
     * so a caller testing for no referral must compare with "0".
     */
    public String getReferralBusinessId() {
        return preferences.getString("referral_business_id", "0");
    }

    public String getReferralUserKey() {
        return preferences.getString("referral_user_key", "0");
    }

    public double getLatitude() {
        // The default is the bit pattern of 0.0, so an unset or cleared latitude reads as 0.0 and
        // cannot be told apart from a stored 0.0. If the key held a type other than long, getLong
        // would throw ClassCastException.
        return Double.longBitsToDouble(preferences.getLong("latidude", Double.doubleToLongBits(0.0)));
    }

    public double getLongitude() {
        return Double.longBitsToDouble(preferences.getLong("longitude", Double.doubleToLongBits(0.0)));
    }

    /**
     * Sync ids and timestamps read 0 when never written or after their clear method.
     */
    public long getPointSystemMembershipRewardsSyncedId() {
        return preferences.getLong("point_system_membership_rewards_synced_id", 0l);
    }

    public long getPointSystemMembershipRewardsSyncedTimestamp() {
        return preferences.getLong("point_system_membership_rewards_synced_timestamp", 0l);
    }

    public long getMembershipReferralRewardsSyncedId() {
        return preferences.getLong("membership_referral_rewards_synced_id", 0l);
    }

    public long getMembershipReferralRewardsSyncedTimestamp() {
        return preferences.getLong("membership_referral_rewards_synced_timestamp", 0l);
    }

    public long getMembershipRewardsReceivedSyncedId() {
        return preferences.getLong("membership_rewards_received_synced_id", 0l);
    }

    public long getMembershipRewardsSyncedTimestamp() {
        return preferences.getLong("membership_rewards_synced_timestamp", 0l);
    }

    public long getMembershipStampSyncedId() {
        return preferences.getLong("membership_stamp_synced_id", 0l);
    }

    public long getMembershipStampSyncedTimestamp() {
        return preferences.getLong("membership_stamp_synced_timestamp", 0l);
    }

    public long getMembershipStoreSyncedId() {
        return preferences.getLong("membership_store_synced_id", 0l);
    }

    public long getMembershipStoreSyncedTimestamp() {
        return preferences.getLong("membership_store_synced_timestamp", 0l);
    }

    public long getMembershipSyncedId() {
        return preferences.getLong("membership_synced_id", 0l);
    }

    public long getMembershipSyncedTimestamp() {
        return preferences.getLong("membership_synced_timestamp", 0l);
    }

    public long getMessagesLastMessageId() {
        return preferences.getLong("messages_last_messageID", 0l);
    }

    /**
     * Returns a boxed Long that is never null; the int default 0 is widened to long, so an absent
     * key gives 0.
     */
    public Long getProcessingBusiness() {
        return preferences.getLong("processing_business", 0);
    }

    public String getProcessingQr() {
        return preferences.getString("processing_qr", "");
    }

    public int getReferralState() {
        return preferences.getInt("referral_state", 0);
    }

    /**
     * Defaults to true, so on a fresh install, or after clearShowIntro, this reads true until
     * setShowIntro(false) is written.
     */
    public boolean getShowIntro() {
        return preferences.getBoolean("show_intro", true);
    }

    /**
     * Reads false when the flag was never written or was removed by clearForcedLogout.
     */
    public boolean getForcedLogout() {
        return preferences.getBoolean("forced_logout", false);
    }
}
