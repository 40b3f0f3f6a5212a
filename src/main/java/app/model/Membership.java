/*
 * Read-only JSON model of one membership: its nested business as a BusinessDto, reward definitions
 * as Reward objects, and counters, balances and timestamps. Values reach the @Key fields through
 * the JSON parser or the generic set, since the class has no field setters. Long fields marked
 * @JsonString are exchanged as quoted strings. MembershipResponse and MembershipTransaction both
 * embed this type.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class Membership extends GenericJson {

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

  /**
   * The JSON key is exactly "businessDTO", matching the field name even though the type is
   * BusinessDto; renaming the field changes the key.
   */
  @Key
  private BusinessDto businessDTO;
  public BusinessDto getBusinessDTO() {
    return businessDTO;
  }

  @JsonString
  @Key
  private Long cardExpiryDate;
  public Long getCardExpiryDate() {
    return cardExpiryDate;
  }

  @JsonString
  @Key
  private Long creationDate;

  @JsonString
  @Key
  private Long echossExpiryDate;

  @Key
  private String echossUid;

  @Key
  private String endUserID;
  public String getEndUserID() {
    return endUserID;
  }

  @JsonString
  @Key
  private Long feedbackLastDate;
  public Long getFeedbackLastDate() {
    return feedbackLastDate;
  }

  @Key
  private Integer feedbackStampsReceived;
  public Integer getFeedbackStampsReceived() {
    return feedbackStampsReceived;
  }

  /**
   * id, creationDate, echossExpiryDate, echossUid and version have no getters and are read through
   * the inherited map-style get.
   */
  @JsonString
  @Key
  private Long id;

  @Key
  private Reward membershipRewardStamps;
  public Reward getMembershipRewardStamps() {
    return membershipRewardStamps;
  }

  @Key
  private Integer notificationsLimit;
  public Integer getNotificationsLimit() {
    return notificationsLimit;
  }

  @Key
  private Integer numberOfStampsOnCard;
  public Integer getNumberOfStampsOnCard() {
    return numberOfStampsOnCard;
  }

  /**
   * Points values are Longs carried as quoted strings, while stampsReceived and rewardsBalance are
   * plain Integer numbers on the wire.
   */
  @JsonString
  @Key
  private Long pointsBalance;
  public Long getPointsBalance() {
    return pointsBalance;
  }

  @JsonString
  @Key
  private Long pointsReceivedAfterLastFeedback;
  public Long getPointsReceivedAfterLastFeedback() {
    return pointsReceivedAfterLastFeedback;
  }

  @JsonString
  @Key
  private Long privateMember;
  public Long getPrivateMember() {
    return privateMember;
  }

  @Key
  private Integer rewardsBalance;
  public Integer getRewardsBalance() {
    return rewardsBalance;
  }

  @JsonString
  @Key
  private Long stampLastDate;
  public Long getStampLastDate() {
    return stampLastDate;
  }

  @Key
  private Integer stampsReceived;
  public Integer getStampsReceived() {
    return stampsReceived;
  }

  @Key
  private Integer status;
  public Integer getStatus() {
    return status;
  }

  @JsonString
  @Key
  private Long totalPointsReceived;
  public Long getTotalPointsReceived() {
    return totalPointsReceived;
  }

  @JsonString
  @Key
  private Long totalStampsReceived;
  public Long getTotalStampsReceived() {
    return totalStampsReceived;
  }

  @Key
  private String type;
  public String getType() {
    return type;
  }

  @JsonString
  @Key
  private Long updateDate;
  public Long getUpdateDate() {
    return updateDate;
  }

  @JsonString
  @Key
  private Long version;

  /**
   * Narrowed return type, so chained set calls keep the Membership type.
   */
  @Override
  public Membership set(String fieldName, Object value) {
    return (Membership)super.set(fieldName, value);
  }

  @Override
  public Membership clone() {
    return (Membership)super.clone();
  }

}
