package com.torneno.rdbms.datasource;

import com.torneno.common.config.ApplicationContextHolder;

import java.util.Properties;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.hibernate.transaction.TransactionManagerLookup;

/**
 * Gives Hibernate the JTA transaction manager that the business data source pools enlist in (the
 * Spring bean dataSourceTransactionManager).
 */
public class BusinessDataSourceTransactionManagerLookup implements TransactionManagerLookup {

  @Override
  public TransactionManager getTransactionManager(Properties props) {
    // Resolved by type from the Spring context on every call, so the context must already be
    // running when Hibernate asks.
    return ApplicationContextHolder.getBean(TransactionManager.class);
  }

  /**
   * No user transaction is bound by name; Hibernate then uses its default name.
   */
  @Override
  public String getUserTransactionName() {
    // Null means no user transaction is bound by name.
    return null;
  }

  @Override
  public Object getTransactionIdentifier(Transaction transaction) {
    // The Transaction object serves as its own identifier.
    return transaction;
  }
}
