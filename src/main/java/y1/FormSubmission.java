/*
 * A request body with no declared fields: each set(name, value) adds an arbitrary JSON key, one
 * per answered field.
 */
package y1;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Body of userApi setEndUserPersonalData: the answers to a business's personal-data
 * fields, carried as named values (set(name, value)).
 */
public final class FormSubmission extends GenericJson {

  @Override
  public FormSubmission clone() {
    return (FormSubmission) super.clone();
  }

  /**
   * Overriding set narrows its return type, so answers can be chained in one expression.
   */
  @Override
  public FormSubmission set(String fieldName, Object value) {
    return (FormSubmission) super.set(fieldName, value);
  }
}
