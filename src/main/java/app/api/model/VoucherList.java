/*
 * Wraps a JSON object whose items array is bound into Voucher entries; getItems returns null, not
 * an empty list, when items is absent.
 */
package app.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class VoucherList extends GenericJson {

  @Key private List<Voucher> items;

  @Override
  public VoucherList clone() {
    return (VoucherList) super.clone();
  }

  public List<Voucher> getItems() {
    return this.items;
  }

  @Override
  public VoucherList set(String fieldName, Object value) {
    return (VoucherList) super.set(fieldName, value);
  }
}
