package com.torneno.common.config;

/**
 * Knows the class loader of the web application; null when the program runs from the command line.
 */
public final class ConfigurationLoader {
  /**
   * Volatile so the loader set at start-up is seen by all threads; null until set.
   */
  private static volatile ClassLoader webAppClassLoader;

  private ConfigurationLoader() {
  }

  public static ClassLoader getWebAppClassLoader() {
    return webAppClassLoader;
  }

  /**
   * Called by the start-up of the web application.
   */
  public static void setWebAppClassLoader(ClassLoader classLoader) {
    webAppClassLoader = classLoader;
  }
}
