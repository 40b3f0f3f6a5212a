/*
 * Binds a membership JSON object in the form returned inside MembershipResponse and
 * MembershipDetailsList. The stamp reward keys hold nested Reward objects and businessDTO holds a
 * BusinessSummary, where Membership holds quoted Longs and a Business. Counters, balances and
 * dates are boxed, so each getter returns null for a key missing from the JSON.
 */
package app.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class MembershipDetails extends GenericJson {

  /**
   * Parsed as a Reward object, where Membership binds the same key as a quoted Long.
   */
  @Key private Reward bonusMembershipRewardStamps;

  @Key private Integer bonusRewardPosition;

  /**
   * The nested business binds through BusinessSummary, which holds its own Reward fields, so
   * getBusinessDTO().getMembershipRewardStamps() reaches a business-level Reward.
   */
  @Key private BusinessSummary businessDTO;

  @JsonString @Key private Long cardExpiryDate;

  @JsonString @Key private Long creationDate;

  @JsonString @Key private Long echossExpiryDate;

  @Key private String echossUid;

  @Key private String endUserID;

  @JsonString @Key private Long feedbackLastDate;

  @Key private Integer feedbackStampsReceived;

  @JsonString @Key private Long id;

  @Key private Reward membershipRewardStamps;

  @Key private Integer notificationsLimit;

  @Key private Integer numberOfStampsOnCard;

  @JsonString @Key private Long pointsBalance;

  @JsonString @Key private Long pointsReceivedAfterLastFeedback;

  @JsonString @Key private Long privateMember;

  @Key private Integer rewardsBalance;

  @JsonString @Key private Long stampLastDate;

  @Key private Integer stampsReceived;

  @Key private Integer status;

  @JsonString @Key private Long totalPointsReceived;

  @JsonString @Key private Long totalStampsReceived;

  @Key private String type;

  @JsonString @Key private Long updateDate;

  /**
   * creationDate, echossExpiryDate, echossUid and version have no getters; reach them by name
   * through the inherited get.
   */
  @JsonString @Key private Long version;

  public Long getStampLastDate() {
    return this.stampLastDate;
  }

  public Integer getStampsReceived() {
    return this.stampsReceived;
  }

  public Integer getStatus() {
    return this.status;
  }

  public Long getTotalStampsReceived() {
    return this.totalStampsReceived;
  }

  public String getType() {
    return this.type;
  }

  public Long getUpdateDate() {
    return this.updateDate;
  }

  @Override
  public MembershipDetails set(String fieldName, Object value) {
    return (MembershipDetails) super.set(fieldName, value);
  }

  @Override
  public MembershipDetails clone() {
    return (MembershipDetails) super.clone();
  }

  public Reward getBonusMembershipRewardStamps() {
    return bonusMembershipRewardStamps;
  }

  public Integer getBonusRewardPosition() {
    return bonusRewardPosition;
  }

  public BusinessSummary getBusinessDTO() {
    return businessDTO;
  }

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

  public Long getId() {
    return id;
  }

  public Reward getMembershipRewardStamps() {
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

  public Long getPrivateMember() {
    return privateMember;
  }

  public Integer getRewardsBalance() {
    return rewardsBalance;
  }
}
