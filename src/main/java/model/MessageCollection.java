/*
 * One page of the message list as GenericJson parses it from the response. Each element of "items"
 * becomes a Message2.
 */
package model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import models.Message2;

/**
 * A page of messages; getItems() is null when the "items" key is missing.
 */
public final class MessageCollection extends GenericJson {
  /**
   * This field is filled from the JSON "items" array. The list order is the order of the response.
   */
  @Key private java.util.List<Message2> items;

  @Override
  public MessageCollection clone() {
    return (MessageCollection) super.clone();
  }

  public java.util.List<Message2> getItems() {
    return items;
  }

  @Override
  public MessageCollection set(String fieldName, Object value) {
    return (MessageCollection) super.set(fieldName, value);
  }
}
