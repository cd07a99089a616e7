package com.torneno.suite.cfg;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one shared instance per configuration class, made on first use with the class's
 * no-argument constructor.
 */
public final class ConfigurationFactory {
  private static final Map<Class<?>, Object> INSTANCES = new HashMap<Class<?>, Object>();

  private ConfigurationFactory() {
  }

  /**
   * Synchronized, because HashMap is not thread-safe and two threads could otherwise each create
   * an instance. Instances are never removed.
   */
  public static synchronized <T> T getConfiguration(Class<T> configClass) {
    Object conf = INSTANCES.get(configClass);
    if (conf == null) {
      try {
        // A private constructor, or one that throws, is reported as IllegalStateException.
        conf = configClass.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Could not create the configuration " + configClass.getName(), e);
      }
      INSTANCES.put(configClass, conf);
    }
    return configClass.cast(conf);
  }
}
