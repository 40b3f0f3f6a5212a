/*
 * Request body for submitting feedback. It holds business and store IDs as quoted-string Longs,
 * free-text feedback, a nested FeedbackAnswers object and a transaction UUID string. Setters
 * assign one field and return this for chaining; only businessID also has a getter.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class FeedbackRequest extends GenericJson {

  @JsonString
  @Key
  private Long businessID;
  public Long getBusinessID() {
    return businessID;
  }

  @Key
  private String feedback;

  @Key
  private FeedbackAnswers feedbackAnswers;

  @Key
  private String memTransactionUUID;

  @JsonString
  @Key
  private Long storeID;

  @Override
  public FeedbackRequest clone() {
    return (FeedbackRequest)super.clone();
  }

  @Override
  public FeedbackRequest set(String fieldName, Object value) {
    return (FeedbackRequest)super.set(fieldName, value);
  }

  public FeedbackRequest setBusinessID(Long businessID) {
    this.businessID = businessID;
    return this;
  }

  public FeedbackRequest setFeedback(String feedback) {
    this.feedback = feedback;
    return this;
  }

  /**
   * Stores the reference it is given, so later changes to that FeedbackAnswers object appear when
   * this request is serialized.
   */
  public FeedbackRequest setFeedbackAnswers(FeedbackAnswers feedbackAnswers) {
    this.feedbackAnswers = feedbackAnswers;
    return this;
  }

  public FeedbackRequest setMemTransactionUUID(String memTransactionUUID) {
    this.memTransactionUUID = memTransactionUUID;
    return this;
  }

  public FeedbackRequest setStoreID(Long storeID) {
    this.storeID = storeID;
    return this;
  }

}
