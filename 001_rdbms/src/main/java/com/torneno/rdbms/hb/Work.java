/*
 * Unit of work that takes no arguments and returns nothing, run through execute.
 */
package com.torneno.rdbms.hb;

public interface Work {

  void execute();
}
