/*
 * JSON model of the app's version codes, parsed by the Google client library from the appApi
 * response. Each field is an Integer and stays null when the response leaves it out, so callers
 * must check for null before unboxing. clone and set only narrow the return type to AppVersion.
 */
package appmodel;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * The app's published version codes, as appApi getAppVersion returns them: the latest code,
 * and the lowest codes below which an update is offered (optional) or required (forced).
 */
public final class AppVersion extends GenericJson {
  @Key private Integer latestCode;
  @Key private Integer optionalUpdateCode;
  @Key private Integer forceUpdateCode;

  @Override
  public AppVersion clone() {
    return (AppVersion) super.clone();
  }

  public Integer getLatestCode() {
    return latestCode;
  }

  public Integer getOptionalUpdateCode() {
    return optionalUpdateCode;
  }

  public Integer getForceUpdateCode() {
    return forceUpdateCode;
  }

  @Override
  public AppVersion set(String fieldName, Object value) {
    return (AppVersion) super.set(fieldName, value);
  }
}
