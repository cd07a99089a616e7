package com.torneno.security.authz;

import org.aopalliance.intercept.MethodInvocation;

/**
 * Names an action after the interface it is called through and the method, e.g.
 * "com.torneno.rdbms.datasource.DataSourceDao.get".
 */
public class ActionNameResolverImpl implements ActionNameResolver {
  private final Class<?> targetInterface;

  public ActionNameResolverImpl(Class<?> targetInterface) {
    this.targetInterface = targetInterface;
  }

  @Override
  public String getActionName(MethodInvocation invocation) {
    // Uses the configured interface, not the proxied class, so names don't depend on the
    // implementation. Overloads share one name.
    return targetInterface.getName() + "." + invocation.getMethod().getName();
  }
}
