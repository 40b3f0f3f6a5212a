package app.loyalty;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class StoreEntity extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private String address;

  /**
   * The value may be {@code null}.
   */
  @Key
  private BusinessSettings businessDTO;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String city;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String country;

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
  private String echossMerchantKey;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String email;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String facebookPostUrl;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long id;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String instagramTags;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Double latitude;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Double longitude;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String name;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String openTimes;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String phone;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String postcode;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Integer status;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String street;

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
  @Key
  private String website;

  /**
   * Sets the field with this JSON name, or keeps an unknown name as an extra key, and returns this
   * object so calls can chain.
   */
  @Override
  public StoreEntity set(String fieldName, Object value) {
    return (StoreEntity) super.set(fieldName, value);
  }

  /**
   * Narrows the return type so callers need no cast.
   */
  @Override
  public StoreEntity clone() {
    return (StoreEntity) super.clone();
  }

  /**
   * @return value or {@code null} for none
   */
  public String getAddress() {
    return address;
  }

  /**
   * @return value or {@code null} for none
   */
  public BusinessSettings getBusinessDTO() {
    // Nested business settings from the businessDTO key; null when that key is absent.
    return businessDTO;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getEchossMerchantKey() {
    return echossMerchantKey;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getEmail() {
    return email;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getFacebookPostUrl() {
    return facebookPostUrl;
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
  public String getInstagramTags() {
    return instagramTags;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getLatitude() {
    // Latitude and longitude are read independently, so one can be null while the other is set;
    // check both before building a position.
    return latitude;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getLongitude() {
    return longitude;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getName() {
    return name;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getOpenTimes() {
    return openTimes;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPhone() {
    return phone;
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
  public Long getUpdateDate() {
    return updateDate;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getWebsite() {
    return website;
  }

}
