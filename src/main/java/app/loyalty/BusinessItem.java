package app.loyalty;

import com.google.api.client.json.GenericJson;

/**
 * Model definition for BusinessItem.
 */
public final class BusinessItem extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key("creation_date")
  private Long creationDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String endUserID;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long facebookBusinessID;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String facebookBusinessLocation;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String facebookBusinessName;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long id;

  /**
   * creationDate is read from the snake_case key creation_date, unlike the camelCase creationDate
   * in BusinessSettings and LoyaltyCard. It has no getter, so read it with get("creation_date").
   */
  @Override
  public BusinessItem clone() {
    return (BusinessItem) super.clone();
  }

  /**
   * A Long sent as a quoted JSON string; null when the key is absent.
   */
  public Long getFacebookBusinessID() {
    return facebookBusinessID;
  }

  public String getFacebookBusinessLocation() {
    return facebookBusinessLocation;
  }

  public String getFacebookBusinessName() {
    return facebookBusinessName;
  }

  @Override
  public BusinessItem set(String fieldName, Object value) {
    return (BusinessItem) super.set(fieldName, value);
  }

}
