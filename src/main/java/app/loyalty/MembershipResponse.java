package app.loyalty;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Response holding a membership card, an optional promotion, and a result code with text. Each
 * part stays null when its key is absent, so check getResultCode() and getMembership() for null
 * before use.
 */
public final class MembershipResponse extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private LoyaltyCard membership;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Promotion promotion;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Integer resultCode;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String resultsDescription;

  @Override
  public MembershipResponse clone() {
    return (MembershipResponse) super.clone();
  }

  /**
   * @return value or {@code null} for none
   */
  public LoyaltyCard getMembership() {
    return membership;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getResultCode() {
    return resultCode;
  }

  @Override
  public MembershipResponse set(String fieldName, Object value) {
    return (MembershipResponse) super.set(fieldName, value);
  }

}
