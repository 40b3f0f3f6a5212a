/*
 * Wraps a JSON object whose items array is bound element by element into CustomField; getItems
 * returns null, not an empty list, when the key is absent.
 */
package app.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class CustomFieldList extends GenericJson {

  @Key private List<CustomField> items;

  @Override
  public CustomFieldList clone() {
    return (CustomFieldList) super.clone();
  }

  public List<CustomField> getItems() {
    return this.items;
  }

  @Override
  public CustomFieldList set(String fieldName, Object value) {
    return (CustomFieldList) super.set(fieldName, value);
  }
}
