/*
 * Request body for adding stamps: business and store IDs as quoted-string Longs, a stamp count, a
 * transaction UUID and a nested EchossData object, all set through chained setters that return
 * this.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class StampRequest extends GenericJson {

  @JsonString
  @Key
  private Long businessID;

  @Key
  private EchossData echossData;

  @Key
  private String memTransactionUUID;

  @Key
  private Integer stamps;

  @JsonString
  @Key
  private Long storeID;

  @Override
  public StampRequest clone() {
    return (StampRequest)super.clone();
  }

  @Override
  public StampRequest set(String fieldName, Object value) {
    return (StampRequest)super.set(fieldName, value);
  }

  public StampRequest setBusinessID(Long businessID) {
    this.businessID = businessID;
    return this;
  }

  /**
   * Serialized as a nested JSON object under echossData; the reference is stored, so later changes
   * to that object are included.
   */
  public StampRequest setEchossData(EchossData echossData) {
    this.echossData = echossData;
    return this;
  }

  public StampRequest setMemTransactionUUID(String memTransactionUUID) {
    this.memTransactionUUID = memTransactionUUID;
    return this;
  }

  public StampRequest setStamps(Integer stamps) {
    this.stamps = stamps;
    return this;
  }

  public StampRequest setStoreID(Long storeID) {
    this.storeID = storeID;
    return this;
  }

}
