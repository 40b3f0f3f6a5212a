package app.loyalty;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Wrapper for a JSON object whose "items" array is read into RewardItem objects; a missing array
 * leaves getItems() null rather than empty.
 */
public final class RewardListResponse extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private List<RewardItem> items;

  static {
    // Touch the item class through Data when this type loads.
    Data.nullOf(RewardItem.class);
  }

  @Override
  public RewardListResponse clone() {
    return (RewardListResponse) super.clone();
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<RewardItem> getItems() {
    return items;
  }

  @Override
  public RewardListResponse set(String fieldName, Object value) {
    return (RewardListResponse) super.set(fieldName, value);
  }

}
