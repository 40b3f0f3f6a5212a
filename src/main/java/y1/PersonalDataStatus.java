/*
 * The server's reply to account calls, carrying a single numeric code.
 */
package y1;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Result of the userApi account calls (merge, update, personal data): a status code.
 */
public final class PersonalDataStatus extends GenericJson {
  /**
   * The code is parsed from a plain JSON number, so {"code":3} gives 3. It is null when the key is
   * absent.
   */
  @Key private Integer code;

  @Override
  public PersonalDataStatus clone() {
    return (PersonalDataStatus) super.clone();
  }

  public Integer getCode() {
    return code;
  }

  @Override
  public PersonalDataStatus set(String fieldName, Object value) {
    return (PersonalDataStatus) super.set(fieldName, value);
  }
}
