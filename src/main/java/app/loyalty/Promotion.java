package app.loyalty;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class Promotion extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private Integer available;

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
  private String id;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long rewardExtraMembershipRewardStampsID;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long rewardExtraPoints;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Integer rewardExtraStamps;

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
  @Key
  private Integer used;

  @Override
  public Promotion clone() {
    return (Promotion) super.clone();
  }

  @Override
  public Promotion set(String fieldName, Object value) {
    return (Promotion) super.set(fieldName, value);
  }

}
