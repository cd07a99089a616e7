/*
 * Bundles what the data access code needs: a source of Hibernate sessions, the DAO, security
 * context and search engine providers, and the set of tracked entity classes. The JPA constructor
 * wraps an EntityManager provider in an adapter, so callers always see an HbSessionProvider. Only
 * the tracked set is null-checked; the other providers are stored and returned as given, even if
 * null.
 */
package com.torneno.rdbms.hb;

import com.torneno.common.search.SearchEngineProvider;
import com.torneno.rdbms.common.dao.DaoProvider;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.suiteapi.common.Provider;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.persistence.EntityManager;

import org.hibernate.Session;

public class DaoContext {
  private final HbSessionProvider sessionProvider;

  private final DaoProvider daoProvider;

  private final SecurityContextProvider securityContextProvider;

  private final SearchEngineProvider searchEngineProvider;

  private final Set<Class<?>> trackedEntityClasses;

  @Deprecated
  public DaoContext(HbSessionProvider sp, DaoProvider dp, SecurityContextProvider scp,
          SearchEngineProvider searchEngineProvider, Set<Class<?>> trackedEntityClasses) {
    this.sessionProvider = sp;
    this.daoProvider = dp;
    this.securityContextProvider = scp;
    this.searchEngineProvider = searchEngineProvider;
    // A null set fails here with NullPointerException rather than later in isTracked.
    this.trackedEntityClasses = Preconditions.checkNotNull(trackedEntityClasses);
  }

  public DaoContext(Provider<EntityManager> emp, DaoProvider dp, SecurityContextProvider scp,
          SearchEngineProvider searchEngineProvider, Set<Class<?>> trackedEntityClasses) {
    this(new HbSessionProviderJpaImpl(emp), dp, scp, searchEngineProvider, trackedEntityClasses);
  }

  private static class HbSessionProviderJpaImpl implements HbSessionProvider {
    private final Provider<EntityManager> emp;

    public HbSessionProviderJpaImpl(Provider<EntityManager> emp) {
      this.emp = emp;
    }

    @Override
    public Session getSession() {
      // Unwraps on each call with no caching, so the session follows whichever EntityManager the
      // provider yields at that moment.
      return emp.get().unwrap(Session.class);
    }
  }

  public HbSessionProvider getSessionProvider() {
    return sessionProvider;
  }

  public DaoProvider getDaoProvider() {
    return daoProvider;
  }

  public SecurityContextProvider getSecurityContextProvider() {
    return securityContextProvider;
  }

  public SearchEngineProvider getSearchEngineProvider() {
    return searchEngineProvider;
  }

  public boolean isTracked(Class<?> persistentClass) {
    // Plain set membership: a subclass of a tracked class counts only if it is itself in the set.
    return trackedEntityClasses.contains(persistentClass);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // The tracked class set is left out of this text.
    sb.append("DaoContext[sessionProvider=").append(sessionProvider).append(", daoProvider=")
            .append(daoProvider).append(", securityCtxProvider=").append(securityContextProvider)
            .append(", searchEngineProvider=").append(searchEngineProvider).append("]");
    return sb.toString();
  }
}
