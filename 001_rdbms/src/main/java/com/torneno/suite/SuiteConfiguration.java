package com.torneno.suite;

import com.torneno.common.config.AbstractConfiguration;

import java.io.File;

/**
 * Settings of the whole server program (bundle conf.suite).
 */
public class SuiteConfiguration extends AbstractConfiguration {
  private static final String BUNDLE_NAME = "conf.suite";

  public SuiteConfiguration() {
    super(BUNDLE_NAME);
  }

  /**
   * The folder the program keeps its local files in.
   */
  public File getBasePath() {
    // A new File is made on every call. A relative basePath resolves against the process working
    // directory.
    return new File(getString("basePath"));
  }

  public String getScheme() {
    return getString("scheme");
  }

  public String getServerAndPort() {
    return getString("serverAndPort");
  }

  public String getContextPath() {
    return getString("contextPath");
  }

  /**
   * When the entry is missing, false is the default passed.
   */
  public boolean isCloudSite() {
    return getBoolean("cloudSite", false);
  }
}
