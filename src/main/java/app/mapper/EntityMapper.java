package app.mapper;

import app.api.model.MembershipDetails;
import app.api.model.StampCalibration;
import api.StoreDTO;
import app.api.model.Voucher;
import app.data.MembershipReward;
import app.data.MembershipRewardReceived;
import app.data.Stamp;
import app.data.StampCard;
import app.data.Store;
import entity.MembershipEntity;
import entity.RewardItem;
import entity.StampEntity;
import entity.StoreEntity;
import app.model.Membership3;

/**
 * Static converters from API models, network DTOs and persistence entities into the app's data
 * classes. Each method builds a new target object and copies fields one by one, so a field added
 * to a source type is not carried over until a setter call for it is added here.
 */
public class EntityMapper {

    /**
     * Flattens a membership and its business into one StampCard row. The input and its business
     * DTO must both be non-null, because the business DTO is dereferenced for every business field
     * without a check.
     */
    public static StampCard toStampCardFromDetails (final MembershipDetails input, final Integer position) {
        StampCard result = new StampCard();
        result.setType(input.getType());
        result.setNotificationsLimit(input.getNotificationsLimit());
        result.setPrivateMember(input.getPrivateMember());
        result.setStatus(input.getStatus());
        result.setUpdateDate(input.getUpdateDate());
        result.setBonusRewardPosition(input.getBonusRewardPosition());
        result.setCardExpiryDate(input.getCardExpiryDate());
        result.setFeedbackLastDate(input.getFeedbackLastDate());
        result.setFeedbackStampsReceived(input.getFeedbackStampsReceived());
        result.setNumberOfStampsOnCard(input.getNumberOfStampsOnCard());
        result.setRewardsBalance(input.getRewardsBalance());
        result.setStampLastDate(input.getStampLastDate());
        result.setStampsReceived(input.getStampsReceived());
        result.setPointsBalance(input.getPointsBalance());
        result.setPointsReceivedAfterLastFeedback(input.getPointsReceivedAfterLastFeedback());
        result.setTotalStampsReceived(input.getTotalStampsReceived());
        result.setBusinessId(input.getBusinessDTO().getId());
        result.setEndUserID(input.getEndUserID());
        // A missing bonus reward becomes id 0 and an empty name rather than null, so a zero id
        // here means there is no bonus reward.
        result.setBonusMembershipRewardStampsId(input.getBonusMembershipRewardStamps() != null ? input.getBonusMembershipRewardStamps().getId() : 0);
        result.setBonusMembershipRewardStampsName(input.getBonusMembershipRewardStamps() != null ? input.getBonusMembershipRewardStamps().getName() : "" );
        // Uses the same fallback as the bonus reward: id 0 and an empty name when the membership
        // has no stamp reward.
        result.setMembershipRewardStampsId(input.getMembershipRewardStamps() != null ? input.getMembershipRewardStamps().getId() : 0);
        result.setMembershipRewardStampsName(input.getMembershipRewardStamps() != null ? input.getMembershipRewardStamps().getName() : "");
        // Seeded from the same total as totalStampsReceived, so both start equal at mapping time.
        // For example, a source total of 12 sets both fields to 12.
        result.setInitialTotalStampsReceived(input.getTotalStampsReceived());
        result.setBusinessOpeningHours(input.getBusinessDTO().getOpeningHours());
        result.setBusinessCoverPhotoUrl(input.getBusinessDTO().getCoverPhotoUrl());
        result.setBusinessHomepageUrl(input.getBusinessDTO().getHomepageUrl());
        result.setBusinessCurrency(input.getBusinessDTO().getCurrency());
        result.setBusinessLatitude(input.getBusinessDTO().getLatitude());
        result.setBusinessPrimaryColor(input.getBusinessDTO().getPrimaryColor());
        result.setBusinessCity(input.getBusinessDTO().getCity());
        result.setBusinessStreet(input.getBusinessDTO().getStreet());
        result.setBusinessAddress(input.getBusinessDTO().getAddress());
        result.setBusinessBackgroundColor(input.getBusinessDTO().getBackgroundColor());
        result.setBusinessLongitude(input.getBusinessDTO().getLongitude());
        result.setBusinessPhone(input.getBusinessDTO().getPhone());
        result.setBusinessPointsEnabled(input.getBusinessDTO().getPointsEnabled());
        result.setBusinessStampsEnabled(input.getBusinessDTO().getStampsEnabled());
        result.setBusinessState(input.getBusinessDTO().getState());
        result.setBusinessWebsite(input.getBusinessDTO().getWebsite());
        result.setBusinessCategory(input.getBusinessDTO().getCategory());
        result.setBusinessCountry(input.getBusinessDTO().getCountry());
        result.setBusinessInstagramUrl(input.getBusinessDTO().getInstagramUrl());
        result.setBusinessName(input.getBusinessDTO().getName());
        result.setBusinessPostalCode(input.getBusinessDTO().getPostalCode());
        result.setBusinessTextColor(input.getBusinessDTO().getTextColor());
        result.setBusinessTimezone(input.getBusinessDTO().getTimezone());
        result.setBusinessSecondaryColor(input.getBusinessDTO().getSecondaryColor());
        result.setBusinessTwitterUrl(input.getBusinessDTO().getTwitterUrl());
        result.setBusinessLogoUrl(input.getBusinessDTO().getLogoUrl());
        result.setBusinessDescription(input.getBusinessDTO().getDescription());
        result.setBusinessEmail(input.getBusinessDTO().getEmail());
        // Only the referral reward's name is copied; unlike the check-in and registration rewards,
        // no referral reward id is set on the card.
        result.setBusinessReferralRewardName(input.getBusinessDTO().getReferralReward() != null ? input.getBusinessDTO().getReferralReward().getName() : "");
        // Reward objects on the business are optional. A missing reward maps to id 0 with an empty
        // name, so the card never holds null for these pairs.
        result.setBusinessCheckInRewardId(input.getBusinessDTO().getCheckInReward() != null ? input.getBusinessDTO().getCheckInReward().getId() : 0);
        result.setBusinessCheckInRewardName(input.getBusinessDTO().getCheckInReward() != null ? input.getBusinessDTO().getCheckInReward().getName() : "");
        result.setBusinessRegistrationRewardId(input.getBusinessDTO().getRegistrationReward() != null ? input.getBusinessDTO().getRegistrationReward().getId() : 0);
        result.setBusinessRegistrationRewardName(input.getBusinessDTO().getRegistrationReward() != null ? input.getBusinessDTO().getRegistrationReward().getName() : "");
        result.setBusinessFacebookUrl(input.getBusinessDTO().getFacebookUrl());
        // The caller supplies the position; it is stored unchanged and nothing here checks it
        // against other cards.
        result.setPosition(position);
        return result;
    }

    /**
     * Copies the same fields with the same defaults as toStampCardFromDetails, but from a
     * Membership3. Keep the three StampCard builders in step when a field changes in any of them.
     */
    public static StampCard toStampCardFromMembership (final Membership3 input, final Integer position) {
        StampCard result = new StampCard();
        result.setType(input.getType());
        result.setNotificationsLimit(input.getNotificationsLimit());
        result.setPrivateMember(input.getPrivateMember());
        result.setStatus(input.getStatus());
        result.setUpdateDate(input.getUpdateDate());
        result.setBonusRewardPosition(input.getBonusRewardPosition());
        result.setCardExpiryDate(input.getCardExpiryDate());
        result.setFeedbackLastDate(input.getFeedbackLastDate());
        result.setFeedbackStampsReceived(input.getFeedbackStampsReceived());
        result.setNumberOfStampsOnCard(input.getNumberOfStampsOnCard());
        result.setRewardsBalance(input.getRewardsBalance());
        result.setStampLastDate(input.getStampLastDate());
        result.setStampsReceived(input.getStampsReceived());
        result.setPointsBalance(input.getPointsBalance());
        result.setPointsReceivedAfterLastFeedback(input.getPointsReceivedAfterLastFeedback());
        result.setTotalStampsReceived(input.getTotalStampsReceived());
        result.setBusinessId(input.getBusinessDTO().getId());
        result.setEndUserID(input.getEndUserID());
        result.setBonusMembershipRewardStampsId(input.getBonusMembershipRewardStamps() != null ? input.getBonusMembershipRewardStamps().getId() : 0);
        result.setBonusMembershipRewardStampsName(input.getBonusMembershipRewardStamps() != null ? input.getBonusMembershipRewardStamps().getName() : "" );
        result.setMembershipRewardStampsId(input.getMembershipRewardStamps() != null ? input.getMembershipRewardStamps().getId() : 0);
        result.setMembershipRewardStampsName(input.getMembershipRewardStamps() != null ? input.getMembershipRewardStamps().getName() : "");
        result.setInitialTotalStampsReceived(input.getTotalStampsReceived());
        result.setBusinessOpeningHours(input.getBusinessDTO().getOpeningHours());
        result.setBusinessCoverPhotoUrl(input.getBusinessDTO().getCoverPhotoUrl());
        result.setBusinessHomepageUrl(input.getBusinessDTO().getHomepageUrl());
        result.setBusinessCurrency(input.getBusinessDTO().getCurrency());
        result.setBusinessLatitude(input.getBusinessDTO().getLatitude());
        result.setBusinessPrimaryColor(input.getBusinessDTO().getPrimaryColor());
        result.setBusinessCity(input.getBusinessDTO().getCity());
        result.setBusinessStreet(input.getBusinessDTO().getStreet());
        result.setBusinessAddress(input.getBusinessDTO().getAddress());
        result.setBusinessBackgroundColor(input.getBusinessDTO().getBackgroundColor());
        result.setBusinessLongitude(input.getBusinessDTO().getLongitude());
        result.setBusinessPhone(input.getBusinessDTO().getPhone());
        result.setBusinessPointsEnabled(input.getBusinessDTO().getPointsEnabled());
        result.setBusinessStampsEnabled(input.getBusinessDTO().getStampsEnabled());
        result.setBusinessState(input.getBusinessDTO().getState());
        result.setBusinessWebsite(input.getBusinessDTO().getWebsite());
        result.setBusinessCategory(input.getBusinessDTO().getCategory());
        result.setBusinessCountry(input.getBusinessDTO().getCountry());
        result.setBusinessInstagramUrl(input.getBusinessDTO().getInstagramUrl());
        result.setBusinessName(input.getBusinessDTO().getName());
        result.setBusinessPostalCode(input.getBusinessDTO().getPostalCode());
        result.setBusinessTextColor(input.getBusinessDTO().getTextColor());
        result.setBusinessTimezone(input.getBusinessDTO().getTimezone());
        result.setBusinessSecondaryColor(input.getBusinessDTO().getSecondaryColor());
        result.setBusinessTwitterUrl(input.getBusinessDTO().getTwitterUrl());
        result.setBusinessLogoUrl(input.getBusinessDTO().getLogoUrl());
        result.setBusinessDescription(input.getBusinessDTO().getDescription());
        result.setBusinessEmail(input.getBusinessDTO().getEmail());
        result.setBusinessReferralRewardName(input.getBusinessDTO().getReferralReward() != null ? input.getBusinessDTO().getReferralReward().getName() : "");
        result.setBusinessCheckInRewardId(input.getBusinessDTO().getCheckInReward() != null ? input.getBusinessDTO().getCheckInReward().getId() : 0);
        result.setBusinessCheckInRewardName(input.getBusinessDTO().getCheckInReward() != null ? input.getBusinessDTO().getCheckInReward().getName() : "");
        result.setBusinessRegistrationRewardId(input.getBusinessDTO().getRegistrationReward() != null ? input.getBusinessDTO().getRegistrationReward().getId() : 0);
        result.setBusinessRegistrationRewardName(input.getBusinessDTO().getRegistrationReward() != null ? input.getBusinessDTO().getRegistrationReward().getName() : "");
        result.setBusinessFacebookUrl(input.getBusinessDTO().getFacebookUrl());
        result.setPosition(position);
        return result;
    }

    /**
     * Performs the entity-side version of the same StampCard mapping. It has the same null rules:
     * the input and its business DTO are required, and the reward objects are optional.
     */
    public static StampCard toStampCardFromEntity (final MembershipEntity input, final Integer position) {
        StampCard result = new StampCard();
        result.setType(input.getType());
        result.setNotificationsLimit(input.getNotificationsLimit());
        result.setPrivateMember(input.getPrivateMember());
        result.setStatus(input.getStatus());
        result.setUpdateDate(input.getUpdateDate());
        result.setBonusRewardPosition(input.getBonusRewardPosition());
        result.setCardExpiryDate(input.getCardExpiryDate());
        result.setFeedbackLastDate(input.getFeedbackLastDate());
        result.setFeedbackStampsReceived(input.getFeedbackStampsReceived());
        result.setNumberOfStampsOnCard(input.getNumberOfStampsOnCard());
        result.setRewardsBalance(input.getRewardsBalance());
        result.setStampLastDate(input.getStampLastDate());
        result.setStampsReceived(input.getStampsReceived());
        result.setPointsBalance(input.getPointsBalance());
        result.setPointsReceivedAfterLastFeedback(input.getPointsReceivedAfterLastFeedback());
        result.setTotalStampsReceived(input.getTotalStampsReceived());
        result.setBusinessId(input.getBusinessDTO().getId());
        result.setEndUserID(input.getEndUserID());
        result.setBonusMembershipRewardStampsId(input.getBonusMembershipRewardStamps() != null ? input.getBonusMembershipRewardStamps().getId() : 0);
        result.setBonusMembershipRewardStampsName(input.getBonusMembershipRewardStamps() != null ? input.getBonusMembershipRewardStamps().getName() : "" );
        result.setMembershipRewardStampsId(input.getMembershipRewardStamps() != null ? input.getMembershipRewardStamps().getId() : 0);
        result.setMembershipRewardStampsName(input.getMembershipRewardStamps() != null ? input.getMembershipRewardStamps().getName() : "");
        result.setInitialTotalStampsReceived(input.getTotalStampsReceived());
        result.setBusinessOpeningHours(input.getBusinessDTO().getOpeningHours());
        result.setBusinessCoverPhotoUrl(input.getBusinessDTO().getCoverPhotoUrl());
        result.setBusinessHomepageUrl(input.getBusinessDTO().getHomepageUrl());
        result.setBusinessCurrency(input.getBusinessDTO().getCurrency());
        result.setBusinessLatitude(input.getBusinessDTO().getLatitude());
        result.setBusinessPrimaryColor(input.getBusinessDTO().getPrimaryColor());
        result.setBusinessCity(input.getBusinessDTO().getCity());
        result.setBusinessStreet(input.getBusinessDTO().getStreet());
        result.setBusinessAddress(input.getBusinessDTO().getAddress());
        result.setBusinessBackgroundColor(input.getBusinessDTO().getBackgroundColor());
        result.setBusinessLongitude(input.getBusinessDTO().getLongitude());
        result.setBusinessPhone(input.getBusinessDTO().getPhone());
        result.setBusinessPointsEnabled(input.getBusinessDTO().getPointsEnabled());
        result.setBusinessStampsEnabled(input.getBusinessDTO().getStampsEnabled());
        result.setBusinessState(input.getBusinessDTO().getState());
        result.setBusinessWebsite(input.getBusinessDTO().getWebsite());
        result.setBusinessCategory(input.getBusinessDTO().getCategory());
        result.setBusinessCountry(input.getBusinessDTO().getCountry());
        result.setBusinessInstagramUrl(input.getBusinessDTO().getInstagramUrl());
        result.setBusinessName(input.getBusinessDTO().getName());
        result.setBusinessPostalCode(input.getBusinessDTO().getPostalCode());
        result.setBusinessTextColor(input.getBusinessDTO().getTextColor());
        result.setBusinessTimezone(input.getBusinessDTO().getTimezone());
        result.setBusinessSecondaryColor(input.getBusinessDTO().getSecondaryColor());
        result.setBusinessTwitterUrl(input.getBusinessDTO().getTwitterUrl());
        result.setBusinessLogoUrl(input.getBusinessDTO().getLogoUrl());
        result.setBusinessDescription(input.getBusinessDTO().getDescription());
        result.setBusinessEmail(input.getBusinessDTO().getEmail());
        result.setBusinessReferralRewardName(input.getBusinessDTO().getReferralReward() != null ? input.getBusinessDTO().getReferralReward().getName() : "");
        result.setBusinessCheckInRewardId(input.getBusinessDTO().getCheckInReward() != null ? input.getBusinessDTO().getCheckInReward().getId() : 0);
        result.setBusinessCheckInRewardName(input.getBusinessDTO().getCheckInReward() != null ? input.getBusinessDTO().getCheckInReward().getName() : "");
        result.setBusinessRegistrationRewardId(input.getBusinessDTO().getRegistrationReward() != null ? input.getBusinessDTO().getRegistrationReward().getId() : 0);
        result.setBusinessRegistrationRewardName(input.getBusinessDTO().getRegistrationReward() != null ? input.getBusinessDTO().getRegistrationReward().getName() : "");
        result.setBusinessFacebookUrl(input.getBusinessDTO().getFacebookUrl());
        result.setPosition(position);
        return result;
    }

    /**
     * The business id is reached through the stamp's store, so the store and its business must be
     * non-null.
     */
    public static Stamp toStampFromEntity (final StampEntity input) {
        Stamp result = new Stamp();
        result.setId(input.getId());
        result.setBusinessId(input.getStore().getBusiness().getId());
        result.setStoreId(input.getStore().getId());
        result.setMembershipId(input.getMembershipId());
        result.setUpdatedAt(input.getUpdatedAt());
        result.setAmount(input.getAmount());
        result.setApproved(input.getApproved());
        result.setBonus(input.getBonus());
        result.setComment(input.getComment());
        result.setCreatedAt(input.getCreatedAt());
        result.setDeleted(input.getDeleted());
        result.setDescription(input.getDescription());
        result.setDeviceId(input.getDeviceId());
        result.setEndUserId(input.getEndUserId());
        result.setFeedback(input.getFeedback());
        result.setFeedbackText(input.getFeedbackText());
        result.setFeedbackRating(input.getFeedbackRating());
        result.setType(input.getType());
        return result;
    }

    /**
     * Maps a calibration record the same way as toStampFromEntity and has the same requirement on
     * store and business.
     */
    public static Stamp toStampFromCalibration (final StampCalibration input) {
        Stamp result = new Stamp();
        result.setId(input.getId());
        result.setBusinessId(input.getStore().getBusiness().getId());
        result.setStoreId(input.getStore().getId());
        result.setMembershipId(input.getMembershipId());
        result.setUpdatedAt(input.getUpdatedAt());
        result.setAmount(input.getAmount());
        result.setApproved(input.getApproved());
        result.setBonus(input.getBonus());
        result.setComment(input.getComment());
        result.setCreatedAt(input.getCreatedAt());
        result.setDeleted(input.getDeleted());
        result.setDescription(input.getDescription());
        result.setDeviceId(input.getDeviceId());
        result.setEndUserId(input.getEndUserId());
        result.setFeedback(input.getFeedback());
        result.setFeedbackText(input.getFeedbackText());
        result.setFeedbackRating(input.getFeedbackRating());
        result.setType(input.getType());
        return result;
    }

    /**
     * Only the business id is copied from the linked business, which must be non-null.
     */
    public static Store toStoreFromEntity (final StoreEntity input) {
        Store result = new Store();
        result.setId(input.getId());
        result.setBusinessId(input.getBusiness().getId());
        result.setOpeningHours(input.getOpeningHours());
        result.setAddress(input.getAddress());
        result.setPhone(input.getPhone());
        result.setPhotoUrl(input.getPhotoUrl());
        result.setCountry(input.getCountry());
        result.setWebsite(input.getWebsite());
        result.setEmail(input.getEmail());
        result.setLatitude(input.getLatitude());
        result.setLongitude(input.getLongitude());
        result.setName(input.getName());
        result.setPostalCode(input.getPostalCode());
        result.setState(input.getState());
        result.setCity(input.getCity());
        return result;
    }

    /**
     * Copies the same field set as toStoreFromEntity. The DTO's business must be non-null.
     */
    public static Store toStoreFromDto (final StoreDTO input) {
        Store result = new Store();
        result.setId(input.getId());
        result.setBusinessId(input.getBusiness().getId());
        result.setOpeningHours(input.getOpeningHours());
        result.setAddress(input.getAddress());
        result.setPhone(input.getPhone());
        result.setPhotoUrl(input.getPhotoUrl());
        result.setCountry(input.getCountry());
        result.setWebsite(input.getWebsite());
        result.setEmail(input.getEmail());
        result.setLatitude(input.getLatitude());
        result.setLongitude(input.getLongitude());
        result.setName(input.getName());
        result.setPostalCode(input.getPostalCode());
        result.setState(input.getState());
        result.setCity(input.getCity());
        return result;
    }

    /**
     * Builds a received-reward record from a voucher. The type must be non-null because equals and
     * startsWith are called on it.
     */
    public static MembershipRewardReceived toRewardReceivedFromVoucher (final Voucher input) {
        MembershipRewardReceived coupon = new MembershipRewardReceived();
        coupon.setId(input.getId());
        // the reward and membership are read from different parts of the voucher depending on its type
        if (input.getType().equals("Points_QR")) {
            coupon.setRewardId(input.getPointsReward().getId());
            coupon.setRewardName(input.getPointsReward().getName());
            coupon.setBusinessName(input.getMembership().getBusiness().getName());
            coupon.setBusinessId(input.getMembership().getBusiness().getId());
            coupon.setMembershipId(input.getMembership().getId());
        } else if (input.getType().equals("Referral_QR")) {
            coupon.setRewardId(input.getReferralReward().getId());
            coupon.setRewardName(input.getReferralReward().getName());
            coupon.setBusinessName(input.getReferralMembership().getBusiness().getName());
            coupon.setBusinessId(input.getReferralMembership().getBusiness().getId());
            coupon.setMembershipId(input.getMembershipId());
        } else if (input.getType().startsWith("Stamps_")) {
            coupon.setRewardId(input.getStampsReward().getId());
            coupon.setRewardName(input.getStampsReward().getName());
            coupon.setBusinessName(input.getMembership().getBusiness().getName());
            coupon.setBusinessId(input.getMembership().getBusiness().getId());
            coupon.setMembershipId(input.getMembership().getId());
        }
        // These fields are set for every voucher type, including types that matched no branch.
        coupon.setQrCode(input.getQrCode());
        coupon.setCreatedAt(input.getCreatedAt());
        coupon.setRedeemedAt(input.getRedeemedAt());
        coupon.setUpdatedAt(input.getUpdatedAt());
        coupon.setUserKey(input.getUserKey());
        coupon.setType(input.getType());
        return coupon;
    }

    /**
     * Performs a field-for-field copy with no defaults; null values in the item pass through
     * unchanged.
     */
    public static MembershipReward toRewardFromItem (final RewardItem input) {
        MembershipReward result = new MembershipReward();
        result.setId(input.getId());
        result.setName(input.getName());
        result.setDescription(input.getDescription());
        result.setPoints(input.getPoints());
        result.setType(input.getType());
        result.setStamps(input.getStamps());
        result.setCreatedAt(input.getCreatedAt());
        result.setImageUrl(input.getImageUrl());
        return result;
    }

}
