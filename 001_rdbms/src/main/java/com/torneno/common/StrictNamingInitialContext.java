package com.torneno.common;

import com.torneno.rdbms.datasource.ThreadLocalPendingDataSourceProvider;

import java.util.Optional;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * The program's naming context: names are looked up as data sources through the pending data
 * source provider (pending definitions of this thread, then saved definitions, then the server's
 * JNDI), and a name that resolves to none is refused with NameNotFoundException. Other operations
 * go to the default initial context.
 */
public class StrictNamingInitialContext extends InitialContext {

  private final ThreadLocalPendingDataSourceProvider dataSourceProvider;

  public StrictNamingInitialContext(ThreadLocalPendingDataSourceProvider dataSourceProvider) throws NamingException {
    this.dataSourceProvider = dataSourceProvider;
  }

  /**
   * Never returns null: an empty result becomes NameNotFoundException, with no further lookup.
   */
  @Override
  public Object lookup(String name) throws NamingException {
    // Each lookup asks the provider again; nothing is kept here.
    Optional<DataSource> dataSource = dataSourceProvider.get(name);
    if (!dataSource.isPresent()) {
      throw new NameNotFoundException(name);
    }
    return dataSource.get();
  }
}
