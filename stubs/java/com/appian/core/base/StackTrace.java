// Stand-in for outside code not served: a throwable logged only to show where it was created.
package com.appian.core.base;

public class StackTrace extends Throwable {
  private static final long serialVersionUID = 1L;

  public StackTrace() {
    super("Stack trace");
  }
}
