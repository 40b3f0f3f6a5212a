/*
 * JSON model whose items key holds a list of BusinessItem entries; clone and set return this type,
 * so callers need no cast.
 */
package app.loyalty;

import com.google.api.client.json.GenericJson;

import java.util.List;

/**
 * Model definition for BusinessSearchResult.
 */
public final class BusinessSearchResult extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private List<BusinessItem> items;

  @Override
  public BusinessSearchResult clone() {
    return (BusinessSearchResult) super.clone();
  }

  /**
   * Null, not an empty list, when the response had no items key.
   */
  public List<BusinessItem> getItems() {
    return items;
  }

  @Override
  public BusinessSearchResult set(String fieldName, Object value) {
    return (BusinessSearchResult) super.set(fieldName, value);
  }

}
