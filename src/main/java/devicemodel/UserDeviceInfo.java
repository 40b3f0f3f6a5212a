/*
 * The JSON body and answer of the device-token registration call. GenericJson writes each @Key
 * field under a JSON key of the same name. The setters return this, so a body can be built in one
 * chained expression, as the client test does. Only the token has a getter here.
 */
package devicemodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * A device's push token registered for the signed-in user (platform 0 = Android).
 */
public final class UserDeviceInfo extends GenericJson {
  @Key private String token;
  @Key private Integer platform;
  @Key private String deviceName;

  @Override
  public UserDeviceInfo clone() {
    return (UserDeviceInfo) super.clone();
  }

  public String getToken() {
    return token;
  }

  public UserDeviceInfo setToken(String token) {
    this.token = token;
    return this;
  }

  public UserDeviceInfo setPlatform(Integer platform) {
    this.platform = platform;
    return this;
  }

  public UserDeviceInfo setDeviceName(String deviceName) {
    this.deviceName = deviceName;
    return this;
  }

  @Override
  public UserDeviceInfo set(String fieldName, Object value) {
    return (UserDeviceInfo) super.set(fieldName, value);
  }
}
