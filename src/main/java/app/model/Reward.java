/*
 * Read-only JSON model of a reward with IDs, description, status, type, an unlock threshold,
 * validity and timestamps. Only description and id have getters. The Long fields marked
 * @JsonString are exchanged as quoted strings. BusinessDto and Membership hold this type as nested
 * objects.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class Reward extends GenericJson {

  @JsonString
  @Key
  private Long businessID;

  @JsonString
  @Key
  private Long creationDate;

  @Key
  private String description;
  public String getDescription() {
    return description;
  }

  @JsonString
  @Key
  private Long id;
  public Long getId() {
    return id;
  }

  @JsonString
  @Key
  private Long pointsRequiredToUnlock;

  @Key
  private Integer status;

  @Key
  private String type;

  @JsonString
  @Key
  private Long updateDate;

  @JsonString
  @Key
  private Long validFor;

  @Override
  public Reward clone() {
    return (Reward)super.clone();
  }

  @Override
  public Reward set(String fieldName, Object value) {
    return (Reward)super.set(fieldName, value);
  }

}
