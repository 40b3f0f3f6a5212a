/*
 * JSON model whose items key holds a list of Business entries; clone and set return this type, so
 * callers need no cast.
 */
package app.loyalty;

import com.google.api.client.json.GenericJson;

import java.util.List;

/**
 * Model definition for BusinessListResponse.
 */
public final class BusinessListResponse extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private List<Business> items;

  @Override
  public BusinessListResponse clone() {
    return (BusinessListResponse) super.clone();
  }

  /**
   * Null, not an empty list, when the response had no items key.
   */
  public List<Business> getItems() {
    return items;
  }

  @Override
  public BusinessListResponse set(String fieldName, Object value) {
    return (BusinessListResponse) super.set(fieldName, value);
  }

}
