package com.torneno.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInvocation;

/**
 * A method invocation on a target object that proceeds by calling the method through reflection.
 * An exception thrown by the method is rethrown as it is, not wrapped.
 */
public class MethodInvocationReflectionImpl implements MethodInvocation {
  private final Object target;
  private final Method method;
  private final Object[] arguments;

  public MethodInvocationReflectionImpl(Object target, Method method, Object[] arguments) {
    this.target = target;
    this.method = method;
    this.arguments = arguments;
  }

  @Override
  public Method getMethod() {
    return method;
  }

  @Override
  public Object[] getArguments() {
    // This returns the stored array itself, so changes a caller makes to its elements are used by
    // a later proceed.
    return arguments;
  }

  @Override
  public Object proceed() throws Throwable {
    try {
      return method.invoke(target, arguments);
    } catch (InvocationTargetException e) {
      // Unwrapping the cause lets callers see the method's own exception rather than the
      // reflection wrapper. Only InvocationTargetException is unwrapped; IllegalAccessException
      // and IllegalArgumentException from invoke pass through as they are.
      throw e.getCause();
    }
  }

  @Override
  public Object getThis() {
    return target;
  }

  @Override
  public AccessibleObject getStaticPart() {
    return method;
  }
}
