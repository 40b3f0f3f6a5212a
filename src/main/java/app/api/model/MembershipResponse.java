/*
 * Binds a response holding one MembershipDetails under membership, plus newReward and status
 * integers. Only membership and status have getters, so newReward is read by name through the
 * inherited get.
 */
package app.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class MembershipResponse extends GenericJson {

  @Key private MembershipDetails membership;

  @Key private Integer newReward;

  @Key private Integer status;

  @Override
  public MembershipResponse clone() {
    return (MembershipResponse) super.clone();
  }

  public MembershipDetails getMembership() {
    return this.membership;
  }

  public Integer getStatus() {
    return this.status;
  }

  @Override
  public MembershipResponse set(String fieldName, Object value) {
    return (MembershipResponse) super.set(fieldName, value);
  }
}
