/*
 * Response wrapper parsed from JSON, holding a Membership, a newReward Integer and a status code,
 * each exposed by a getter and null when its key is absent.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class MembershipResponse extends GenericJson {

  @Key
  private Membership membership;
  public Membership getMembership() {
    return membership;
  }

  @Key
  private Integer newReward;
  public Integer getNewReward() {
    return newReward;
  }

  @Key
  private Integer status;
  public Integer getStatus() {
    return status;
  }

  @Override
  public MembershipResponse clone() {
    return (MembershipResponse)super.clone();
  }

  @Override
  public MembershipResponse set(String fieldName, Object value) {
    return (MembershipResponse)super.set(fieldName, value);
  }

}
