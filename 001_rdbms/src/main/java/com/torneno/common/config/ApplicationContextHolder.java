package com.torneno.common.config;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds the Spring context of the program, so code outside Spring can reach its beans. Register it
 * as a bean (or call setApplicationContext) when the context is made.
 */
public class ApplicationContextHolder implements ApplicationContextAware {
  /**
   * Volatile so a context set on the start-up thread is seen by every other thread.
   */
  private static volatile ApplicationContext context;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    context = applicationContext;
  }

  public static <T> T getBean(Class<T> beanClass) {
    // Usable only after setApplicationContext has run; until then context is null.
    return context.getBean(beanClass);
  }
}
