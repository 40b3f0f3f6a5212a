package app.loyalty;

import com.google.api.client.json.GenericJson;

/**
 * Model definition for PassResult.
 */
public final class PassResult extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean passed;

  /**
   * passed has no getter; read it with get("passed"), which may return null.
   */
  @Override
  public PassResult clone() {
    return (PassResult) super.clone();
  }

  @Override
  public PassResult set(String fieldName, Object value) {
    return (PassResult) super.set(fieldName, value);
  }

}
