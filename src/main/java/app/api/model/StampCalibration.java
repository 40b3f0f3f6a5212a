/*
 * Binds one calibration JSON object: five coordinate pairs from point1X to point5Y, a point
 * threshold, a total threshold and a scale, all boxed Doubles, plus two string codes, a status and
 * the store it belongs to under storeDTO. Every field except creationDate, echossBarcode and
 * echossStampNo has a getter. StampCalibrationList carries a list of these.
 */
package app.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class StampCalibration extends GenericJson {

  @JsonString @Key private Long creationDate;

  @Key private String echossBarcode;

  @Key private String echossStampNo;

  @JsonString @Key private Long id;

  /**
   * Each coordinate binds its own X or Y key, so either half of a point can be null on its own
   * when that key is missing.
   */
  @Key private Double point1X;

  @Key private Double point1Y;

  @Key private Double point2X;

  @Key private Double point2Y;

  @Key private Double point3X;

  @Key private Double point3Y;

  @Key private Double point4X;

  @Key private Double point4Y;

  @Key private Double point5X;

  @Key private Double point5Y;

  @Key private Double pointThreshold;

  @Key private Double scale;

  @Key private Integer status;

  /**
   * The store binds as a nested object under this exact key.
   */
  @Key private app.loyalty.StoreEntity storeDTO;

  @Key private Double totalThreshold;

  @JsonString @Key private Long updateDate;

  public Double getTotalThreshold() {
    return this.totalThreshold;
  }

  public Long getUpdateDate() {
    return this.updateDate;
  }

  @Override
  public StampCalibration set(String fieldName, Object value) {
    return (StampCalibration) super.set(fieldName, value);
  }

  @Override
  public StampCalibration clone() {
    return (StampCalibration) super.clone();
  }

  public Long getId() {
    return id;
  }

  /**
   * Point getters return the boxed Double, so unboxing a missing coordinate into a double throws
   * NullPointerException.
   */
  public Double getPoint1X() {
    return point1X;
  }

  public Double getPoint1Y() {
    return point1Y;
  }

  public Double getPoint2X() {
    return point2X;
  }

  public Double getPoint2Y() {
    return point2Y;
  }

  public Double getPoint3X() {
    return point3X;
  }

  public Double getPoint3Y() {
    return point3Y;
  }

  public Double getPoint4X() {
    return point4X;
  }

  public Double getPoint4Y() {
    return point4Y;
  }

  public Double getPoint5X() {
    return point5X;
  }

  public Double getPoint5Y() {
    return point5Y;
  }

  public Double getPointThreshold() {
    return pointThreshold;
  }

  public Double getScale() {
    return scale;
  }

  public Integer getStatus() {
    return status;
  }

  public app.loyalty.StoreEntity getStoreDTO() {
    return storeDTO;
  }
}
