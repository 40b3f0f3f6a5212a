/*
 * Request body with a business ID, a device ID, a counter, an hmac, a transaction UUID and a stamp
 * count. It is filled through setters that return this for chaining, and it has no getters, so
 * nothing is read back from it.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class OtqrStampRequest extends GenericJson {

  @JsonString
  @Key
  private Long businessID;

  /**
   * counter is a String, so it is sent quoted exactly as given, with no numeric parsing.
   */
  @Key
  private String counter;

  @Key
  private String hmac;

  @Key
  private String memTransactionUUID;

  @JsonString
  @Key
  private Long otqrDeviceID;

  /**
   * stamps is a plain Integer number, unlike PointsRequest, whose points go out as a quoted Long.
   */
  @Key
  private Integer stamps;

  @Override
  public OtqrStampRequest clone() {
    return (OtqrStampRequest)super.clone();
  }

  @Override
  public OtqrStampRequest set(String fieldName, Object value) {
    return (OtqrStampRequest)super.set(fieldName, value);
  }

  public OtqrStampRequest setBusinessID(Long businessID) {
    this.businessID = businessID;
    return this;
  }

  public OtqrStampRequest setCounter(String counter) {
    this.counter = counter;
    return this;
  }

  public OtqrStampRequest setHmac(String hmac) {
    this.hmac = hmac;
    return this;
  }

  public OtqrStampRequest setMemTransactionUUID(String memTransactionUUID) {
    this.memTransactionUUID = memTransactionUUID;
    return this;
  }

  public OtqrStampRequest setOtqrDeviceID(Long otqrDeviceID) {
    this.otqrDeviceID = otqrDeviceID;
    return this;
  }

  public OtqrStampRequest setStamps(Integer stamps) {
    this.stamps = stamps;
    return this;
  }

}
