/*
 * Same shape as OtqrStampRequest but carrying a points Long instead of a stamp count; each setter
 * assigns one field and returns this, and there are no getters.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class PointsRequest extends GenericJson {

  @JsonString
  @Key
  private Long businessID;

  @Key
  private String counter;

  @Key
  private String hmac;

  @Key
  private String memTransactionUUID;

  @JsonString
  @Key
  private Long otqrDeviceID;

  @JsonString
  @Key
  private Long points;

  @Override
  public PointsRequest clone() {
    return (PointsRequest)super.clone();
  }

  @Override
  public PointsRequest set(String fieldName, Object value) {
    return (PointsRequest)super.set(fieldName, value);
  }

  public PointsRequest setBusinessID(Long businessID) {
    this.businessID = businessID;
    return this;
  }

  public PointsRequest setCounter(String counter) {
    this.counter = counter;
    return this;
  }

  public PointsRequest setHmac(String hmac) {
    this.hmac = hmac;
    return this;
  }

  public PointsRequest setMemTransactionUUID(String memTransactionUUID) {
    this.memTransactionUUID = memTransactionUUID;
    return this;
  }

  public PointsRequest setOtqrDeviceID(Long otqrDeviceID) {
    this.otqrDeviceID = otqrDeviceID;
    return this;
  }

  /**
   * Accepts null, which leaves the field unset, just as if the setter had never been called.
   */
  public PointsRequest setPoints(Long points) {
    this.points = points;
    return this;
  }

}
