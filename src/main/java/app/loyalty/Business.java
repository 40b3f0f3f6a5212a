package app.loyalty;

import com.google.api.client.json.GenericJson;

/**
 * Model definition for Business.
 */
public final class Business extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String backgroundColor;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long businessID;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String businessLogo;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer category;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String description;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double distanceKm;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double latitude;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double longitude;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean member;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String name;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer privateMembership;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private Long storeID;

  @Override
  public Business clone() {
    return (Business) super.clone();
  }

  public String getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * businessID and storeID travel as quoted JSON strings; storeID has no getter and is read with
   * get("storeID").
   */
  public Long getBusinessID() {
    return businessID;
  }

  public String getBusinessLogo() {
    return businessLogo;
  }

  public Integer getCategory() {
    return category;
  }

  public String getDescription() {
    return description;
  }

  /**
   * distanceKm, latitude and longitude are boxed Doubles that are null when absent; unboxing them
   * without a check throws NullPointerException.
   */
  public Double getDistanceKm() {
    return distanceKm;
  }

  public Double getLatitude() {
    return latitude;
  }

  public Double getLongitude() {
    return longitude;
  }

  /**
   * member is a Boolean that can be null, so test it with Boolean.TRUE.equals rather than
   * unboxing.
   */
  public Boolean getMember() {
    return member;
  }

  public String getName() {
    return name;
  }

  public Integer getPrivateMembership() {
    return privateMembership;
  }

  @Override
  public Business set(String fieldName, Object value) {
    return (Business) super.set(fieldName, value);
  }

}
