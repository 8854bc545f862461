package com.garrobex.ddt.telemetry;

import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Structured event described by a required category and action, with an optional label, source,
 * property and value. All seven of its keys are reserved against client use.
 */
public class StructuredEventBuilder extends TimedEventBuilder {

  protected String mAction, mCategory, mDescription;
  private String mLabel = null;
  private String mSource = null;
  private String mProperty = null;
  private Object mValue = null;

  private static final String LOG_TAG = "apiDDT";
  public static final String ACTION_ATTR = "action";
  public static final String CATEGORY_ATTR = "category";
  public static final String LABEL_ATTR = "label";
  public static final String SOURCE_ATTR = "source";
  public static final String PROPERTY_ATTR = "property";
  public static final String VALUE_ATTR = "value";

  /**
   * Constructor for a StructuredEventBuilder object. Action and category cannot be null or empty or
   * an exception will be thrown on build.
   *
   * @param clientInfo Client information such as application name and version
   * @param category   The broad category of something that happened.
   * @param action     The action was was made on the category
   * @see TimedEventBuilder
   */
  public StructuredEventBuilder(ClientInfo clientInfo, String category, String action) {
    super(TelemetryConstants.EventType.STRUCTURED, clientInfo);

    // A null action or category is stored as empty, so build() fails with -5 instead of throwing
    // on null.
    mAction = (action == null) ? "" : action;
    mCategory = (category == null) ? "" : category;
    // Derived once here: category "email" with action "done" gives "onEmailDone". Empty parts add
    // nothing, so two empty parts give just "on".
    mDescription = "on" + upperCaseFirstChar(mCategory) + upperCaseFirstChar(mAction);
  }

  /**
   * Label of the event
   * <p>
   * A label is an optional field and is only set on the event if it is not null.
   * </p>
   *
   * @param label Label of the event
   * @return {@code StructuredEventBuilder} instance for aggregation
   */
  public StructuredEventBuilder setLabel(String label) {
    // A null label means the attribute is left off the event.
    this.mLabel = label;
    return this;
  }

  /**
   * Source of the event
   * <p>
   * A source can include information from which context
   * came, such as a context menu or some visual component. This field may be null.
   * </p>
   *
   * @param source
   * @return {@code StructuredEventBuilder} instance for aggregation
   */
  public StructuredEventBuilder setSource(String source) {
    this.mSource = source;
    return this;
  }

  /**
   * The name or ID of the target object that the action is to.
   * <p/>
   * A property can be used to define a subject individually by action or label. This field may be
   * null.
   * </p>
   *
   * @param property
   * @return {@code StructuredEventBuilder} instance for aggregation
   */
  public StructuredEventBuilder setProperty(String property) {
    this.mProperty = property;
    return this;
  }

  /**
   * Value of the value that was made
   * <p/>
   * value can be used to correlate magnitude to an action label or property, for example the
   * percentage of battery saver mode was set to 64. This field is not required.
   * </p>
   *
   * @param value
   * @return {@code StructuredEventBuilder} instance for aggregation
   */
  public StructuredEventBuilder setValue(double value) {
    // Stored boxed as a Double or an Integer; null means no value was set.
    this.mValue = value;
    return this;
  }

  /**
   * Value of the value that was made
   * <p>
   * value can be used to correlate magnitude to an action label or property, for example the
   * percentage or number of time the action was taken. This field is not required.
   * </p>
   *
   * @param value
   * @return {@code StructuredEventBuilder} instance for aggregation
   */
  public StructuredEventBuilder setValue(int value) {
    this.mValue = value;
    return this;
  }

  /**
   * Build the event.
   * <p>
   * Once this call has returned, the caller can then send the event with a call to
   * <code>sendEvent()</code>.
   * </p>
   *
   * @throws EventValidationException
   */
  @Override
  public StructuredEventBuilder build() throws EventValidationException {
    super.build();

    // Checked after base validation, so app name, version and funnel errors are reported first.
    if (mAction.isEmpty() || mCategory.isEmpty()) {
      Logger.e(LOG_TAG, "StructedEvent action and category are requried");
      throw new EventValidationException(EventValidationException.ERR_INVALID_ARGS);
    }

    // These fields are required and were checked to be non-empty above
    setAttribute(ACTION_ATTR, this.mAction);
    setAttribute(CATEGORY_ATTR, this.mCategory);

    // The Description is based on the required Category and Action, its stored without clients
    // needing to be aware or specified.
    setAttribute(TelemetryConstants.EVENT_DESCRIPTION, mDescription);

    // These fields are optional and only set if the client sets them on the builder
    if (mLabel != null) {
      setAttribute(LABEL_ATTR, mLabel);
    }
    if (mSource != null) {
      setAttribute(SOURCE_ATTR, mSource);
    }
    if (mProperty != null) {
      setAttribute(PROPERTY_ATTR, mProperty);
    }
    // Sent as whichever Double or Integer the last setValue() call stored.
    if (mValue != null) {
      setAttribute(VALUE_ATTR, mValue);
    }

    Logger.d(LOG_TAG, "StructedEventBuilder  - Completed build");

    return this;
  }

  /**
   * Method that ensures the first character of input string is upper case for camel case naming
   * convention, to create a method like onControlAction or onEmailDoneSomething
   *
   * @param word The string to return updated with upper case
   */
  private String upperCaseFirstChar(String word) {
    // Null or empty input gives an empty string rather than throwing on charAt(0).
    if (word == null || word.isEmpty()) {
      return "";
    }
    // substring(1) on a one-character word is empty, so "a" becomes "A".
    return Character.toUpperCase(word.charAt(0)) + word.substring(1);
  }

  /**
   * This method will return a list of all reserved attributes that are restricted for the
   * StructedEventBuilder. Any client set restricted attributes will cause an exception on build()
   * Restricted attributes should be defined in lower case
   * <p>
   * "action", "category", "label", "source", "property", "value", "eventDesc"
   * <p>
   *
   * @return List<String> of all reserved attributes (local and inherited)
   */
  @Override
  public List<String> getReservedAttributes() {

    // Seven local keys plus seven base keys give fourteen. "eventDesc" is stored as "eventdesc" to
    // match the lower-cased client keys.
    List<String> localReservedAttribs = Arrays.asList(
        ACTION_ATTR.toLowerCase(),
        CATEGORY_ATTR.toLowerCase(),
        LABEL_ATTR.toLowerCase(),
        SOURCE_ATTR.toLowerCase(),
        PROPERTY_ATTR.toLowerCase(),
        VALUE_ATTR.toLowerCase(),
        TelemetryConstants.EVENT_DESCRIPTION.toLowerCase()
    );
    List<String> superAttribs = super.getReservedAttributes();
    List<String> allReservedAttribs = new ArrayList<>(
        localReservedAttribs.size() + superAttribs.size());
    allReservedAttribs.addAll(localReservedAttribs);
    allReservedAttribs.addAll(superAttribs);

    Logger.v(LOG_TAG, "StructedEventBuilder.getReservedAttributes()  - # Total Reserved Attributes="
                      + allReservedAttribs.size());
    return allReservedAttribs;
  }

}
