package com.torneno.features;

import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

/**
 * Answers whether a named feature is on, from the feature toggle settings; off unless set to true.
 */
public class FeatureToggleClient {

  public boolean isFeatureEnabled(String featureName) {
    // A feature missing from the settings reads as false through the default argument.
    return ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class).getBoolean(featureName, false);
  }
}
