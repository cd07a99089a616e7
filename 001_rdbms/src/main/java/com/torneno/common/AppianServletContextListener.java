/*
 * Fixes the servlet callbacks as final, so each subclass supplies its start-up and shut-down work
 * through contextInitialized0 and contextDestroyed0, which these callbacks call unchanged.
 */
package com.torneno.common;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Base of the program's servlet context listeners.
 */
public abstract class AppianServletContextListener implements ServletContextListener {

  @Override
  public final void contextInitialized(ServletContextEvent event) {
    contextInitialized0(event);
  }

  @Override
  public final void contextDestroyed(ServletContextEvent event) {
    contextDestroyed0(event);
  }

  protected abstract void contextInitialized0(ServletContextEvent event);

  protected abstract void contextDestroyed0(ServletContextEvent event);
}
