package app.loyalty;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class StampEntity extends GenericJson {

  @JsonString
  @Key
  private Long creationDate;

  @Key
  private String echossBarcode;

  @Key
  private String echossStampNo;

  /**
   * Quoted in JSON, so "id": "7" reads as 7L.
   */
  @JsonString
  @Key
  private Long id;

  /**
   * Five points follow as separate X and Y fields. Each half of a pair can be null on its own, so
   * check both before using a point.
   */
  @Key
  private Double point1X;

  @Key
  private Double point1Y;

  @Key
  private Double point2X;

  @Key
  private Double point2Y;

  @Key
  private Double point3X;

  @Key
  private Double point3Y;

  /**
   * Nullable like the other points, even without its own note.
   */
  @Key
  private Double point4X;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Double point4Y;

  /**
   * The value may be {@code null}.
   */

  @Key
  private Double point5X;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Double point5Y;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Double pointThreshold;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Double scale;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Integer status;

  /**
   * The value may be {@code null}.
   */
  @Key
  private StoreEntity storeDTO;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Double totalThreshold;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long updateDate;

  /**
   * @return value or {@code null} for none
   */
  public Double getTotalThreshold() {
    return totalThreshold;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getUpdateDate() {
    return updateDate;
  }

  /**
   * Sets the named field, or stores an unknown name as an extra key, and returns this object for
   * chaining.
   */
  @Override
  public StampEntity set(String fieldName, Object value) {
    return (StampEntity) super.set(fieldName, value);
  }

  @Override
  public StampEntity clone() {
    return (StampEntity) super.clone();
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
  public Double getPoint1X() {
    return point1X;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getPoint1Y() {
    return point1Y;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getPoint2X() {
    return point2X;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getPoint2Y() {
    return point2Y;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getPoint3X() {
    return point3X;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getPoint3Y() {
    return point3Y;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getPoint4X() {
    return point4X;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getPoint4Y() {
    return point4Y;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getPoint5X() {
    return point5X;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getPoint5Y() {
    return point5Y;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getPointThreshold() {
    return pointThreshold;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getScale() {
    return scale;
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
  public StoreEntity getStoreDTO() {
    // Nested store read from the storeDTO key; null when that key is absent.
    return storeDTO;
  }
}
