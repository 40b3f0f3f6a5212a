/*
 * Binds a membership JSON object, with its business nested as a Business under businessDTO;
 * Voucher embeds it as membership and referrerMembership. It shares its key names with
 * MembershipDetails, but here the reward keys are quoted Longs rather than Reward objects, and the
 * business is a Business rather than a BusinessSummary. Only businessDTO and endUserID have
 * getters.
 */
package app.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class Membership extends GenericJson {

  @JsonString @Key private Long bonusMembershipRewardStamps;

  @Key private Integer bonusRewardPosition;

  @Key private Business businessDTO;

  @JsonString @Key private Long cardExpiryDate;

  @JsonString @Key private Long creationDate;

  @JsonString @Key private Long echossExpiryDate;

  @Key private String echossUid;

  @Key private String endUserID;

  @JsonString @Key private Long feedbackLastDate;

  @Key private Integer feedbackStampsReceived;

  @JsonString @Key private Long id;

  @JsonString @Key private Long membershipRewardStamps;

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

  @JsonString @Key private Long version;

  @Override
  public Membership clone() {
    return (Membership) super.clone();
  }

  public Business getBusinessDTO() {
    return this.businessDTO;
  }

  public String getEndUserID() {
    return this.endUserID;
  }

  @Override
  public Membership set(String fieldName, Object value) {
    return (Membership) super.set(fieldName, value);
  }
}
