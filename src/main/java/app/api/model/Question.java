/*
 * Binds one question JSON object: its text and status, plus an id, businessID and dates sent as
 * quoted Longs, so a value such as "9" parses to 9L. Only id and the question text have getters,
 * and QuestionList carries a list of these.
 */
package app.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class Question extends GenericJson {

  @JsonString @Key private Long businessID;

  @JsonString @Key private Long creationDate;

  @JsonString @Key private Long id;

  @Key private String question;

  @Key private Integer status;

  @JsonString @Key private Long updateDate;

  @Override
  public Question clone() {
    return (Question) super.clone();
  }

  public Long getId() {
    return this.id;
  }

  public String getQuestion() {
    return this.question;
  }

  @Override
  public Question set(String fieldName, Object value) {
    return (Question) super.set(fieldName, value);
  }
}
