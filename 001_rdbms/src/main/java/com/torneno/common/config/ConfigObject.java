package com.torneno.common.config;

/**
 * A piece of configuration finished at start-up.
 */
public abstract class ConfigObject {

  /**
   * Run once at start-up; a failure stops the start.
   */
  public void finish() throws Exception {
  }
}
