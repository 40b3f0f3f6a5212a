package app.loyalty;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Wrapper for the "items" array of stores; getItems() returns null, not an empty list, when the
 * key is missing.
 */
public final class StoreListResponse extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private List<StoreEntity> items;

  @Override
  public StoreListResponse clone() {
    return (StoreListResponse) super.clone();
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<StoreEntity> getItems() {
    return items;
  }

  @Override
  public StoreListResponse set(String fieldName, Object value) {
    return (StoreListResponse) super.set(fieldName, value);
  }

}
