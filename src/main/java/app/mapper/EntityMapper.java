/*
 * Turns server models, loyalty entities and voucher or reward items into StampCard, Stamp, Store,
 * MembershipRewardReceived and MembershipReward objects. The three stamp-card entry points each
 * hand their input and its business object to one private builder, and the two stamp entry points
 * do the same with their store object. Those builders read values by JSON key through the asLong,
 * asInteger, rewardId and rewardDescription helpers. The store, voucher and reward-item
 * conversions use typed getters instead of keys. No method keeps state between calls.
 */
package app.mapper;

import com.google.api.client.json.GenericJson;

import app.api.model.MembershipDetails;
import app.api.model.StampCalibration;
import app.api.model.Voucher;
import app.data.MembershipReward;
import app.data.MembershipRewardReceived;
import app.data.Stamp;
import app.data.StampCard;
import app.data.Store;
import app.loyalty.LoyaltyCard;
import app.loyalty.RewardItem;
import app.loyalty.StampEntity;
import app.loyalty.StoreEntity;
import app.model.Membership;

/**
 * Static converters from API models, network DTOs and persistence entities into the app's data
 * classes. Each method builds a new target object and copies fields one by one, so a field added
 * to a source type is not carried over until a setter call for it is added here.
 * <p>
 * The server's membership, business, store and stamp models come in several classes with the
 * same JSON keys, so each kind is read here by those keys.
 */
public class EntityMapper {

    /**
     * Reads the card's own fields from the details object and the business fields from its
     * business DTO. Both must be non-null, or the first get on them throws NullPointerException.
     */
    public static StampCard toStampCardFromDetails (final MembershipDetails input, final Integer position) {
        return toStampCard(input, input.getBusinessDTO(), position);
    }

    /**
     * Copies the same fields with the same defaults as toStampCardFromDetails, but from a
     * transaction's or voucher's membership.
     */
    public static StampCard toStampCardFromMembership (final Membership input, final Integer position) {
        return toStampCard(input, input.getBusinessDTO(), position);
    }

    /**
     * Same mapping for a locally stored loyalty card, whose business DTO supplies the business
     * fields. The last argument is copied as-is into the sync status, not read from the entity.
     */
    public static StampCard toStampCardFromEntity (final LoyaltyCard input, final Integer position) {
        return toStampCard(input, input.getBusinessDTO(), position);
    }

    /**
     * Card and business share several keys, such as bonusRewardPosition, numberOfStampsOnCard and
     * the two reward objects. Each is read from input for the card setter and from business for
     * the matching Business setter, so the two values can differ. A key missing from either map
     * comes back from get as null and is passed on as null. A value of the wrong JSON type, such
     * as a string where a number is expected, makes its cast throw ClassCastException.
     */
    private static StampCard toStampCard(GenericJson input, GenericJson business, Integer position) {
        StampCard result = new StampCard();
        result.setType((String) input.get("type"));
        result.setNotificationsLimit(asInteger(input.get("notificationsLimit")));
        result.setPrivateMemberId(asInteger(input.get("privateMember")));
        result.setMembershipStatusId(asInteger(input.get("status")));
        result.setUpdateDate(asLong(input.get("updateDate")));
        result.setBonusRewardPosition(asInteger(input.get("bonusRewardPosition")));
        result.setCardExpiryDate(asLong(input.get("cardExpiryDate")));
        result.setFeedbackLastDate(asLong(input.get("feedbackLastDate")));
        result.setFeedbackStampsReceived(asInteger(input.get("feedbackStampsReceived")));
        result.setNumberOfStampsOnCard(asInteger(input.get("numberOfStampsOnCard")));
        result.setRewardsBalance(asInteger(input.get("rewardsBalance")));
        result.setStampLastDate(asLong(input.get("stampLastDate")));
        result.setStampsReceived(asInteger(input.get("stampsReceived")));
        result.setPointsBalance(asLong(input.get("pointsBalance")));
        result.setPointsReceivedAfterLastFeedback(asLong(input.get("pointsReceivedAfterLastFeedback")));
        result.setTotalPointsReceived(asLong(input.get("totalPointsReceived")));
        result.setTotalStampsReceived(asLong(input.get("totalStampsReceived")));
        result.setBusinessId(asLong(business.get("id")));
        result.setEndUserId((String) input.get("endUserID"));
        // A missing reward becomes id 0 and an empty description rather than null, so a zero id
        // here means there is no such reward.
        result.setBonusMembershipRewardStampsId(rewardId(input.get("bonusMembershipRewardStamps")));
        result.setBonusMembershipRewardStampsDescription(rewardDescription(input.get("bonusMembershipRewardStamps")));
        result.setMembershipRewardStampsId(rewardId(input.get("membershipRewardStamps")));
        result.setMembershipRewardStampsDescription(rewardDescription(input.get("membershipRewardStamps")));
        result.setBusinessName((String) business.get("name"));
        result.setBusinessBookingUrl((String) business.get("bookingUrl"));
        result.setBusinessLogoUrl((String) business.get("businessLogoURL"));
        result.setBusinessBackgroundUrl((String) business.get("businessBackgroundURL"));
        result.setBusinessDescription((String) business.get("description"));
        result.setBusinessMainTextColor((String) business.get("mainTextColor"));
        result.setBusinessBackgroundColor((String) business.get("backgroundColor"));
        result.setBusinessSecondaryColor((String) business.get("secondaryColor"));
        result.setBusinessActivateFacebook(asInteger(business.get("activateFacebook")));
        result.setBusinessActivateInstagram(asInteger(business.get("activateInstagram")));
        result.setBusinessFeedbackFrequency(asLong(business.get("feedbackFrequency")));
        result.setBusinessFeedbackPoints(asInteger(business.get("feedbackPoints")));
        result.setBusinessFeedbackReactivationPoints(asLong(business.get("feedbackReactivationPoints")));
        result.setBusinessPointsPerCurrency(asInteger(business.get("pointsPerCurrency")));
        result.setBusinessPointsToCollectForReferral(asInteger(business.get("pointsToCollectForReferral")));
        result.setBusinessWhenPointsAreCollected((String) business.get("whenPointsAreCollected"));
        result.setBusinessAvgCurrencyCollectedPerStamp(asInteger(business.get("avgCurrencyCollectedPerStamp")));
        result.setBusinessBonusRewardPosition(asInteger(business.get("bonusRewardPosition")));
        result.setBusinessCardValidFor(asLong(business.get("cardValidFor")));
        result.setBusinessFeedbackMaxStamps(asInteger(business.get("feedbackMaxStamps")));
        result.setBusinessFeedbackStamps(asInteger(business.get("feedbackStamps")));
        result.setBusinessStampDescription((String) business.get("stampDescription"));
        // no frequency keeps the column's default of -1: stamps may be collected at any time
        if (business.get("stampFrequency") != null) {
            result.setBusinessStampFrequency(asLong(business.get("stampFrequency")));
        }
        result.setBusinessNumberOfStampsOnCard(asInteger(business.get("numberOfStampsOnCard")));
        result.setBusinessStampsToCollectForReferral(asInteger(business.get("stampsToCollectForReferral")));
        result.setBusinessEchossBrandKey((String) business.get("echossBrandKey"));
        // Unlike the reward fields, these keys must hold plain numbers; an object here makes the
        // Number cast throw ClassCastException.
        result.setBusinessCategoryId(asInteger(business.get("businessCategory")));
        result.setBusinessGroupId(asLong(business.get("businessGroup")));
        result.setBusinessMembershipRewardReferralDescription(rewardDescription(business.get("membershipRewardReferral")));
        result.setBusinessBonusMembershipRewardStampsId(rewardId(business.get("bonusMembershipRewardStamps")));
        result.setBusinessBonusMembershipRewardStampsDescription(rewardDescription(business.get("bonusMembershipRewardStamps")));
        result.setBusinessMembershipRewardStampsId(rewardId(business.get("membershipRewardStamps")));
        result.setBusinessMembershipRewardStampsDescription(rewardDescription(business.get("membershipRewardStamps")));
        result.setGroupButtonImgUrl((String) business.get("businessGroupImageUrl"));
        // The caller supplies the sync state: 1 when the card is as the server has it, 0 when its
        // settings still have to be sent.
        result.setLocalSyncedStatus(position);
        return result;
    }

    /** A reward given as an object ({id, description}) or, in some business models, as its id. */
    private static Long rewardId(Object reward) {
        // For example, {id: 12, description: ...} gives 12 from the nested id, a bare 12 gives 12
        // directly and an absent key gives 0. An object without an id gives null, not 0.
        if (reward instanceof GenericJson) {
            return asLong(((GenericJson) reward).get("id"));
        }
        return reward != null ? asLong(reward) : 0L;
    }

    /**
     * Only the object form carries a description, so a reward sent as a bare id yields an empty
     * description while rewardId still returns its id. An object with no description key yields
     * null.
     */
    private static String rewardDescription(Object reward) {
        return reward instanceof GenericJson ? (String) ((GenericJson) reward).get("description") : "";
    }

    /**
     * Accepts any Number type the JSON parser produced. longValue drops a fraction, so 2.9 becomes
     * 2, and null passes through so a missing key is not turned into 0.
     */
    private static Long asLong(Object number) {
        return number == null ? null : ((Number) number).longValue();
    }

    /**
     * intValue keeps only the low 32 bits, so 3000000000 becomes -1294967296; fields read with
     * this helper rely on values within int range.
     */
    private static Integer asInteger(Object number) {
        return number == null ? null : ((Number) number).intValue();
    }

    /**
     * The stamp's business and store ids come from its store DTO, which must be non-null, as must
     * that store's business DTO.
     */
    public static Stamp toStampFromEntity (final StampEntity input) {
        return toStamp(input, input.getStoreDTO());
    }

    /**
     * Same mapping for a calibration sent by the server; its store DTO supplies the ids.
     */
    public static Stamp toStampFromCalibration (final StampCalibration input) {
        return toStamp(input, input.getStoreDTO());
    }

    /**
     * The five points, the scale and the two thresholds are cast straight to Double. Each must be
     * absent, which gives null, or a floating-point value. A value held as another Number type,
     * such as Long, makes the cast throw ClassCastException.
     */
    private static Stamp toStamp(GenericJson input, StoreEntity store) {
        Stamp result = new Stamp();
        result.setStampId(asLong(input.get("id")));
        // The business id is taken from the store's business, not from the stamp's own keys.
        result.setBusinessId(store.getBusinessDTO().getId());
        result.setStoreId(store.getId());
        result.setStatus(asInteger(input.get("status")));
        result.setUpdateDate(asLong(input.get("updateDate")));
        result.setFirstX((Double) input.get("point1X"));
        result.setFirstY((Double) input.get("point1Y"));
        result.setSecondX((Double) input.get("point2X"));
        result.setSecondY((Double) input.get("point2Y"));
        result.setThirdX((Double) input.get("point3X"));
        result.setThirdY((Double) input.get("point3Y"));
        result.setFourthX((Double) input.get("point4X"));
        result.setFourthY((Double) input.get("point4Y"));
        result.setFifthX((Double) input.get("point5X"));
        result.setFifthY((Double) input.get("point5Y"));
        result.setScaleLength((Double) input.get("scale"));
        result.setPointTolerance((Double) input.get("pointThreshold"));
        result.setTotalTolerance((Double) input.get("totalThreshold"));
        return result;
    }

    /**
     * Copies through typed getters with no conversion. The business key is the id of the store's
     * business DTO, which must be non-null.
     */
    public static Store toStoreFromEntity (final StoreEntity input) {
        Store result = new Store();
        result.setStoreId(input.getId());
        result.setBusinessKey(input.getBusinessDTO().getId());
        result.setOpeningTimes(input.getOpenTimes());
        result.setAddress(input.getAddress());
        result.setPhone(input.getPhone());
        result.setWebsite(input.getWebsite());
        result.setEmail(input.getEmail());
        result.setLatitude(input.getLatitude());
        result.setLongitude(input.getLongitude());
        result.setName(input.getName());
        result.setFacebookPageId(input.getFacebookPostUrl());
        result.setInstagramUsername(input.getInstagramTags());
        result.setStatus(input.getStatus());
        result.setUpdateDate(input.getUpdateDate());
        result.setEchossMerchantKey(input.getEchossMerchantKey());
        return result;
    }

    /**
     * Dispatches on the voucher type, which must be non-null because equals is called on it. A
     * Referral_QR voucher takes the referral reward and the referrer's membership in place of its
     * own. A Points_QR voucher uses the points reward and its own membership, and a type starting
     * with Stamps_ uses the stamps reward. Any other type sets no reward.
     */
    public static MembershipRewardReceived toRewardReceivedFromVoucher (final Voucher input) {
        MembershipRewardReceived coupon = new MembershipRewardReceived();
        coupon.setServerId(input.getId());
        // the reward and membership are read from different parts of the voucher depending on its type
        app.api.model.Reward reward = null;
        app.api.model.Membership membership = input.getMembership();
        if (input.getType().equals("Points_QR")) {
            reward = input.getMembershipRewardPoints();
        } else if (input.getType().equals("Referral_QR")) {
            reward = input.getMembershipRewardReferral();
            membership = input.getReferrerMembership();
        } else if (input.getType().startsWith("Stamps_")) {
            reward = input.getMembershipRewardStamps();
        }
        // A null reward, from an unmatched type or a voucher without that reward, leaves the
        // reward id and description unset instead of failing.
        if (reward != null) {
            coupon.setRewardId(reward.getId());
            coupon.setRewardDescription(reward.getDescription());
        }
        // A membership without a business DTO makes getBusinessDTO().getName() throw
        // NullPointerException.
        if (membership != null) {
            coupon.setEndUserId(membership.getEndUserID());
            coupon.setBusinessName(membership.getBusinessDTO().getName());
            coupon.setBusinessId(membership.getBusinessDTO().getId());
        }
        // These are copied for every voucher type, matched or not.
        coupon.setVoucherCode(input.getVoucherCode());
        coupon.setCreationDate(input.getCreationDate());
        coupon.setRewardExpiryDate(input.getRewardExpiryDate());
        coupon.setStatus(input.getStatus());
        coupon.setUpdateDate(input.getUpdateDate());
        coupon.setType(input.getType());
        return coupon;
    }

    /**
     * Plain field copy; the item's id is kept as serverId.
     */
    public static MembershipReward toRewardFromItem (final RewardItem input) {
        MembershipReward result = new MembershipReward();
        result.setServerId(input.getId());
        result.setBusinessId(input.getBusinessID());
        result.setDescription(input.getDescription());
        result.setPointsRequiredToUnlock(input.getPointsRequiredToUnlock());
        result.setType(input.getType());
        result.setStatus(input.getStatus());
        result.setCreationDate(input.getCreationDate());
        result.setUpdateDate(input.getUpdateDate());
        return result;
    }

}
