/*
 * Binds one field definition from JSON: a title and acceptable values with El, Es and Fr suffixed
 * variants, a data type code, a mandatory flag and a regex string. CustomFieldList carries a list
 * of these, and each getter returns exactly what was bound.
 */
package app.api.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class CustomField extends GenericJson {

  @Key private String acceptableValues;

  /**
   * Each suffixed variant binds its own JSON key, so it is null unless the payload sends that key;
   * no getter falls back to the unsuffixed value.
   */
  @Key private String acceptableValuesEl;

  @Key private String acceptableValuesEs;

  @Key private String acceptableValuesFr;

  @Key private Integer dataType;

  @JsonString @Key private Long id;

  /**
   * Boxed Boolean that is null when the key is absent, so unboxing getMandatory() directly in a
   * condition throws NullPointerException.
   */
  @Key private Boolean mandatory;

  @Key private String regex;

  @Key private String title;

  @Key private String titleEl;

  @Key private String titleEs;

  @Key private String titleFr;

  @Override
  public CustomField clone() {
    return (CustomField) super.clone();
  }

  public String getAcceptableValues() {
    return this.acceptableValues;
  }

  public String getAcceptableValuesEl() {
    return this.acceptableValuesEl;
  }

  public String getAcceptableValuesEs() {
    return this.acceptableValuesEs;
  }

  public String getAcceptableValuesFr() {
    return this.acceptableValuesFr;
  }

  public Integer getDataType() {
    return this.dataType;
  }

  public Long getId() {
    return this.id;
  }

  public Boolean getMandatory() {
    return this.mandatory;
  }

  public String getRegex() {
    return this.regex;
  }

  public String getTitle() {
    return this.title;
  }

  public String getTitleEl() {
    return this.titleEl;
  }

  public String getTitleEs() {
    return this.titleEs;
  }

  public String getTitleFr() {
    return this.titleFr;
  }

  @Override
  public CustomField set(String fieldName, Object value) {
    return (CustomField) super.set(fieldName, value);
  }
}
