/*
 * JSON body holding up to four answers, each a Float paired with a Long question ID, plus a
 * creation date; FeedbackRequest embeds it as feedbackAnswers. Question IDs and the date carry
 * @JsonString, so they are exchanged as quoted strings, while answers stay plain numbers. Fields
 * that are never set remain null.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class FeedbackAnswers extends GenericJson {

  @Key
  private Float firstAnswer;

  @JsonString
  @Key
  private Long firstQuestionID;

  @Key
  private Float fourthAnswer;

  @JsonString
  @Key
  private Long fourthQuestionID;

  @Key
  private Float secondAnswer;

  @JsonString
  @Key
  private Long secondQuestionID;

  @Key
  private Float thirdAnswer;

  @JsonString
  @Key
  private Long thirdQuestionID;

  /**
   * No setter: it is filled from parsed JSON or through set("creationDate", value).
   */
  @JsonString
  @Key
  private Long creationDate;

  @Override
  public FeedbackAnswers clone() {
    return (FeedbackAnswers)super.clone();
  }

  @Override
  public FeedbackAnswers set(String fieldName, Object value) {
    return (FeedbackAnswers)super.set(fieldName, value);
  }

  /**
   * Each setter returns this, so the answers and their question IDs can be set together in one
   * chain; keep each answer matched with its question ID.
   */
  public FeedbackAnswers setFirstAnswer(Float firstAnswer) {
    this.firstAnswer = firstAnswer;
    return this;
  }

  public FeedbackAnswers setFirstQuestionID(Long firstQuestionID) {
    this.firstQuestionID = firstQuestionID;
    return this;
  }

  public FeedbackAnswers setFourthAnswer(Float fourthAnswer) {
    this.fourthAnswer = fourthAnswer;
    return this;
  }

  public FeedbackAnswers setFourthQuestionID(Long fourthQuestionID) {
    this.fourthQuestionID = fourthQuestionID;
    return this;
  }

  public FeedbackAnswers setSecondAnswer(Float secondAnswer) {
    this.secondAnswer = secondAnswer;
    return this;
  }

  public FeedbackAnswers setSecondQuestionID(Long secondQuestionID) {
    this.secondQuestionID = secondQuestionID;
    return this;
  }

  public FeedbackAnswers setThirdAnswer(Float thirdAnswer) {
    this.thirdAnswer = thirdAnswer;
    return this;
  }

  public FeedbackAnswers setThirdQuestionID(Long thirdQuestionID) {
    this.thirdQuestionID = thirdQuestionID;
    return this;
  }

}
