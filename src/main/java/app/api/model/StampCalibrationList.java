/*
 * Wraps a JSON object whose items array is bound into StampCalibration entries, each with its
 * nested store; getItems returns null, not an empty list, when items is absent.
 */
package app.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class StampCalibrationList extends GenericJson {

  @Key private List<StampCalibration> items;

  @Override
  public StampCalibrationList clone() {
    return (StampCalibrationList) super.clone();
  }

  public List<StampCalibration> getItems() {
    return this.items;
  }

  @Override
  public StampCalibrationList set(String fieldName, Object value) {
    return (StampCalibrationList) super.set(fieldName, value);
  }
}
