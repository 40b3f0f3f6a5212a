package app.loyalty;

import com.google.api.client.json.GenericJson;

/**
 * Model definition for LoyaltyCard.
 */
public final class LoyaltyCard extends GenericJson {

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
  private BusinessInfo businessDTO;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long cardExpiryDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long creationDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long echossExpiryDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String echossUid;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String endUserID;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long feedbackLastDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer feedbackStampsReceived;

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
  private RewardItem membershipRewardStamps;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer notificationsLimit;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer numberOfStampsOnCard;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long pointsBalance;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long pointsReceivedAfterLastFeedback;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long privateMember;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer rewardsBalance;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long stampLastDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer stampsReceived;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer status;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long totalPointsReceived;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long totalStampsReceived;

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
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long version;

  /**
   * Integer and Long fields here are boxed and null when absent from the JSON; unboxing them
   * without a check throws NullPointerException.
   */
  public Integer getStampsReceived() {
    return stampsReceived;
  }

  public Integer getStatus() {
    return status;
  }

  /**
   * totalStampsReceived is a Long sent as a quoted string, while stampsReceived is a plain
   * Integer.
   */
  public Long getTotalStampsReceived() {
    return totalStampsReceived;
  }

  public String getType() {
    return type;
  }

  public Long getUpdateDate() {
    return updateDate;
  }

  @Override
  public LoyaltyCard set(String fieldName, Object value) {
    return (LoyaltyCard) super.set(fieldName, value);
  }

  @Override
  public LoyaltyCard clone() {
    return (LoyaltyCard) super.clone();
  }

  /**
   * A nested RewardItem, as in BusinessInfo, not the string-encoded Long used in BusinessSettings.
   */
  public RewardItem getBonusMembershipRewardStamps() {
    return bonusMembershipRewardStamps;
  }

  public Integer getBonusRewardPosition() {
    return bonusRewardPosition;
  }

  /**
   * businessDTO is a nested BusinessInfo and may be null, and each of its fields may be null as
   * well.
   */
  public BusinessInfo getBusinessDTO() {
    return businessDTO;
  }

  /**
   * Sent as a quoted JSON string, like every Long marked with JsonString in this class.
   */
  public Long getCardExpiryDate() {
    return cardExpiryDate;
  }

  public String getEndUserID() {
    return endUserID;
  }

  public Long getFeedbackLastDate() {
    return feedbackLastDate;
  }

  public Integer getFeedbackStampsReceived() {
    return feedbackStampsReceived;
  }

  public RewardItem getMembershipRewardStamps() {
    return membershipRewardStamps;
  }

  public Integer getNotificationsLimit() {
    return notificationsLimit;
  }

  public Integer getNumberOfStampsOnCard() {
    return numberOfStampsOnCard;
  }

  public Long getPointsBalance() {
    return pointsBalance;
  }

  public Long getPointsReceivedAfterLastFeedback() {
    return pointsReceivedAfterLastFeedback;
  }

  /**
   * privateMember is a string-encoded Long here, while BusinessInfo and Business carry
   * privateMembership as an Integer.
   */
  public Long getPrivateMember() {
    return privateMember;
  }

  public Integer getRewardsBalance() {
    return rewardsBalance;
  }

  /**
   * Fields without a getter, such as id, creationDate, echossUid, version and totalPointsReceived,
   * are read with the inherited get by key name.
   */
  public Long getStampLastDate() {
    return stampLastDate;
  }

}
