package app.loyalty;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public final class StampListResponse extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private List<StampEntity> items;

  static {
    // Touch the item class through Data when this type loads.
    Data.nullOf(StampEntity.class);
  }

  @Override
  public StampListResponse clone() {
    return (StampListResponse) super.clone();
  }

  /**
   * @return value or {@code null} for none
   */
  public List<StampEntity> getItems() {
    return items;
  }

  @Override
  public StampListResponse set(String fieldName, Object value) {
    return (StampListResponse) super.set(fieldName, value);
  }

}
