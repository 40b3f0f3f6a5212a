/*
 * Binds one reward JSON object; BusinessSummary, MembershipDetails and Voucher embed it under
 * their reward keys. Only description, id, pointsRequiredToUnlock and status have getters.
 */
package app.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class Reward extends GenericJson {

  @JsonString @Key private Long businessID;

  @JsonString @Key private Long creationDate;

  /**
   * Float is binary, so an amount such as 0.1 is held only approximately, and comparing or summing
   * it exactly is unreliable.
   */
  @Key private Float currencyAmount;

  @Key private String description;

  @JsonString @Key private Long id;

  @JsonString @Key private Long pointsRequiredToUnlock;

  @Key private Integer status;

  @Key private String type;

  @JsonString @Key private Long updateDate;

  @JsonString @Key private Long validFor;

  @Override
  public Reward clone() {
    return (Reward) super.clone();
  }

  public String getDescription() {
    return this.description;
  }

  public Long getId() {
    return this.id;
  }

  public Long getPointsRequiredToUnlock() {
    return this.pointsRequiredToUnlock;
  }

  public Integer getStatus() {
    return this.status;
  }

  @Override
  public Reward set(String fieldName, Object value) {
    return (Reward) super.set(fieldName, value);
  }
}
