/*
 * Wraps a JSON object whose items array is bound into Question entries; getItems returns null, not
 * an empty list, when items is absent.
 */
package app.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class QuestionList extends GenericJson {

  @Key private List<Question> items;

  @Override
  public QuestionList clone() {
    return (QuestionList) super.clone();
  }

  public List<Question> getItems() {
    return this.items;
  }

  @Override
  public QuestionList set(String fieldName, Object value) {
    return (QuestionList) super.set(fieldName, value);
  }
}
