/*
 * Wraps a JSON object whose items array is bound into MembershipDetails entries, each with its
 * nested BusinessSummary; getItems returns null, not an empty list, when items is absent.
 */
package app.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class MembershipDetailsList extends GenericJson {

  @Key private List<MembershipDetails> items;

  @Override
  public MembershipDetailsList clone() {
    return (MembershipDetailsList) super.clone();
  }

  public List<MembershipDetails> getItems() {
    return this.items;
  }

  @Override
  public MembershipDetailsList set(String fieldName, Object value) {
    return (MembershipDetailsList) super.set(fieldName, value);
  }
}
