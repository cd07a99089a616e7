package com.torneno.common.config;

import com.atlassian.core.util.DateUtils;

import java.net.URL;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Settings read from a properties bundle on the class path (bundle "conf.data" is the file
 * conf/data.properties).
 */
public abstract class AbstractConfiguration {
  private static final Logger LOG = Logger.getLogger(AbstractConfiguration.class);

  private final Configuration conf;

  /**
   * @param bundleName the bundle, which must exist
   */
  protected AbstractConfiguration(String bundleName) {
    // The bundle name is used as given, with no conf. prefix added.
    this.conf = load(bundleName, true);
  }

  /**
   * @param prefix the settings live in the bundle conf.&lt;prefix&gt; and are read by their own names
   * @param required whether the bundle must exist; a missing optional bundle holds no settings
   */
  protected AbstractConfiguration(String prefix, boolean required) {
    // Example: prefix "mail" reads conf/mail.properties.
    this.conf = load("conf." + prefix, required);
  }

  protected AbstractConfiguration(Configuration conf) {
    this.conf = conf;
  }

  private Configuration load(String bundleName, boolean required) {
    String resource = bundleName.replace('.', '/') + ".properties";
    // Resolved by the class loader of the concrete subclass, since getClass() is the runtime
    // class.
    URL url = getClass().getClassLoader().getResource(resource);
    if (url == null) {
      if (required) {
        throw new IllegalStateException("Settings not found on the class path: " + resource);
      }
      LOG.debug("No settings file " + resource + ", using defaults");
      // An empty configuration, so getters with a default return that default.
      return new BaseConfiguration();
    }
    try {
      return new PropertiesConfiguration(url);
    } catch (ConfigurationException e) {
      throw new IllegalStateException("Could not read the settings " + url, e);
    }
  }

  public String getString(String key) {
    return conf.getString(key);
  }

  public String getString(String key, String defaultValue) {
    return conf.getString(key, defaultValue);
  }

  public int getInt(String key, int defaultValue) {
    return conf.getInt(key, defaultValue);
  }

  public long getLong(String key, long defaultValue) {
    return conf.getLong(key, defaultValue);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return conf.getBoolean(key, defaultValue);
  }

  /**
   * A comma-separated value read as a list.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public List<String> getList(String key, List<String> defaultValue) {
    return (List) conf.getList(key, defaultValue);
  }

  /**
   * A whole number of the given unit, returned in milliseconds.
   */
  public long getDuration(String key, DateUtils.Duration unit, long defaultValueMs) {
    String value = conf.getString(key);
    // A blank value falls back to defaultValueMs, which is not multiplied by the unit.
    if (StringUtils.isBlank(value)) {
      return defaultValueMs;
    }
    // Example: "5" with a unit of 60000 ms gives 300000; non-numeric text throws
    // NumberFormatException.
    return Long.parseLong(value.trim()) * unit.getMilliseconds();
  }
}
