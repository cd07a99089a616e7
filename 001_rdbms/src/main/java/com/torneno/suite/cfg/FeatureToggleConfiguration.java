package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;

/**
 * Feature toggles (bundle conf.features): a toggle is on only when its entry is true.
 */
public class FeatureToggleConfiguration extends AbstractConfiguration {
  private static final String BUNDLE_NAME = "conf.features";

  public FeatureToggleConfiguration() {
    super(BUNDLE_NAME);
  }

  /**
   * A missing entry keeps data call tracking off.
   */
  public boolean isDataCallTrackingEnabled() {
    return getBoolean("dataCallTracking", false);
  }
}
