/*
 * JSON payload of five string fields, built with setters that each assign one field and return
 * this. StampRequest carries it as its echossData object, and the JSON key names are the field
 * names.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class EchossData extends GenericJson {

  @Key
  private String c;

  @Key
  private String p;

  @Key
  private String s;

  @Key
  private String uid;

  @Key
  private String version;

  @Override
  public EchossData clone() {
    return (EchossData)super.clone();
  }

  @Override
  public EchossData set(String fieldName, Object value) {
    return (EchossData)super.set(fieldName, value);
  }

  /**
   * Returns this so that all fields can be set in one chained expression.
   */
  public EchossData setC(String c) {
    this.c = c;
    return this;
  }

  public EchossData setP(String p) {
    this.p = p;
    return this;
  }

  public EchossData setS(String s) {
    this.s = s;
    return this;
  }

  public EchossData setUid(String uid) {
    this.uid = uid;
    return this;
  }

  public EchossData setVersion(String version) {
    this.version = version;
    return this;
  }

}
