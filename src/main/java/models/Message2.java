/*
 * One message as the messaging API returns it. Fields marked @JsonString travel as JSON strings
 * and are parsed into Long, so "9" becomes 9L. The other fields map directly, with actionType read
 * as a plain JSON number.
 */
package models;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * A message that a business sent to its members, as messagingApi lists it.
 */
public final class Message2 extends GenericJson {
  @JsonString @Key private Long id;
  @JsonString @Key private Long businessId;
  @Key private String businessName;
  @Key private String businessLogoUrl;
  @Key private String logoBackgroundColor;
  @JsonString @Key private Long creationDate;
  @Key private String title;
  @Key private String details;
  @Key private String imageUrl;
  /**
   * This is a plain JSON number, unlike the quoted ids. Every getter returns null when its key is
   * absent from the answer.
   */
  @Key private Integer actionType;
  @Key private String actionUrl;

  /**
   * Overriding clone narrows the return type to Message2, so callers need no cast.
   */
  @Override
  public Message2 clone() {
    return (Message2) super.clone();
  }

  public Long getId() {
    return id;
  }

  public Long getBusinessId() {
    return businessId;
  }

  public String getBusinessName() {
    return businessName;
  }

  public String getBusinessLogoUrl() {
    return businessLogoUrl;
  }

  public String getLogoBackgroundColor() {
    return logoBackgroundColor;
  }

  public Long getCreationDate() {
    return creationDate;
  }

  public String getTitle() {
    return title;
  }

  public String getDetails() {
    return details;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public Integer getActionType() {
    return actionType;
  }

  public String getActionUrl() {
    return actionUrl;
  }

  @Override
  public Message2 set(String fieldName, Object value) {
    return (Message2) super.set(fieldName, value);
  }
}
