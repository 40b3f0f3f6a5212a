/*
 * Binds a JSON object with a single integerValue number; getIntegerValue returns null when the key
 * is absent, and any other keys stay in the inherited GenericJson map.
 */
package app.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class IntegerValue extends GenericJson {
  @Key private Integer integerValue;

  @Override
  public IntegerValue clone() {
    return (IntegerValue) super.clone();
  }

  public Integer getIntegerValue() {
    return this.integerValue;
  }

  @Override
  public IntegerValue set(String fieldName, Object value) {
    return (IntegerValue) super.set(fieldName, value);
  }
}
