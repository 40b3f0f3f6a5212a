/*
 * Read-only JSON model of a business, filled by the google-api-client JSON parser through its @Key
 * fields, where each JSON key equals the field name. Nested reward keys are parsed into Reward
 * instances. Fields marked @JsonString hold Long values that are written as quoted strings such as
 * "42" and parsed back into Long. All fields are boxed types, so a key absent from the JSON leaves
 * null, and callers must check before unboxing. Fields without a getter are reachable only through
 * the map-style access inherited from GenericJson.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class BusinessDto extends GenericJson {

  @Key
  private Integer activateFacebook;
  public Integer getActivateFacebook() {
    return activateFacebook;
  }

  @Key
  private Integer activateInstagram;
  public Integer getActivateInstagram() {
    return activateInstagram;
  }

  @Key
  private Integer avgCurrencyCollectedPerStamp;
  public Integer getAvgCurrencyCollectedPerStamp() {
    return avgCurrencyCollectedPerStamp;
  }

  @Key
  private String backgroundColor;
  public String getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * Parsed from a nested JSON object into a Reward; null when the key is absent.
   */
  @Key
  private Reward bonusMembershipRewardStamps;
  public Reward getBonusMembershipRewardStamps() {
    return bonusMembershipRewardStamps;
  }

  @Key
  private Integer bonusRewardPosition;
  public Integer getBonusRewardPosition() {
    return bonusRewardPosition;
  }

  @Key
  private String bookingUrl;
  public String getBookingUrl() {
    return bookingUrl;
  }

  @Key
  private String businessBackgroundURL;
  public String getBusinessBackgroundURL() {
    return businessBackgroundURL;
  }

  @Key
  private Integer businessCategory;
  public Integer getBusinessCategory() {
    return businessCategory;
  }

  @JsonString
  @Key
  private Long businessGroup;
  public Long getBusinessGroup() {
    return businessGroup;
  }

  @Key
  private String businessGroupImageUrl;
  public String getBusinessGroupImageUrl() {
    return businessGroupImageUrl;
  }

  @Key
  private String businessLogoURL;
  public String getBusinessLogoURL() {
    return businessLogoURL;
  }

  /**
   * No getter: the value is read only through the inherited generic get by key name, for example
   * get("businessMembersCount").
   */
  @JsonString
  @Key
  private Long businessMembersCount;

  @Key
  private String businessReferrerID;

  @Key
  private Integer businessType;

  @JsonString
  @Key
  private Long cardValidFor;
  public Long getCardValidFor() {
    return cardValidFor;
  }

  @JsonString
  @Key
  private Long creationDate;

  @Key
  private String currency;

  @Key
  private String description;
  public String getDescription() {
    return description;
  }

  @Key
  private String echossBrandKey;
  public String getEchossBrandKey() {
    return echossBrandKey;
  }

  @JsonString
  @Key
  private Long feedbackFrequency;
  public Long getFeedbackFrequency() {
    return feedbackFrequency;
  }

  @Key
  private Integer feedbackMaxStamps;
  public Integer getFeedbackMaxStamps() {
    return feedbackMaxStamps;
  }

  @Key
  private Integer feedbackPoints;
  public Integer getFeedbackPoints() {
    return feedbackPoints;
  }

  @JsonString
  @Key
  private Long feedbackReactivationPoints;
  public Long getFeedbackReactivationPoints() {
    return feedbackReactivationPoints;
  }

  @Key
  private Integer feedbackStamps;
  public Integer getFeedbackStamps() {
    return feedbackStamps;
  }

  @JsonString
  @Key
  private Long id;
  public Long getId() {
    return id;
  }

  @Key
  private Integer maxStampsBusinessLimit;

  @Key
  private String mainTextColor;
  public String getMainTextColor() {
    return mainTextColor;
  }

  @Key
  private Reward membershipRewardReferral;
  public Reward getMembershipRewardReferral() {
    return membershipRewardReferral;
  }

  @Key
  private Reward membershipRewardStamps;
  public Reward getMembershipRewardStamps() {
    return membershipRewardStamps;
  }

  @Key
  private String name;
  public String getName() {
    return name;
  }

  @Key
  private Integer numberOfStampsOnCard;
  public Integer getNumberOfStampsOnCard() {
    return numberOfStampsOnCard;
  }

  @Key
  private Integer pointsNotLinkedToCurrency;

  @Key
  private Integer pointsPerCurrency;
  public Integer getPointsPerCurrency() {
    return pointsPerCurrency;
  }

  @Key
  private Integer pointsToCollectForReferral;
  public Integer getPointsToCollectForReferral() {
    return pointsToCollectForReferral;
  }

  @JsonString
  @Key
  private Long pricing;

  @Key
  private Integer privateMembership;

  @Key
  private Integer registrationStep;

  @Key
  private String secondaryColor;
  public String getSecondaryColor() {
    return secondaryColor;
  }

  @Key
  private String stampDescription;
  public String getStampDescription() {
    return stampDescription;
  }

  @JsonString
  @Key
  private Long stampFrequency;
  public Long getStampFrequency() {
    return stampFrequency;
  }

  @Key
  private Integer stampsToCollectForReferral;
  public Integer getStampsToCollectForReferral() {
    return stampsToCollectForReferral;
  }

  @Key
  private Integer status;

  @Key
  private String stripeSubscriptionID;

  @JsonString
  @Key
  private Long subscriptionCreationDate;

  @Key
  private String taxID;

  @Key
  private Integer trialCompleted;

  @JsonString
  @Key
  private Long trialCompletionDate;

  @Key
  private String type;

  @JsonString
  @Key
  private Long updateDate;

  @Key
  private String whenPointsAreCollected;
  public String getWhenPointsAreCollected() {
    return whenPointsAreCollected;
  }

  @Override
  public BusinessDto set(String fieldName, Object value) {
    return (BusinessDto)super.set(fieldName, value);
  }

  /**
   * Covariant override, so a copy needs no cast at the call site.
   */
  @Override
  public BusinessDto clone() {
    return (BusinessDto)super.clone();
  }

}
