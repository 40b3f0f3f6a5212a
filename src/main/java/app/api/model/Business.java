/*
 * Binds a business JSON object to typed fields through the Google HTTP client's reflection-based
 * JSON support. Each @Key field reads and writes the JSON property of the same name, and keys with
 * no matching field stay in the inherited GenericJson map. Membership embeds this type as
 * businessDTO. Only four fields have getters; the others are read by name through the inherited
 * get.
 */
package app.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class Business extends GenericJson {

  /**
   * Numeric fields are boxed, so a key absent from the payload leaves null rather than 0, and
   * unboxing it unchecked throws NullPointerException.
   */
  @Key private Integer activateFacebook;

  @Key private Integer activateInstagram;

  @Key private Integer avgCurrencyCollectedPerStamp;

  @Key private String backgroundColor;

  @JsonString @Key private Long bonusMembershipRewardStamps;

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

  @JsonString @Key private Long membershipRewardReferral;

  @JsonString @Key private Long membershipRewardStamps;

  @Key private String name;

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

  @Key private Integer stampsOnCard;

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
   * Narrows GenericJson's clone to Business so callers need no cast; the cast holds because the
   * inherited clone keeps the runtime class.
   */
  @Override
  public Business clone() {
    return (Business) super.clone();
  }

  public String getBackgroundColor() {
    return this.backgroundColor;
  }

  public Long getId() {
    return this.id;
  }

  public String getMainTextColor() {
    return this.mainTextColor;
  }

  public String getName() {
    return this.name;
  }

  @Override
  public Business set(String fieldName, Object value) {
    return (Business) super.set(fieldName, value);
  }
}
