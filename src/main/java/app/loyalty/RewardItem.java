package app.loyalty;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class RewardItem extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long businessID;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long creationDate;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String description;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long id;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long pointsRequiredToUnlock;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Integer status;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String type;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long updateDate;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long validFor;

  @Override
  public RewardItem clone() {
    return (RewardItem) super.clone();
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getBusinessID() {
    return businessID;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getCreationDate() {
    return creationDate;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDescription() {
    return description;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getId() {
    return id;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getPointsRequiredToUnlock() {
    return pointsRequiredToUnlock;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getStatus() {
    return status;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getType() {
    return type;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getUpdateDate() {
    return updateDate;
  }

  /**
   * Sets the field with this JSON name or, for any other name, keeps it as an extra key; returns
   * this object so calls can chain.
   */
  @Override
  public RewardItem set(String fieldName, Object value) {
    return (RewardItem) super.set(fieldName, value);
  }

}
