/*
 * Binds the same business JSON keys as Business, but bonusMembershipRewardStamps,
 * membershipRewardReferral and membershipRewardStamps are parsed as nested Reward objects where
 * Business holds quoted numbers. MembershipDetails embeds this type as businessDTO, so reward
 * fields reached through a MembershipDetails come back as objects. Each @Key field maps to the
 * JSON property of its own name, and unmatched keys go to the GenericJson map. Getters cover most
 * fields; the rest, such as currency or creationDate, are read by name through the inherited get.
 */
package app.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class BusinessSummary extends GenericJson {

  @Key private Integer activateFacebook;

  @Key private Integer activateInstagram;

  @Key private Integer avgCurrencyCollectedPerStamp;

  @Key private String backgroundColor;

  /**
   * A JSON object under this key is filled into a Reward with its own fields, while Business binds
   * the same key as a quoted Long, so here the payload must carry an object.
   */
  @Key private Reward bonusMembershipRewardStamps;

  @Key private Integer bonusRewardPosition;

  @Key private String bookingUrl;

  @Key private String businessBackgroundURL;

  @Key private Integer businessCategory;

  @JsonString @Key private Long businessGroup;

  @Key private String businessGroupImageUrl;

  @Key private String businessLogoURL;

  @JsonString @Key private Long businessMembersCount;

  @Key private String businessReferrerID;

  @Key private Integer businessType;

  @JsonString @Key private Long cardValidFor;

  @JsonString @Key private Long creationDate;

  @Key private String currency;

  @Key private String description;

  @Key private String echossBrandKey;

  @JsonString @Key private Long feedbackFrequency;

  @Key private Integer feedbackMaxStamps;

  @Key private Integer feedbackPoints;

  @JsonString @Key private Long feedbackReactivationPoints;

  @Key private Integer feedbackStamps;

  @JsonString @Key private Long id;

  @Key private String mainTextColor;

  @Key private Integer maxStampsBusinessLimit;

  @Key private Reward membershipRewardReferral;

  @Key private Reward membershipRewardStamps;

  @Key private String name;

  /**
   * Business names the card size stampsOnCard while this class binds numberOfStampsOnCard; a
   * payload using the other key leaves this null and puts the value in the unknown-key map.
   */
  @Key private Integer numberOfStampsOnCard;

  @Key private Integer pointsNotLinkedToCurrency;

  @Key private Integer pointsPerCurrency;

  @Key private Integer pointsToCollectForReferral;

  @JsonString @Key private Long pricing;

  @Key private Integer privateMembership;

  @Key private Integer registrationStep;

  @Key private String secondaryColor;

  @Key private String secondaryTextColor;

  @Key private String stampDescription;

  @JsonString @Key private Long stampFrequency;

  @Key private Integer stampsToCollectForReferral;

  @Key private Integer status;

  @Key private String stripeSubscriptionID;

  @JsonString @Key private Long subscriptionCreationDate;

  @Key private String taxID;

  @Key private Integer trialCompleted;

  @JsonString @Key private Long trialCompletionDate;

  @Key private String type;

  @JsonString @Key private Long updateDate;

  @Key private String whenPointsAreCollected;

  /**
   * Every getter returns the boxed field as bound, so any of them yields null when its key was
   * absent from the JSON, never a default such as 0 or an empty string.
   */
  public Long getFeedbackFrequency() {
    return this.feedbackFrequency;
  }

  public Integer getFeedbackMaxStamps() {
    return this.feedbackMaxStamps;
  }

  public Integer getFeedbackPoints() {
    return this.feedbackPoints;
  }

  public Long getFeedbackReactivationPoints() {
    return this.feedbackReactivationPoints;
  }

  public Integer getFeedbackStamps() {
    return this.feedbackStamps;
  }

  public Long getId() {
    return this.id;
  }

  public String getMainTextColor() {
    return this.mainTextColor;
  }

  public Reward getMembershipRewardReferral() {
    return this.membershipRewardReferral;
  }

  public Reward getMembershipRewardStamps() {
    return this.membershipRewardStamps;
  }

  public String getName() {
    return this.name;
  }

  public Integer getNumberOfStampsOnCard() {
    return this.numberOfStampsOnCard;
  }

  public Integer getPointsPerCurrency() {
    return this.pointsPerCurrency;
  }

  public Integer getPointsToCollectForReferral() {
    return this.pointsToCollectForReferral;
  }

  public String getSecondaryColor() {
    return this.secondaryColor;
  }

  public String getStampDescription() {
    return this.stampDescription;
  }

  public Long getStampFrequency() {
    return this.stampFrequency;
  }

  public Integer getStampsToCollectForReferral() {
    return this.stampsToCollectForReferral;
  }

  public String getType() {
    return this.type;
  }

  public Long getUpdateDate() {
    return this.updateDate;
  }

  public String getWhenPointsAreCollected() {
    return this.whenPointsAreCollected;
  }

  @Override
  public BusinessSummary set(String fieldName, Object value) {
    return (BusinessSummary) super.set(fieldName, value);
  }

  /**
   * Returns a BusinessSummary via GenericJson's clone; the cast holds since the inherited clone
   * preserves the runtime class.
   */
  @Override
  public BusinessSummary clone() {
    return (BusinessSummary) super.clone();
  }

  public Integer getActivateFacebook() {
    return activateFacebook;
  }

  public Integer getActivateInstagram() {
    return activateInstagram;
  }

  public Integer getAvgCurrencyCollectedPerStamp() {
    return avgCurrencyCollectedPerStamp;
  }

  public String getBackgroundColor() {
    return backgroundColor;
  }

  public Reward getBonusMembershipRewardStamps() {
    return bonusMembershipRewardStamps;
  }

  public Integer getBonusRewardPosition() {
    return bonusRewardPosition;
  }

  public String getBookingUrl() {
    return bookingUrl;
  }

  public String getBusinessBackgroundURL() {
    return businessBackgroundURL;
  }

  public Integer getBusinessCategory() {
    return businessCategory;
  }

  public Long getBusinessGroup() {
    return businessGroup;
  }

  public String getBusinessGroupImageUrl() {
    return businessGroupImageUrl;
  }

  public String getBusinessLogoURL() {
    return businessLogoURL;
  }

  public Long getCardValidFor() {
    return cardValidFor;
  }

  public String getDescription() {
    return description;
  }

  public String getEchossBrandKey() {
    return echossBrandKey;
  }
}
