/*
 * Fills a MessageFormat template in the locale given at construction.
 */
package com.torneno.suiteapi.common.exceptions;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Fills message templates ({0}, {1}, ...) for one locale.
 */
public class LocaleFormatter {
  private final Locale locale;

  public LocaleFormatter(Locale locale) {
    this.locale = locale;
  }

  public String format(String template, Object[] args) {
    // Null args count as none, which leaves "{0}" as written. Numbers follow the locale, e.g. 1234
    // gives "1,234" in Locale.US.
    return new MessageFormat(template, locale).format(args == null ? new Object[0] : args);
  }
}
