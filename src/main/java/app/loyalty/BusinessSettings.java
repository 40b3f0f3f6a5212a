/*
 * JSON model of a business's settings, mapped by the google-http-client parser through the Key
 * annotations, each JSON key equal to the field name. It carries mostly the same keys as
 * BusinessInfo, but its reward fields hold plain Long values instead of RewardItem objects, and it
 * uses stampsOnCard where BusinessInfo uses numberOfStampsOnCard. Only id has a getter; the other
 * values are read through GenericJson's map-style get by key name and written with set.
 */
package app.loyalty;

import com.google.api.client.json.GenericJson;

public final class BusinessSettings extends GenericJson {
  @com.google.api.client.util.Key
  private Integer activateFacebook;

  @com.google.api.client.util.Key
  private Integer activateInstagram;

  @com.google.api.client.util.Key
  private Integer avgCurrencyCollectedPerStamp;

  @com.google.api.client.util.Key
  private String backgroundColor;

  /**
   * Marked JsonString, so this Long is written to JSON as a quoted string and parsed back from
   * one; every Long field here carries the same marking. BusinessInfo holds a RewardItem object
   * under this key, while this model holds a number.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long bonusMembershipRewardStamps;

  @com.google.api.client.util.Key
  private Integer bonusRewardPosition;

  @com.google.api.client.util.Key
  private String bookingUrl;

  @com.google.api.client.util.Key
  private String businessBackgroundURL;

  @com.google.api.client.util.Key
  private Integer businessCategory;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long businessGroup;

  @com.google.api.client.util.Key
  private String businessGroupImageUrl;

  @com.google.api.client.util.Key
  private String businessLogoURL;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long businessMembersCount;

  @com.google.api.client.util.Key
  private String businessReferrerID;

  @com.google.api.client.util.Key
  private Integer businessType;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long cardValidFor;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long creationDate;

  @com.google.api.client.util.Key
  private String currency;

  @com.google.api.client.util.Key
  private String description;

  @com.google.api.client.util.Key
  private String echossBrandKey;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long feedbackFrequency;

  @com.google.api.client.util.Key
  private Integer feedbackMaxStamps;

  @com.google.api.client.util.Key
  private Integer feedbackPoints;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long feedbackReactivationPoints;

  @com.google.api.client.util.Key
  private Integer feedbackStamps;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long id;

  @com.google.api.client.util.Key
  private String mainTextColor;

  @com.google.api.client.util.Key
  private Integer maxStampsBusinessLimit;

  /**
   * Like bonusMembershipRewardStamps, this key and the next hold a number here but a RewardItem in
   * BusinessInfo and LoyaltyCard, so the models are not interchangeable for these keys.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long membershipRewardReferral;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long membershipRewardStamps;

  @com.google.api.client.util.Key
  private String name;

  @com.google.api.client.util.Key
  private Integer pointsNotLinkedToCurrency;

  @com.google.api.client.util.Key
  private Integer pointsPerCurrency;

  @com.google.api.client.util.Key
  private Integer pointsToCollectForReferral;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long pricing;

  @com.google.api.client.util.Key
  private Integer privateMembership;

  @com.google.api.client.util.Key
  private Integer registrationStep;

  @com.google.api.client.util.Key
  private String secondaryColor;

  @com.google.api.client.util.Key
  private String stampDescription;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long stampFrequency;

  /**
   * Key is stampsOnCard, whereas BusinessInfo and LoyaltyCard use numberOfStampsOnCard, so this
   * value does not carry over between the models by key name.
   */
  @com.google.api.client.util.Key
  private Integer stampsOnCard;

  @com.google.api.client.util.Key
  private Integer stampsToCollectForReferral;

  @com.google.api.client.util.Key
  private Integer status;

  @com.google.api.client.util.Key
  private String stripeSubscriptionID;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long subscriptionCreationDate;

  @com.google.api.client.util.Key
  private String taxID;

  @com.google.api.client.util.Key
  private Integer trialCompleted;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long trialCompletionDate;

  @com.google.api.client.util.Key
  private String type;

  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long updateDate;

  @com.google.api.client.util.Key
  private String whenPointsAreCollected;

  /**
   * Because id is a JsonString Long, a JSON value of "42" comes back as 42L; the result is null
   * when the key is absent.
   */
  public Long getId() {
    return id;
  }

  /**
   * Returns this object cast to BusinessSettings so calls can be chained; a name matching a Key
   * field sets that field, and any other name is kept as an unknown key.
   */
  @Override
  public BusinessSettings set(String fieldName, Object value) {
    return (BusinessSettings) super.set(fieldName, value);
  }

  @Override
  public BusinessSettings clone() {
    return (BusinessSettings) super.clone();
  }

}
