package com.torneno.common;

import java.util.concurrent.Callable;

/**
 * Runs work with another context class loader on the current thread, then puts the old one back.
 */
public final class ContextClassLoaderSwitcher {
  private ContextClassLoaderSwitcher() {
  }

  public static <T> T runInContext(ClassLoader classLoader, Callable<T> callable) throws Exception {
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(classLoader);
    try {
      return callable.call();
    } finally {
      // Restored even when the callable throws, so nested calls each get their caller's loader
      // back.
      thread.setContextClassLoader(previous);
    }
  }
}
