/*
 * Runs a Callable outside the current JTA transaction by suspending it, invoking the callable, and
 * resuming the suspended transaction on both the success and failure paths.
 */
package com.torneno.rdbms.datasource;

import com.arjuna.ats.internal.jta.transaction.arjunacore.TransactionManagerImple;

import java.util.concurrent.Callable;

import javax.transaction.InvalidTransactionException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public final class TransactionManagerHelper {

  private TransactionManagerHelper() {
    // DO NOT INSTANTIATE
  }

  public static <T> T suspendCurrentTransactionAndRun(Callable<T> callable) throws Exception {
    TransactionManagerImple transactionManagerImple = new TransactionManagerImple();
    Transaction parent;
    try {
      parent = transactionManagerImple.suspend();
    } catch (SystemException e) {
      throw new RuntimeException("Failed to suspend current transaction", e);
    }

    T result;
    try {
      result = callable.call();
    } catch (Throwable e) {
      try {
        transactionManagerImple.resume(parent);
      } catch (InvalidTransactionException | SystemException exception) {
        throw new RuntimeException("Failed to resume previous transaction", exception);
      }
      throw e;
    }

    try {
      transactionManagerImple.resume(parent);
    } catch (InvalidTransactionException | SystemException e) {
      throw new RuntimeException("Failed to resume previous transaction", e);
    }

    return result;
  }
}
