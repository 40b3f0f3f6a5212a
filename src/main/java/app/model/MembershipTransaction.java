/*
 * JSON model of one membership transaction: the affected Membership, collected stamps and points,
 * a status and a transaction UUID, alongside device and auth-result fields. Only membership,
 * pointsCollected, stampsCollected, status and transactionUUID have getters. The other fields are
 * reached through the inherited generic get. TransactionResponse carries this type.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class MembershipTransaction extends GenericJson {

  @Key
  private String claimerEndUserID;

  @Key
  private String echossAuthResultCode;

  @Key
  private String echossAuthResultMessage;

  @Key
  private String echossMerchantKey;

  @Key
  private String feedback;

  @JsonString
  @Key
  private Long creationDate;

  @JsonString
  @Key
  private Long id;

  @Key
  private Membership membership;
  public Membership getMembership() {
    return membership;
  }

  @JsonString
  @Key
  private Long otqrDevice;

  @Key
  private String otqrIncremental;

  @JsonString
  @Key
  private Long pointsCollected;
  public Long getPointsCollected() {
    return pointsCollected;
  }

  @Key
  private Integer stampsCollected;
  public Integer getStampsCollected() {
    return stampsCollected;
  }

  @Key
  private Integer status;
  public Integer getStatus() {
    return status;
  }

  @JsonString
  @Key
  private Long storeID;

  @Key
  private String transactionUUID;
  public String getTransactionUUID() {
    return transactionUUID;
  }

  @Key
  private String type;

  @JsonString
  @Key
  private Long updateDate;

  @Override
  public MembershipTransaction clone() {
    return (MembershipTransaction)super.clone();
  }

  @Override
  public MembershipTransaction set(String fieldName, Object value) {
    return (MembershipTransaction)super.set(fieldName, value);
  }

}
