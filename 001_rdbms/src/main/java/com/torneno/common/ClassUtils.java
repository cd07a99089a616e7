/*
 * Calls static methods and reads or writes static fields by reflection, turning off access checks
 * first so that private members can be reached too.
 */
package com.torneno.common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reaches static members by reflection, private ones too.
 */
public final class ClassUtils {
  private ClassUtils() {
  }

  public static Object invokeStaticMethod(Class<?> cls, String methodName, Class<?>[] paramTypes, Object[] args)
      throws ReflectiveOperationException {
    // getDeclaredMethod finds only a method declared on cls itself with exactly these parameter
    // types; an inherited one gives NoSuchMethodException.
    Method method = cls.getDeclaredMethod(methodName, paramTypes);
    method.setAccessible(true);
    // null is passed as the receiver, so the method must be static.
    return method.invoke(null, args);
  }

  public static void setStaticField(Class<?> cls, String fieldName, Object value) throws ReflectiveOperationException {
    Field field = cls.getDeclaredField(fieldName);
    field.setAccessible(true);
    field.set(null, value);
  }

  public static Object getStaticField(Class<?> cls, String fieldName) throws ReflectiveOperationException {
    Field field = cls.getDeclaredField(fieldName);
    field.setAccessible(true);
    return field.get(null);
  }
}
