/*
 * Response wrapper parsed from JSON, holding a MembershipTransaction, an Integer rewarded value
 * and a status code, each null when its key is absent; clone and set are overridden only to return
 * this type.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class TransactionResponse extends GenericJson {

  @Key
  private MembershipTransaction membershipTransaction;
  public MembershipTransaction getMembershipTransaction() {
    return membershipTransaction;
  }

  @Key
  private Integer rewarded;
  public Integer getRewarded() {
    return rewarded;
  }

  @Key
  private Integer status;
  public Integer getStatus() {
    return status;
  }

  @Override
  public TransactionResponse clone() {
    return (TransactionResponse)super.clone();
  }

  @Override
  public TransactionResponse set(String fieldName, Object value) {
    return (TransactionResponse)super.set(fieldName, value);
  }

}
