/*
 * Builds a client-identification JSON object through chained setters that each return this.
 * setClientName, setPlatform and setSecret store into fields c, p and s, so the serialized JSON
 * uses those one-letter keys, while uid and version keep their own names. With no getters, the
 * values leave only through serialization or the inherited get.
 */
package app.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ClientInfo extends GenericJson {

  @Key private String c;

  @Key private String p;

  @Key private String s;

  @Key private String uid;

  @Key private String version;

  @Override
  public ClientInfo clone() {
    return (ClientInfo) super.clone();
  }

  @Override
  public ClientInfo set(String fieldName, Object value) {
    return (ClientInfo) super.set(fieldName, value);
  }

  public ClientInfo setClientName(String clientName) {
    this.c = clientName;
    return this;
  }

  public ClientInfo setPlatform(String platform) {
    this.p = platform;
    return this;
  }

  public ClientInfo setSecret(String secret) {
    this.s = secret;
    return this;
  }

  public ClientInfo setUid(String uid) {
    this.uid = uid;
    return this;
  }

  public ClientInfo setVersion(String version) {
    this.version = version;
    return this;
  }
}
