package app.loyalty;

import com.google.api.client.json.GenericJson;

/**
 * Model definition for BusinessInfo.
 */
public final class BusinessInfo extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer activateFacebook;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer activateInstagram;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer avgCurrencyCollectedPerStamp;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String backgroundColor;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private RewardItem bonusMembershipRewardStamps;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer bonusRewardPosition;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String bookingUrl;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String businessBackgroundURL;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer businessCategory;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long businessGroup;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String businessGroupImageUrl;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String businessLogoURL;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long businessMembersCount;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String businessReferrerID;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer businessType;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long cardValidFor;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long creationDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String currency;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String description;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String echossBrandKey;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long feedbackFrequency;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer feedbackMaxStamps;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer feedbackPoints;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long feedbackReactivationPoints;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer feedbackStamps;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long id;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String mainTextColor;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer maxStampsBusinessLimit;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private RewardItem membershipRewardReferral;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private RewardItem membershipRewardStamps;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String name;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer numberOfStampsOnCard;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer pointsNotLinkedToCurrency;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer pointsPerCurrency;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer pointsToCollectForReferral;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long pricing;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer privateMembership;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer registrationStep;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String secondaryColor;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String stampDescription;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long stampFrequency;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer stampsToCollectForReferral;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer status;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String stripeSubscriptionID;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long subscriptionCreationDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String taxID;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer trialCompleted;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long trialCompletionDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String type;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long updateDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String whenPointsAreCollected;

  /**
   * Each getter returns the field as parsed and returns null when the JSON omitted the key;
   * unboxing the result to int or long without a check throws NullPointerException.
   */
  public Long getFeedbackFrequency() {
    return feedbackFrequency;
  }

  public Integer getFeedbackMaxStamps() {
    return feedbackMaxStamps;
  }

  public Integer getFeedbackPoints() {
    return feedbackPoints;
  }

  /**
   * Long fields marked with JsonString, like this one, are read from and written as quoted JSON
   * strings, so very large values keep every digit.
   */
  public Long getFeedbackReactivationPoints() {
    return feedbackReactivationPoints;
  }

  public Integer getFeedbackStamps() {
    return feedbackStamps;
  }

  /**
   * Reads the same string-encoded id key as BusinessSettings.getId.
   */
  public Long getId() {
    return id;
  }

  public String getMainTextColor() {
    return mainTextColor;
  }

  /**
   * membershipRewardReferral and membershipRewardStamps are nested RewardItem objects here, while
   * BusinessSettings declares the same JSON keys as string-encoded Long values, so the two models
   * expect different shapes for these keys.
   */
  public RewardItem getMembershipRewardReferral() {
    return membershipRewardReferral;
  }

  public RewardItem getMembershipRewardStamps() {
    return membershipRewardStamps;
  }

  public String getName() {
    return name;
  }

  /**
   * Reads the key numberOfStampsOnCard; BusinessSettings reads a differently named key,
   * stampsOnCard.
   */
  public Integer getNumberOfStampsOnCard() {
    return numberOfStampsOnCard;
  }

  public Integer getPointsPerCurrency() {
    return pointsPerCurrency;
  }

  public Integer getPointsToCollectForReferral() {
    return pointsToCollectForReferral;
  }

  public String getSecondaryColor() {
    return secondaryColor;
  }

  public String getStampDescription() {
    return stampDescription;
  }

  public Long getStampFrequency() {
    return stampFrequency;
  }

  public Integer getStampsToCollectForReferral() {
    return stampsToCollectForReferral;
  }

  public String getWhenPointsAreCollected() {
    return whenPointsAreCollected;
  }

  @Override
  public BusinessInfo set(String fieldName, Object value) {
    return (BusinessInfo) super.set(fieldName, value);
  }

  @Override
  public BusinessInfo clone() {
    return (BusinessInfo) super.clone();
  }

  /**
   * These flags are Integer, not Boolean; null means the key was absent from the JSON.
   */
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

  /**
   * Also a RewardItem here, unlike the string-encoded Long in BusinessSettings.
   */
  public RewardItem getBonusMembershipRewardStamps() {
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

  /**
   * Fields without a getter, such as pricing, status, taxID and trialCompleted, are still filled
   * by parsing and can be read by key through the inherited get.
   */
  public String getEchossBrandKey() {
    return echossBrandKey;
  }

}
