/*
 * Binds one voucher JSON object that links a claimer, the membership it belongs to, a referrer
 * membership and three Reward objects under separate keys. The nested memberships use Membership,
 * so their reward keys are quoted Longs, while this class's own reward keys are objects. setId is
 * the only typed setter; other fields are set by name through set.
 */
package app.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class Voucher extends GenericJson {

  @Key private String claimerEndUserID;

  @JsonString @Key private Long creationDate;

  @Key private String echossAuthResultCode;

  @Key private String echossAuthResultMessage;

  @Key private String echossMerchantKey;

  @JsonString @Key private Long id;

  /**
   * membership and referrerMembership bind as two independent Membership objects, and each carries
   * its own nested Business.
   */
  @Key private Membership membership;

  @Key private Reward membershipRewardPoints;

  @Key private Reward membershipRewardReferral;

  @Key private Reward membershipRewardStamps;

  @JsonString @Key private Long otqrDeviceID;

  @Key private Membership referrerMembership;

  @JsonString @Key private Long rewardExpiryDate;

  @Key private Integer status;

  @JsonString @Key private Long storeID;

  @Key private String type;

  @JsonString @Key private Long updateDate;

  @Key private String voucherCode;

  @Override
  public Voucher clone() {
    return (Voucher) super.clone();
  }

  public String getClaimerEndUserID() {
    return this.claimerEndUserID;
  }

  public Long getCreationDate() {
    return this.creationDate;
  }

  public Long getId() {
    return this.id;
  }

  public Membership getMembership() {
    return this.membership;
  }

  public Reward getMembershipRewardPoints() {
    return this.membershipRewardPoints;
  }

  public Reward getMembershipRewardReferral() {
    return this.membershipRewardReferral;
  }

  public Reward getMembershipRewardStamps() {
    return this.membershipRewardStamps;
  }

  public Membership getReferrerMembership() {
    return this.referrerMembership;
  }

  public Long getRewardExpiryDate() {
    return this.rewardExpiryDate;
  }

  public Integer getStatus() {
    return this.status;
  }

  public String getType() {
    return this.type;
  }

  public Long getUpdateDate() {
    return this.updateDate;
  }

  public String getVoucherCode() {
    return this.voucherCode;
  }

  @Override
  public Voucher set(String fieldName, Object value) {
    return (Voucher) super.set(fieldName, value);
  }

  public Voucher setId(Long id) {
    this.id = id;
    return this;
  }
}
